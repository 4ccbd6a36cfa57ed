/*
 * Shows toasts from any thread by posting every Toast call to a main-looper Handler. Two Toast
 * objects are created once and reused. The plain one has its text replaced on each call rather
 * than queuing new toasts, and the other shows a custom banner layout at the top.
 */
package com.calmevel.morespace.util;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.views.MyTextView;

/**
 * Toast 统一管理类
 */
public class ToastUtil {
	
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private static Toast shortToast;
	private static Toast customToast;
	
	static {
		// Creation is posted rather than run directly so it happens on the main thread. The
		// handler runs posts in order, so this runs before any show posted later.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				shortToast = Toast.makeText(MainApplication.getInstance(), "", Toast.LENGTH_SHORT);
				customToast = Toast.makeText(MainApplication.getInstance(), "", Toast.LENGTH_SHORT);
			}
		});
	}

	public static void showResToast(int resId){
		final String message = MainApplication.getInstance().getResources().getString(resId);
		// Messages that TextFormatter.isBlank rejects are dropped without a toast.
		if (!TextFormatter.isBlank(message)){
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					shortToast.setText(message);
					shortToast.show();
				}
			});
		}
	}
	
	public static void showToast(final String text) {
		if (!TextFormatter.isBlank(text)){
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
				    shortToast.setText(text);
					shortToast.show();					
				}
			});
			StringPairLogger.logInfo("Toast", text);
		}		
	}

	public static void showCustomToast(final String text) {			
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				View view = LayoutInflater.from(MainApplication.getInstance()).inflate(
						R.layout.widget_view_toast
						,null);
				MyTextView scrollTextView = (MyTextView) view.findViewById(R.id.scroll_toast);
				scrollTextView.setText(text);
				// The banner is stretched across the width at the top, 50 dp down, and shown for
				// the long duration; its layout is inflated anew on each call.
				customToast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP, 0, ScreenUtils.dpToPx(50));
				customToast.setDuration(Toast.LENGTH_LONG);
				customToast.setView(view);
				customToast.show();
			}
		});
	}
}
