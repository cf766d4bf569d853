/*
 * A Runnable that defers one of four AudioSwitchManager static calls on the given manager. Kinds
 * 0, 1 and 2 run g, d and f, and any other kind runs e.
 */
package com.valsaza.webrtc.audio;

public final class c_2 implements Runnable {
    public final int d;
    public final AudioSwitchManager e;

    public c_2(AudioSwitchManager audioSwitchManager, int kind) {
        this.d = kind;
        this.e = audioSwitchManager;
    }

    @Override
    public final void run() {
        switch (this.d) {
            case 0:
                AudioSwitchManager.g(this.e);
                return;
            case 1:
                AudioSwitchManager.d(this.e);
                return;
            case 2:
                AudioSwitchManager.f(this.e);
                return;
            default:
                AudioSwitchManager.e(this.e);
                return;
        }
    }
}
