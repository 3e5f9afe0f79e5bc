package com.teltario.robot.avatar.bindperson;

/** Receives the text of a scanned QR code. */
public interface ScanResultListener {
    void onScanResult(String result);
}
