/*
 * An immutable holder that passes a plugin the app Context, Messenger, EngineRegistry and s_2
 * value in onAttachedToEngine; each field is set once in the constructor and never changes.
 */
package plugin.binding;

import android.content.Context;

import io.flutter.view.s_2;

import messaging.Messenger;

import registry.EngineRegistry;

public final class PluginBinding {
    public final Context context;
    public final Messenger messenger;
    public final EngineRegistry registry;
    public final s_2 textures;

    public PluginBinding(Context context, Messenger messenger, EngineRegistry registry, s_2 textures) {
        this.context = context;
        this.messenger = messenger;
        this.registry = registry;
        this.textures = textures;
    }
}
