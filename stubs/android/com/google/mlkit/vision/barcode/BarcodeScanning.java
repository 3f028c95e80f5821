/*
 * Stand-in for ML Kit's BarcodeScanning, which can't be had here: gives the scanner stand-in.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
