// Stand-in for PickPhotoView (com.werb.pickphotoview, not served): the gallery picker screen.
package com.werb.pickphotoview;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The picker screen PickPhotoView.Builder.start() opens for result: the gallery's images
 * (MediaStore, newest first) listed by file name. Tapping a row picks it (again: unpicks it); once
 * as many are picked as the builder allows, or on "Done", the picked paths go back with RESULT_OK
 * as an ArrayList under INTENT_IMG_LIST_SELECT. Back cancels (RESULT_CANCELED).
 */
public class PickPhotoActivity extends Activity {
    public static final int PICK_PHOTO_DATA = 0x5521;
    public static final String INTENT_IMG_LIST_SELECT = "intent_img_list_select";
    public static final String INTENT_PICK_PHOTO_SIZE = "intent_pick_photo_size";
    public static final String INTENT_SPAN_COUNT = "intent_span_count";
    public static final String INTENT_SHOW_CAMERA = "intent_show_camera";

    private final ArrayList<String> picked = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        // Only the pick count is read here; this stub ignores the span-count and show-camera
        // extras and lists images by file name, whereas PickPhotoView shows them as a grid with
        // that many columns and can offer a camera cell.
        final int size = getIntent().getIntExtra(INTENT_PICK_PHOTO_SIZE, 1);
        final List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    paths.add(cursor.getString(0));
                    names.add(new File(cursor.getString(0)).getName());
                }
            } finally {
                cursor.close();
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPicked();
            }
        });
        root.addView(done);
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = paths.get(position);
                if (!picked.remove(path)) {
                    picked.add(path);
                }
                if (picked.size() >= size) {
                    returnPicked();
                }
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void returnPicked() {
        Intent data = new Intent();
        data.putExtra(INTENT_IMG_LIST_SELECT, picked);
        setResult(RESULT_OK, data);
        finish();
    }
}
