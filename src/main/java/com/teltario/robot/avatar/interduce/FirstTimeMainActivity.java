/*
 * Entry screen of a first-run flow. Each of its two buttons opens ViewPagerActivity with a
 * different "type" extra under request code 100. When that screen reports RESULT_OK, this activity
 * returns RESULT_OK to its own caller and closes.
 */
package com.teltario.robot.avatar.interduce;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.teltario.robot.avatar.R;

public class FirstTimeMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firset_time_main);
        Button blueButton = (Button) findViewById(R.id.blue_but);
        Button redButton = (Button) findViewById(R.id.red_but);
        assert blueButton != null;
        blueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FirstTimeMainActivity.this, ViewPagerActivity.class);
                // Type 1 makes the pager add its five welcome pages. Type 2 takes the same non-3
                // branch there, which fills in those pages only for type 1.
                intent.putExtra("type", 1);
                startActivityForResult(intent, 100);
            }
        });
        assert redButton != null;
        redButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FirstTimeMainActivity.this, ViewPagerActivity.class);
                intent.putExtra("type", 2);
                startActivityForResult(intent, 100);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request 100 closes this screen. If the user backs out of the pager,
        // the result is cancelled and they stay here to choose again.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
