/*
 * Static wrappers that build a TaskDescription from a label and a color with icon resource 0, and
 * that switch an ImageDecoder to the software allocator (constant 1).
 */
package com.valsaza.webrtc.audio;

import android.app.ActivityManager;
import android.graphics.ImageDecoder;

public abstract class f_2 {
    public static ActivityManager.TaskDescription b(int color, String label) {
        return new ActivityManager.TaskDescription(label, 0, color);
    }

    public static void p(ImageDecoder imageDecoder) {
        imageDecoder.setAllocator(1);
    }
}
