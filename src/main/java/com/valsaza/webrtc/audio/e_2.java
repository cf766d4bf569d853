/*
 * An audio focus listener that forwards each focus change code to AudioSwitchManager.b.
 */
package com.valsaza.webrtc.audio;

import android.media.AudioManager;

public final class e_2 implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int focusChange) {
        AudioSwitchManager.b(focusChange);
    }
}
