/*
 * Static helpers for acting on a topic or reply: reporting, deleting, starring, unstarring,
 * closing and reopening. Each builds its request and gives it a task id made from a prefix and the
 * target id. It then runs the request through RequestLogic with a KoalaTaskListener whose
 * onResponse forwards to handleResponse. On respCode 0, every handler except the report's posts an
 * event on the shared EventBus; any other code goes to ErrorMessages.handleError. Deleting first
 * asks for confirmation in a dialog, and reporting either sends from a choice dialog or hands over
 * to OtherReportActivity for a typed reason.
 */
package com.calmevel.morespace.ui.function.topicoperation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ReportReasons;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.CloseTopicRequest;
import com.calmevel.morespace.network.request.DeleteRepliesRequest;
import com.calmevel.morespace.network.request.DeleteTopicRequest;
import com.calmevel.morespace.network.request.ReopenTopicRequest;
import com.calmevel.morespace.network.request.ReportsRequest;
import com.calmevel.morespace.network.request.StarredTopicRequest;
import com.calmevel.morespace.network.request.UnStarredTopicRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;

public class TopicOperations {

    /**
     * 举报弹出对话框
     */
    public static void showReportDialog(final int reportType, final String reportId, final Context context) {
        // Index of the preselected choice; 0 selects the first label.
        int sel;
        // Labels are read from resources through the application instance; their order matters,
        // because the positive button treats the last one as "other".
        final String[] reportKinds = {
                MainApplication.getInstance().getString(R.string.porno),
                MainApplication.getInstance().getString(R.string.ad),
                MainApplication.getInstance().getString(R.string.fraud),
                MainApplication.getInstance().getString(R.string.other)
        };
        sel = 0;
        // A one-element array lets the anonymous listeners change the chosen code, which a
        // captured local variable could not; it starts at the first label's code to match sel of
        // 0.
        final String[] checkReason = {
                ReportReasons.getReasonCode(reportKinds[0])
        };
        AlertDialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(MainApplication.getInstance().getString(R.string.report));
        // Tapping an item only records its reason code; nothing is sent until the positive button
        // is pressed.
        builder.setSingleChoiceItems(reportKinds, sel, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkReason[0] = ReportReasons.getReasonCode(reportKinds[which]);
            }
        });
        builder.setPositiveButton(R.string.sure, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // the last choice ("other") opens a screen for a written reason
                if (checkReason[0].equals(ReportReasons.getReasonCode(reportKinds[reportKinds.length - 1]))) {
                    // Type and id travel in the extras that OtherReportActivity.onCreate reads
                    // back under the same keys.
                    Intent cintent = new Intent();
                    cintent.setClass(context, OtherReportActivity.class);
                    cintent.putExtra("intent_report_type", reportType);
                    cintent.putExtra("intent_report_id", reportId);
                    context.startActivity(cintent);
                    // Returning here skips sendReport, so an "other" report is sent only from
                    // OtherReportActivity.
                    return;
                }
                // Any choice but the last is sent straight away with its recorded code.
                sendReport(reportType, reportId, checkReason[0]);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Builds the same request as OtherReportActivity.sendReport but without text_reason and
     * finishes no screen; success only shows a toast and posts no event.
     */
    private static void sendReport(int i, String topicId, String reason) {
        ReportsRequest request = new ReportsRequest();
        // 4117 reports a topic, 4118 reports a reply
        if (i == 4117) {
            request.addParams("reportable_type", "Topic");
        } else if (i == 4118) {
            request.addParams("reportable_type", "Reply");
        }
        request.addParams("reportable_id", topicId);
        request.addParams("reason", reason);
        // Task id is "reports" plus the id, e.g. "reports42" for id 42.
        new RequestLogic.Builder().setTaskId("reports" + topicId).setRequest(request).setListener(new KoalaTaskListener<GeneralResponse>() {
            protected void handleResponse(GeneralResponse response) {
                if (response.respCode == 0) {
                    ToastUtil.showResToast(R.string.repost_success);
                } else {
                    ErrorMessages.handleError(response.respError.code);
                }
            }

            @Override
            protected void onResponse(GeneralResponse o) {
                handleResponse(o);
            }
        }).build().execute();
    }

    /**
     * 删除回复
     */
    public static void confirmDeleteReply(final String replyId, Activity activity) {
        // The request is built and sent only from the positive button; the back button's listener
        // is empty, so that button just closes the dialog.
        new AlertDialog.Builder(activity).setMessage(R.string.delete_reply_ask).setPositiveButton(R.string.sure, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteRepliesRequest request = new DeleteRepliesRequest(replyId);
                // Task id is "delete_replies" plus the reply id.
                new RequestLogic.Builder().setTaskId("delete_replies" + replyId).setRequest(request)
                        .setListener(new KoalaTaskListener<GeneralResponse>() {
                            protected void handleResponse(GeneralResponse response) {
                                if (response.respCode == 0) {
                                    // The event is posted only on success and carries the reply
                                    // id, so subscribers learn which reply was deleted.
                                    EventBus.getInstance().post(new DeleteReplyEvent(replyId));
                                    ToastUtil.showResToast(R.string.delete_success);
                                } else {
                                    ErrorMessages.handleError(response.respError.code);
                                }
                            }

                            @Override
                            protected void onResponse(GeneralResponse o) {
                                handleResponse(o);
                            }
                        }).build().execute();
            }
        }).setNegativeButton(R.string.back, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * 删除话题
     */
    public static void confirmDeleteTopic(final String topicId, final Activity activity) {
        // The request is built and sent only from the positive button; activity is final because
        // the nested response listener uses it.
        new AlertDialog.Builder(activity).setMessage(R.string.delete_topic_ask).setPositiveButton(R.string.sure, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteTopicRequest request = new DeleteTopicRequest(topicId);
                // Task id is "deleteTopic" plus the topic id.
                new RequestLogic.Builder().setTaskId("deleteTopic" + topicId).setRequest(request)
                        .setListener(new KoalaTaskListener<GeneralResponse>() {
                            protected void handleResponse(GeneralResponse response) {
                                if (response.respCode == 0) {
                                    // The event carries the topic id and is posted before the
                                    // toast and before the activity closes.
                                    EventBus.getInstance().post(new DeleteTopicEvent(topicId));
                                    ToastUtil.showResToast(R.string.delete_success);
                                    // Finishes the passed activity only on success; after an error
                                    // the caller's screen stays open.
                                    activity.finish();
                                } else {
                                    ErrorMessages.handleError(response.respError.code);
                                }
                            }

                            @Override
                            protected void onResponse(GeneralResponse o) {
                                handleResponse(o);
                            }
                        }).build().execute();

            }
        }).setNegativeButton(R.string.back, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * 收藏
     */
    public static void starTopic(String id) {
        StarredTopicRequest request = new StarredTopicRequest();
        request.addParams("topic_id", id);
        // For id 7 the task id is "starred topics 7 reactions_count"; unstarTopic uses the prefix
        // "un starred topics", so the two task ids differ for the same topic.
        new RequestLogic.Builder().setTaskId("starred topics " + id + " " + "reactions_count").setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleResponse(GeneralResponse response) {
                        if (response.respCode == 0) {
                            // Carries true here and false from unstarTopic; the event states the
                            // new starred state but not which topic it applies to.
                            EventBus.getInstance().post(new TopicStarredEvent(true));
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(GeneralResponse o) {
                        handleResponse(o);
                    }
                }).build().execute();
    }
    /**
     * 取消收藏
     */
    public static void unstarTopic(String id) {
        UnStarredTopicRequest request = new UnStarredTopicRequest();
        request.addParams("topic_id", id);
        // For id 7 the task id is "un starred topics 7 reactions_count".
        new RequestLogic.Builder().setTaskId("un starred topics " + id + " " + "reactions_count").setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleResponse(GeneralResponse response) {
                        if (response.respCode == 0) {
                            // Posts false, the opposite of starTopic, and likewise carries no
                            // topic id.
                            EventBus.getInstance().post(new TopicStarredEvent(false));
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(GeneralResponse o) {
                        handleResponse(o);
                    }
                }).build().execute();
    }

    /**
     * 关闭话题
     */
    public static void closeTopic(String id) {
        CloseTopicRequest request = new CloseTopicRequest();
        request.addParams("topic_id", id);
        // Task id is "close_topic_" plus the id, e.g. "close_topic_7".
        new RequestLogic.Builder().setRequest(request).setTaskId("close_topic_" + id)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleResponse(GeneralResponse response) {
                        if (response.respCode == 0) {
                            // true marks the topic closed; reopenTopic posts the same event type
                            // with false.
                            EventBus.getInstance().post(new TopicClosedEvent(true));
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(GeneralResponse o) {
                        handleResponse(o);
                    }
                }).build().execute();
    }

    /**
     * 开启话题
     */
    public static void reopenTopic(String topicId) {
        ReopenTopicRequest request = new ReopenTopicRequest();
        request.addParams("topic_id", topicId);
        // Task id is "reOpen_topic_" plus the id, e.g. "reOpen_topic_7".
        new RequestLogic.Builder().setRequest(request).setTaskId("reOpen_topic_" + topicId)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    protected void handleResponse(GeneralResponse response) {
                        if (response.respCode == 0) {
                            // false marks the topic open again; subscribers tell close and reopen
                            // apart only by this flag.
                            EventBus.getInstance().post(new TopicClosedEvent(false));
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                    }

                    @Override
                    protected void onResponse(GeneralResponse o) {
                        handleResponse(o);
                    }
                }).build().execute();
    }
}
