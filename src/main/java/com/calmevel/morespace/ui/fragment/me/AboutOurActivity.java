/*
 * Shows the about screen: a toolbar whose back arrow closes the activity, the app's version text,
 * a row that opens the privacy page in WebViewActivity, and a row that starts a feedback e-mail.
 */
package com.calmevel.morespace.ui.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.ui.function.web.WebViewActivity;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;

public class AboutOurActivity extends BaseActivity {

    // Opens a chooser to send feedback by e-mail
    private void sendFeedbackEmail() {

        // ACTION_SEND with the message/rfc822 type makes the chooser offer apps that handle mail
        // messages. The To and CC extras take string arrays. The subject is the feedback title
        // followed by the app name, and the body ends with the app name and a colon.
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        String[] to = {"support@mail.example"};
        String[] cc = {"dev.one@mail.example", "dev.two@mail.example"};
        email.putExtra(Intent.EXTRA_EMAIL, to);
        email.putExtra(Intent.EXTRA_CC, cc);
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_feedback_title) + getString(R.string.my_app_name));
        email.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_feedback_body) + getString(R.string.my_app_name) + ":");
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, getString(R.string.email_feedback_choose)));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_our);

        SoleToolbar soleToolbar = (SoleToolbar) findViewById(R.id.toolbar);
        soleToolbar.setTitle(getString(R.string.about));
        soleToolbar.setNavigationIcon(R.mipmap.icon_back);
        soleToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutOurActivity.this.finish();
            }
        });

        MyTextView version = (MyTextView) findViewById(R.id.tv_app_version);
        // The app_version resource is a format pattern, and the version name is put into it with
        // String.format.
        version.setText(String.format(MainApplication.getInstance().getString(R.string.app_version), MainApplication.getInstance().getVersionName()));

        findViewById(R.id.about_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras give WebViewActivity its toolbar title and the page address, which is
                // the hub base URL with "/privacy" added.
                Intent intent = new Intent();
                intent.setClass(AboutOurActivity.this, WebViewActivity.class);
                intent.putExtra("intent_toolbar_titile", MainApplication.getInstance().getString(R.string.my_app_name));
                intent.putExtra("intent_web_url", NetworkConstants.getInstance().getHubUrl() + "/privacy");
                startActivity(intent);
            }
        });

        findViewById(R.id.send_feed_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedbackEmail();
            }
        });
    }
}
