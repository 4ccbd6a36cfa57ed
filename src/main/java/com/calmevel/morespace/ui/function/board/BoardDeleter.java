/*
 * Board counterpart of the banner deleter, differing in its request, its task id and a dialog
 * title that names the board.
 */
package com.calmevel.morespace.ui.function.board;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubDeleteBoardRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.event.EventBus;

/**
 * Asks for confirmation, then deletes the board on the server. Success is posted as a
 * BoardDeleteEvent; failure goes to ErrorMessages.
 */
public class BoardDeleter {
    public static void showDeleteDialog(final Board board, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The board's name is placed into the board_delete_ask format string, so that string needs
        // a matching placeholder.
        builder.setTitle(String.format(context.getString(R.string.board_delete_ask), new Object[]{board.name}));
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BoardDeleter.deleteBoard(board);
            }
        });
        // The negative button has an empty handler, so choosing it only closes the dialog.
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Runs only from the dialog's positive button. The request is sent asynchronously, and its
     * result arrives in the listener below.
     */
    private static void deleteBoard(final Board board) {
        // The board id goes both into the request constructor and into the "id" parameter.
        HubDeleteBoardRequest request = new HubDeleteBoardRequest(board.id);
        request.addParams("id", board.id);
        new RequestLogic.Builder().setTaskId("hub_delete_board").setRequest(request).setListener(new KoalaTaskListener<GeneralResponse>() {
            protected void handleResponse(GeneralResponse resp) {
                if (resp.respCode == 0) {
                    // A respCode of 0 means success. The event carries the same Board object
                    // passed to the dialog.
                    EventBus.getInstance().post(new BoardDeleteEvent(board));
                }
                else {
                    // respError is read only when respCode is non-zero.
                    ErrorMessages.handleError(resp.respError.code);
                }
            }

            @Override
            protected void onResponse(GeneralResponse response) {
                handleResponse(response);
            }
        }).build().execute();
    }
}
