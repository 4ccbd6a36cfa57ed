// Stand-in for PickPhotoView (com.werb.pickphotoview, not served): the gallery picker screen.
package com.werb.pickphotoview;

import android.app.Activity;
import android.os.Bundle;

/**
 * The picker screen PickPhotoView.Builder.start() opens for result. This stand-in has no gallery:
 * it closes at once with RESULT_CANCELED. A test answers the started intent itself, with
 * RESULT_OK and an ArrayList of paths under INTENT_IMG_LIST_SELECT.
 */
public class PickPhotoActivity extends Activity {
    public static final int PICK_PHOTO_DATA = 0x5521;
    public static final String INTENT_IMG_LIST_SELECT = "intent_img_list_select";
    public static final String INTENT_PICK_PHOTO_SIZE = "intent_pick_photo_size";
    public static final String INTENT_SPAN_COUNT = "intent_span_count";
    public static final String INTENT_SHOW_CAMERA = "intent_show_camera";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
