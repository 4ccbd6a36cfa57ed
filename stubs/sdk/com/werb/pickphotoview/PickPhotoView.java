// Stand-in for PickPhotoView (com.werb.pickphotoview, not served): the gallery picker's launcher.
package com.werb.pickphotoview;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts PickPhotoActivity for result with request code PickPhotoActivity.PICK_PHOTO_DATA
 * (0x5521); the picked paths come back in the result extra "intent_img_list_select". The look
 * settings are only passed along as extras.
 */
public class PickPhotoView {

    public static class Builder {
        private final Activity activity;
        private int pickPhotoSize = 1;
        private int spanCount = 4;
        private boolean showCamera;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setPickPhotoSize(int pickPhotoSize) {
            this.pickPhotoSize = pickPhotoSize;
            return this;
        }

        public Builder setShowCamera(boolean showCamera) {
            this.showCamera = showCamera;
            return this;
        }

        public Builder setSpanCount(int spanCount) {
            this.spanCount = spanCount;
            return this;
        }

        public Builder setLightStatusBar(boolean lightStatusBar) {
            return this;
        }

        public Builder setStatusBarColor(String color) {
            return this;
        }

        public Builder setToolbarColor(String color) {
            return this;
        }

        public Builder setToolbarIconColor(String color) {
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, PickPhotoActivity.class);
            intent.putExtra(PickPhotoActivity.INTENT_PICK_PHOTO_SIZE, pickPhotoSize);
            intent.putExtra(PickPhotoActivity.INTENT_SPAN_COUNT, spanCount);
            intent.putExtra(PickPhotoActivity.INTENT_SHOW_CAMERA, showCamera);
            activity.startActivityForResult(intent, PickPhotoActivity.PICK_PHOTO_DATA);
        }
    }
}
