/*
 * Sends feedback by mail. The trimmed text goes into an ACTION_SENDTO intent whose subject is
 * built from the app name. Blank input only shows a hint. If no app takes the intent, a tip is
 * shown and the screen stays open with the text kept.
 */
package com.fennovo.studio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fennovo.fac.R;

/**
 * A text box and a send button that hands the text to a mail app.
 */
public class FeedbackActivity extends BaseActivity {
    private EditText contentView;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_feedback);
    }

    @Override
    protected void initView() {
        setupToolbar(this, R.string.feedback_title);
        contentView = (EditText) findViewById(R.id.feedback_content);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void initData() {
    }

    private void send() {
        // Trimming makes input of only spaces or line breaks count as empty, so it gets the
        // feedback_empty toast.
        String text = contentView.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            showToast(R.string.feedback_empty);
            return;
        }
        // A mailto URI with no address limits the target to apps that handle mailto; no recipient
        // is set here.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // feedback_subject is formatted with the app name as its argument.
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject, getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(intent);
            // finish runs only after startActivity returns, so when it throws the screen and the
            // typed text stay.
            finish();
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException means no installed app handles mailto.
            showToast(R.string.intent_tips);
        }
    }
}
