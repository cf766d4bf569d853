/*
 * A Runnable that carries one deferred call, chosen by kind d, with target e and payload f, so the
 * call can be posted and run later on another thread. Kinds 0 to 2 forward to static helpers, and
 * kinds 3 and 5 report success with the payload. Kind 4 delivers a loaded Typeface, and any other
 * kind reports error code "chat_storage_io" with the simple class name of the payload exception.
 * If a payload type does not match its kind, run throws ClassCastException.
 */
package com.valsaza.webrtc.audio;

import android.graphics.Typeface;

import channel.ResultCallback;

import com.valsaza.webrtc.utils.AnyThreadResult;
import com.valsaza.webrtc.utils.AnyThreadSink;

import fonts.TypefaceCallback;

import handlers.ResultHolder;

public final class b_2 implements Runnable {
    public final int d;
    public final Object f;
    public final Object e;

    /**
     * The target goes into e and the payload into f, which is not the order the fields are
     * declared in.
     */
    public b_2(int kind, Object target, Object payload) {
        this.d = kind;
        this.e = target;
        this.f = payload;
    }

    @Override
    public final void run() {
        switch (this.d) {
            case 0:
                AudioSwitchManager.a((AudioSwitchManager) this.e, (Class) this.f);
                return;
            case 1:
                AnyThreadResult.b((AnyThreadResult) this.e, this.f);
                return;
            case 2:
                AnyThreadSink.a((AnyThreadSink) this.e, this.f);
                return;
            case 3:
                ResultHolder holder = (ResultHolder) this.e;
                Object value = this.f;
                holder.result.success(value);
                return;
            case 4:
                ((TypefaceCallback) this.e).onTypefaceLoaded((Typeface) this.f);
                return;
            case 5:
                ((ResultCallback) this.e).success(this.f);
                return;
            default:
                ((ResultCallback) this.e).error("chat_storage_io", ((Exception) this.f).getClass().getSimpleName(), null);
                return;
        }
    }
}
