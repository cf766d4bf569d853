/*
 * Sets up the "flutter/settings" message channel on the given messenger using the standard message
 * codec, alongside a local channel built with the no-argument constructor.
 */
package app.channels;

import app.binary.BinaryMessenger;
import app.messaging.MessageChannel;
import app.plugin.StandardMessageCodec;

/** Provides access to platform settings. */
public final class SettingsChannels {
  public final MessageChannel channel;
  public final MessageChannel localChannel = new MessageChannel();

  public SettingsChannels(BinaryMessenger messenger) {
    this.channel =
        new MessageChannel(
            messenger,
            "flutter/settings",
            StandardMessageCodec.INSTANCE,
            7);
  }
}
