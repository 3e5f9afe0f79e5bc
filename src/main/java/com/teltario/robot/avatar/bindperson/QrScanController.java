/*
 * Wraps a CompoundBarcodeView. setup reads the scanner options from the intent and limits decoding
 * to QR codes, startScanning asks for one decode, and the other methods pause or resume the camera
 * preview. Call setup before startScanning. After a result the view is left paused.
 */
package com.teltario.robot.avatar.bindperson;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;
import java.util.List;

/**
 * Drives the camera scanner of a CompoundBarcodeView for QR codes: each startScanning waits for
 * one decoded code and hands its text to the listener; pause, resume and release follow the
 * activity's life cycle.
 */
public class QrScanController {
    private final Activity activity;
    private final CompoundBarcodeView barcodeView;
    private final ScanResultListener listener;

    public QrScanController(Activity activity, CompoundBarcodeView barcodeView, ScanResultListener listener) {
        this.activity = activity;
        this.barcodeView = barcodeView;
        this.listener = listener;
    }

    public void setup(Intent intent, Bundle savedInstanceState) {
        barcodeView.initializeFromIntent(intent);
        // Replaces the decoder factory that initializeFromIntent set, so only QR_CODE is decoded
        // whatever formats the intent asks for.
        barcodeView.getBarcodeView().setDecoderFactory(
                new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
    }

    public void startScanning() {
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // A result that arrives while the activity is finishing is dropped, and the camera
                // keeps its state. Otherwise the camera is paused before the listener runs.
                if (!activity.isFinishing()) {
                    barcodeView.pause();
                    listener.onScanResult(result.getText());
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }

    public void resumeScanning() {
        barcodeView.resume();
    }

    public void pauseScanning() {
        barcodeView.pause();
    }

    public void release() {
        barcodeView.pause();
    }
}
