/*
 * Stand-in for Google Play services Vision's Barcode, which can't be had here: one code found.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;
    public String displayValue;

    public Barcode(String value) {
        displayValue = value;
    }
}
