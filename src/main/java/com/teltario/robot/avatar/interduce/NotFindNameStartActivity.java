/*
 * Start screen of the type 3 flow: it shows an HTML-formatted introduction, and its start button
 * opens ViewPagerActivity with type 3 under request code 200. The RESULT_OK raised by
 * NotFindNameEndActivity travels back through the pager. On receiving it, this activity also
 * returns RESULT_OK and finishes, so the whole chain closes together.
 */
package com.teltario.robot.avatar.interduce;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

public class NotFindNameStartActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_find_name_start);
        Button startButton = (Button) findViewById(R.id.start_button);
        assert startButton != null;
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NotFindNameStartActivity.this, ViewPagerActivity.class);
                // Type 3 selects the pager's three-page variant, whose skip button leads on to the
                // end screen instead of finishing.
                intent.putExtra("type", 3);
                startActivityForResult(intent, 200);
            }
        });
        TextView content = (TextView) findViewById(R.id.textView12);
        content.setText(Html.fromHtml(getResources().getString(R.string.not_find_name_start_page_content)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the user backing out of the pager, keeps this screen open.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
