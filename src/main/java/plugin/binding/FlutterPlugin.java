/*
 * An implementer receives a PluginBinding when it is attached to an engine.
 */
package plugin.binding;

public interface FlutterPlugin {
    void onAttachedToEngine(PluginBinding binding);
}
