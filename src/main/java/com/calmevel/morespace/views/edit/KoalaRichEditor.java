package com.calmevel.morespace.views.edit;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmevel.morespace.hub.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rich topic editor: a scrolling column of blocks, an EditText per text paragraph, an image
 * view per picture and a text view per embedded page. It always holds at least one block, and a text block always follows an
 * image, so there is somewhere to go on typing.
 */
public class KoalaRichEditor extends NestedScrollView {

    private LinearLayout container;

    /**
     * Parallel to the children of container: items.get(i) is drawn by container.getChildAt(i).
     */
    private List<EditorItem> items = new ArrayList<>();

    public KoalaRichEditor(Context context) {
        this(context, null);
    }

    public KoalaRichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addItem(items.size(), new EditorItem(0));
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * A text block's text is read from its EditText, so it is always the current input.
     */
    public EditorItem getItem(int position) {
        EditorItem item = items.get(position);
        if (item.type == 0) {
            item.text = ((EditText) container.getChildAt(position)).getText().toString();
        }
        return item;
    }

    /**
     * Replaces the content. An empty list leaves one empty text block.
     */
    public void setItems(List<EditorItem> newItems) {
        container.removeAllViews();
        items.clear();
        for (EditorItem item : newItems) {
            addItem(items.size(), item);
        }
        if (items.isEmpty() || items.get(items.size() - 1).type != 0) {
            addItem(items.size(), new EditorItem(0));
        }
    }

    /**
     * Inserts the local image at the cursor (see insertAtCursor). The image is shown across the
     * editor's width (the screen less both margins) in its own proportions.
     */
    public void insertImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        EditorItem image = new EditorItem(1);
        image.url = path;
        image.width = getResources().getDisplayMetrics().widthPixels
                - getResources().getDimensionPixelSize(R.dimen.horizontal_margin) * 2;
        if (options.outWidth > 0 && options.outHeight > 0) {
            image.height = (int) ((long) image.width * options.outHeight / options.outWidth);
        } else {
            image.height = image.width;
        }
        insertAtCursor(image);
    }

    /**
     * Inserts an embedded page (type 2) at the cursor, shown as a block with its url.
     */
    public void insertPage(String url) {
        EditorItem page = new EditorItem(2);
        page.url = url;
        insertAtCursor(page);
    }

    /**
     * The focused paragraph is split at the cursor: its text up to the cursor stays, the block
     * follows, and the rest of the text goes into a new paragraph that takes the focus. Without a
     * focused paragraph the block goes to the end.
     */
    private void insertAtCursor(EditorItem block) {
        int position = items.size();
        String rest = "";
        View focused = container.findFocus();
        if (focused instanceof EditText && focused.getParent() == container) {
            EditText editText = (EditText) focused;
            int cursor = Math.max(editText.getSelectionStart(), 0);
            String text = editText.getText().toString();
            rest = text.substring(cursor);
            editText.setText(text.substring(0, cursor));
            position = container.indexOfChild(focused) + 1;
        }
        addItem(position, block);

        EditorItem paragraph = new EditorItem(0);
        paragraph.text = rest;
        View paragraphView = addItem(position + 1, paragraph);
        paragraphView.requestFocus();
    }

    private View addItem(int position, EditorItem item) {
        View view;
        if (item.type == 0) {
            EditText editText = new EditText(getContext());
            editText.setBackgroundDrawable(null);
            editText.setText(item.text);
            view = editText;
            container.addView(view, position, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (item.type == 2) {
            TextView pageView = new TextView(getContext());
            pageView.setText(item.url);
            pageView.setTextColor(getResources().getColor(R.color.black));
            pageView.setBackgroundColor(getResources().getColor(R.color.light));
            int padding = getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
            pageView.setPadding(padding, padding, padding, padding);
            view = pageView;
            container.addView(view, position, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            SimpleDraweeView imageView = new SimpleDraweeView(getContext());
            if (item.url != null) {
                imageView.setImageURI(item.url.startsWith("http") ? Uri.parse(item.url)
                        : Uri.fromFile(new File(item.url)));
            }
            view = imageView;
            int height = item.height > 0 ? item.height : LinearLayout.LayoutParams.WRAP_CONTENT;
            container.addView(view, position, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
        items.add(position, item);
        return view;
    }
}
