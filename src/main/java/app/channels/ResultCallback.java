/*
 * Answers a method call in one of two ways, chosen by kind. With kind 0, success stores the target
 * bytes in the owning RestorationState's data and ignores the result object, error only logs, and
 * notImplemented does nothing. Any other kind treats the owner as a BackgroundState whose prefs
 * field holds a MethodChannel. It encodes the result or error with that channel's codec and passes
 * the bytes to the BinaryReply target; notImplemented replies null.
 */
package app.channels;

import android.util.Log;

import app.binary.BinaryReply;
import app.plugin.MethodChannel;
import app.plugin.MethodResult;
import app.storage.BackgroundState;

public final class ResultCallback implements MethodResult {

  public final int kind;
  public final Object owner;
  public final Object target;

  public ResultCallback(int kind, Object owner, Object target) {
    this.kind = kind;
    this.owner = owner;
    this.target = target;
  }

  @Override
  public final void error(String errorCode, String errorMessage, Object errorDetails) {
    switch (kind) {
      case 0:
        Log.e("RestorationChannel", "Error " + errorCode + " while sending restoration data to framework: " + errorMessage);
        break;
      default:
        BackgroundState backgroundState = (BackgroundState) this.owner;
        BinaryReply callback = (BinaryReply) this.target;
        MethodChannel channel = (MethodChannel) backgroundState.prefs;
        callback.reply(channel.codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
        break;
    }
  }

  @Override
  public final void success(Object result) {
    switch (kind) {
      case 0:
        RestorationState state = (RestorationState) this.owner;
        byte[] typedData = (byte[]) this.target;
        state.data = typedData;
        break;
      default:
        BackgroundState backgroundState = (BackgroundState) this.owner;
        BinaryReply callback = (BinaryReply) this.target;
        MethodChannel channel = (MethodChannel) backgroundState.prefs;
        callback.reply(channel.codec.encodeSuccessEnvelope(result));
        break;
    }
  }

  @Override
  public final void notImplemented() {
    switch (kind) {
      case 0:
        break;
      default:
        BinaryReply callback = (BinaryReply) this.target;
        callback.reply(null);
        break;
    }
  }
}
