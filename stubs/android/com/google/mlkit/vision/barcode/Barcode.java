/*
 * Stand-in for ML Kit's barcode-scanning Barcode, which can't be had here: one QR code found.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public int getFormat() {
        return FORMAT_QR_CODE;
    }

    public String getRawValue() {
        return rawValue;
    }

    /** Not tracked by this stand-in. */
    public Rect getBoundingBox() {
        return null;
    }

    /** Not tracked by this stand-in. */
    public Point[] getCornerPoints() {
        return null;
    }

    @Override
    public String toString() {
        return "Barcode " + rawValue;
    }
}
