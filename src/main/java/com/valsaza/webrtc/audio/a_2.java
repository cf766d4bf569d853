/*
 * Static one-line wrappers around platform calls. They copy a Font into a builder, shape a single
 * space with a Paint, and read the font of its first glyph. They also read the four rounded
 * corners of window insets, let a network request include other apps' networks, and apply a
 * surface transaction on the next draw. None of them checks the API level.
 */
package com.valsaza.webrtc.audio;

import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.net.NetworkRequest;
import android.view.AttachedSurfaceControl;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class a_2 {
    public static Font.Builder d(Font font) {
        return new Font.Builder(font);
    }

    public static Font e(PositionedGlyphs positionedGlyphs) {
        // Reads the font of glyph 0, so the glyph run must not be empty.
        return positionedGlyphs.getFont(0);
    }

    public static PositionedGlyphs f(Paint paint) {
        // Shapes the one-character string " " over the range 0 to 1, at the origin, left to right.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0.0f, 0.0f, false, paint);
    }

    public static RoundedCorner h(WindowInsets windowInsets) {
        // Position 0 is the top-left corner; the result is null where the display has no rounded
        // corner there.
        return windowInsets.getRoundedCorner(0);
    }

    public static void l(NetworkRequest.Builder builder) {
        builder.setIncludeOtherUidNetworks(true);
    }

    public static void m(AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction transaction) {
        attachedSurfaceControl.applyTransactionOnDraw(transaction);
    }

    public static RoundedCorner r(WindowInsets windowInsets) {
        // Position 1 is the top-right corner.
        return windowInsets.getRoundedCorner(1);
    }

    public static RoundedCorner t(WindowInsets windowInsets) {
        // Position 2 is the bottom-right corner.
        return windowInsets.getRoundedCorner(2);
    }

    public static RoundedCorner u(WindowInsets windowInsets) {
        // Position 3 is the bottom-left corner.
        return windowInsets.getRoundedCorner(3);
    }
}
