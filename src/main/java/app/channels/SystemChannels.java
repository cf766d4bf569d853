/*
 * Wraps one message channel that uses the standard message codec. The BinaryMessenger constructor
 * binds it to "flutter/system", and the BinaryMessengerHost constructor binds it to
 * "flutter/keyevent"; both pass the same trailing argument.
 */
package app.channels;

import app.binary.BinaryMessenger;
import app.messaging.MessageChannel;
import app.plugin.BinaryMessengerHost;
import app.plugin.StandardMessageCodec;

public final class SystemChannels {
  public final MessageChannel channel;

  public SystemChannels(BinaryMessenger binaryMessenger) {
    channel =
        new MessageChannel(
            binaryMessenger,
            "flutter/system",
            StandardMessageCodec.INSTANCE,
            7);
  }

  public SystemChannels(BinaryMessengerHost binaryMessenger) {
    channel =
      new MessageChannel(
        binaryMessenger,
        "flutter/keyevent",
        StandardMessageCodec.INSTANCE,
        7);
  }
}
