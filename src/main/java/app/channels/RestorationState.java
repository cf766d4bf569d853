/*
 * Holds the restoration bytes, whether restoration has happened, and a pending result for the
 * "flutter/restoration" method channel. The constructor routes that channel's calls to a handler
 * built around this object. createMessage builds the reply map, which always marks restoration
 * enabled and carries the given bytes.
 */
package app.channels;

import androidx.lifecycle.z_2;

import app.binary.BinaryMessenger;
import app.plugin.MethodChannel;
import app.plugin.StandardMethodCodec;

import java.util.HashMap;

/** Implements the "flutter/restoration" method channel. */
public final class RestorationState {
  public final MethodChannel channel;
  public final boolean enabled;
  public byte[] data;
  public boolean restored = false;
  public ResultCallback pendingResult;
  public boolean waiting = false;

  public RestorationState(BinaryMessenger messenger, boolean enabled) {
    this.channel =
        new MethodChannel(
            messenger,
            "flutter/restoration",
            StandardMethodCodec.INSTANCE);
    this.enabled = enabled;
    this.channel.setMethodCallHandler(new z_2(15, this));
  }

  public static HashMap createMessage(byte[] data) {
    HashMap result = new HashMap();
    result.put("enabled", Boolean.TRUE);
    result.put("data", data);
    return result;
  }
}
