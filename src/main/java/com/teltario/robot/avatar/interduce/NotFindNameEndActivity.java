/*
 * Final screen of the type 3 flow, opened by ViewPagerActivity's skip button. It shows an
 * HTML-formatted message, and its done button returns RESULT_OK, which closes the pager and then
 * NotFindNameStartActivity in turn.
 */
package com.teltario.robot.avatar.interduce;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.robot.avatar.R;

public class NotFindNameEndActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_find_name_end);
        Button doneButton = (Button) findViewById(R.id.done_button);
        assert doneButton != null;
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, null);
                finish();
            }
        });
        TextView content = (TextView) findViewById(R.id.textView12);
        // The string resource holds HTML markup, so it is parsed with Html.fromHtml instead of
        // being set as plain text.
        content.setText(Html.fromHtml(getResources().getString(R.string.not_find_name_end_page_content)));
    }
}
