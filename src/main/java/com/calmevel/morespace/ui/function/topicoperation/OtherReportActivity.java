/*
 * Screen for reporting a topic or reply with a written reason. onCreate reads the report type and
 * target id from the launching intent, attaches reasonWatcher to the text field and adds a commit
 * item to the toolbar. reasonWatcher keeps hasReason in step with whether the field holds any
 * text. The commit item sends the report only when hasReason is true and otherwise shows an
 * empty-input toast. sendReport sends the reason code for the "other" choice together with the
 * typed text, and closes the screen once any response arrives, whether it is a success or an
 * error.
 */
package com.calmevel.morespace.ui.function.topicoperation;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ReportReasons;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.ReportsRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.views.SoleToolbar;

public class OtherReportActivity extends BaseActivity {
    /**
     * True while reasonInput holds at least one character; only reasonWatcher sets it, and the
     * commit menu handler reads it.
     */
    private boolean hasReason;
    /**
     * Assigned in onCreate; sendReport reads its text, so sendReport must not run before onCreate.
     */
    private EditText reasonInput;

    private void sendReport(int i, String topicId, String reason) {
        ReportsRequest request = new ReportsRequest();
        // 4117 reports a topic, 4118 reports a reply
        if (i == 4117) {
            request.addParams("reportable_type", "Topic");
        } else if (i == 4118) {
            request.addParams("reportable_type", "Reply");
        }
        // The id passed in is sent as-is whether it names a topic or a reply, despite the
        // parameter name.
        request.addParams("reportable_id", topicId);
        request.addParams("reason", reason);
        // Unlike TopicOperations.sendReport, this request also carries the typed text under
        // text_reason.
        request.addParams("text_reason",reasonInput.getText().toString());
        // Task id is "reports" followed by the target id, e.g. "reports42" for id 42.
        new RequestLogic.Builder().setTaskId("reports" + topicId).setRequest(request).setListener(new KoalaTaskListener<GeneralResponse>() {
            protected void handleResponse(GeneralResponse response) {
                if (response.respCode == 0) {
                    ToastUtil.showResToast(R.string.repost_success);
                } else {
                    ErrorMessages.handleError(response.respError.code);
                }
                // Runs on both success and error, so a failed report still closes the screen and
                // discards the typed text.
                OtherReportActivity.this.finish();
            }

            @Override
            protected void onResponse(GeneralResponse o) {
                handleResponse(o);
            }
        }).build().execute();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_other_report);
        // Defaults to -1 when the extra is absent; sendReport then matches neither 4117 nor 4118
        // and adds no reportable_type.
        final int reportType = getIntent().getIntExtra("intent_report_type",-1);
        final String reportId = getIntent().getStringExtra("intent_report_id");
        reasonInput = (EditText) findViewById(R.id.publish_report);
        // reasonWatcher is a field initializer, so it already exists when onCreate attaches it
        // here.
        reasonInput.addTextChangedListener(reasonWatcher);
        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.other);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setToolbarMenu(toolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // hasReason starts false and returns to false when the field is cleared, so an
                // empty field never sends.
                if (hasReason) {
                    // Looks the reason code up from the localized "other" label, the same label
                    // showReportDialog uses for its last choice.
                    sendReport(reportType, reportId, ReportReasons.getReasonCode(OtherReportActivity.this.getString(R.string.other)));
                } else {
                    ToastUtil.showResToast(R.string.input_null);
                }
                return true;
            }
        });
    }

    TextWatcher reasonWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Recomputed after every edit, so deleting all text sets it back to false; text made
            // only of whitespace still counts as a reason.
            hasReason = s.length() > 0;
        }
    };
}
