package com.teltario.robot.avatar.bindperson;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.teltario.robot.avatar.R;

/**
 * Bind tutorial: tells the user how to get the robot's QR code and opens ScanQRCodeActivity. A
 * successful bind there (RESULT_OK) is handed on to the caller; backing out cancels.
 */
public class ScanQRTutorial extends AppCompatActivity {
    private static final int REQUEST_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.robot_activity_scan_qr_tutorial);
        findViewById(R.id.robot_scanqr_tutorial_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ScanQRTutorial.this, ScanQRCodeActivity.class), REQUEST_SCAN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
