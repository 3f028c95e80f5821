/*
 * Stand-in for ML Kit's BarcodeScanner, which can't be had here. It decodes QR codes off the main
 * thread (with the Vision stand-in's ZXing decoder) and reports them through a play-services Task.
 */
package com.google.mlkit.vision.barcode;

import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner {

    public Task<List<Barcode>> process(final InputImage image) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, () -> {
            List<Barcode> barcodes = new ArrayList<>();
            String text = BarcodeDetector.decodeQrCode(image.getBitmapInternal());
            if (text != null) {
                barcodes.add(new Barcode(text));
            }
            return barcodes;
        });
    }
}
