/*
 * Editor screen for a topic: a title field and a rich editor whose items are text (type 0), images
 * (type 1) or embedded pages (type 2). The view is filled from a topic being edited, parsed from
 * its HTML body, or failing that from a saved draft. The title watcher posts PublishStateEvent as
 * the title becomes valid or invalid. Other code reads the result back through getTitle,
 * getImagePaths, buildDraft and buildHtml. Mentions arrive as MentionUser events while the view
 * exists and become mention markup when the HTML is built.
 */
package com.calmevel.morespace.ui.function.publishtopic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.database.Draft;
import com.calmevel.morespace.database.DraftAttachment;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.ui.function.mention.MentionUser;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.network.response.STSResponse;
import com.calmevel.morespace.network.response.TopicDetailResponse;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.edit.EditorItem;
import com.calmevel.morespace.views.edit.KoalaRichEditor;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class TopicPublishFragment extends TransitionBaseActivity {
    /**
     * Maps mentioned user ids to usernames; picking the same user again overwrites the entry, and
     * buildHtml turns each entry into markup.
     */
    private Map<String, String> mentionMap;
    private KoalaRichEditor richEditor;
    private AppBarLayout appBarLayout;
    private EditText titleEdit;
    private InputMethodManager inputMethodManager;

    /**
     * Runs on every edit: it resets the title colour, then judges the trimmed length. Example: "
     * abc " trims to 3 and disables publishing. A 51-character title turns the text the focus
     * colour, shows the limit toast again on each such edit and disables publishing.
     */
    private TextWatcher titleWatcher = new TextWatcher() {
        public void afterTextChanged(Editable arg0) {
            titleEdit.setTextColor(getResources().getColor(R.color.black));
            String title = titleEdit.getText().toString().trim();
            int titleLength = title.length();
            // Publishing is enabled only for titles of 4 to 50 characters
            if (titleLength >= 4) {
                if (titleLength > 50) {
                    titleEdit.setTextColor(getResources().getColor(R.color.focus));
                    ToastUtil.showResToast(R.string.input_text_limit);
                    EventBus.getInstance().post(new PublishStateEvent(false));
                } else {
                    EventBus.getInstance().post(new PublishStateEvent(true));
                }
            } else {
                EventBus.getInstance().post(new PublishStateEvent(false));
            }
        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_board_publish, container, false);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mentionMap = new HashMap<>();

        richEditor = (KoalaRichEditor) view.findViewById(R.id.rich_editor);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);

        Draft draft = (Draft) getActivity().getIntent().getSerializableExtra("intent_draft");
        TopicDetailResponse topic = (TopicDetailResponse) getActivity().getIntent().getSerializableExtra("intent_topic_edit");

        SimpleDraweeView publishAvatar = (SimpleDraweeView) view.findViewById(R.id.fragment_board_publish_avatar);
        MyTextView publishAuthor = (MyTextView) view.findViewById(R.id.fragment_board_publish_author);
        titleEdit = (EditText) view.findViewById(R.id.fragment_board_publish_title);
        titleEdit.addTextChangedListener(titleWatcher);
        titleEdit.requestFocus();
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    titleEdit.clearFocus();
                }
            }
        });

        // With no logged-in user id, the host activity is closed, though the view is still built
        // and returned. Otherwise the header shows the avatar, with resize parameters for its
        // view, and the username.
        User user = UserPreferences.getInstance().getCurrentSession(true).cloneUser();
        if (TextFormatter.isBlank(user.id)) {
            getActivity().finish();
        } else {
            publishAvatar.setImageURI(user.avatar.url + TextFormatter.buildImageResizeParam(publishAvatar));
            publishAuthor.setText(user.username);
        }

        // A topic being edited takes priority over a draft; a draft keeps its title in spaceId, as
        // buildDraft writes it.
        if (topic != null) {
            titleEdit.setText(topic.title);
            fillFromHtml(topic);
        } else {
            if (draft != null) {
                titleEdit.setText(draft.spaceId);
                fillEditor(draft);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Listening starts here and stops in onDestroyView, so mentions are collected only while
        // the view exists.
        EventBus.getInstance().register(mentionListener);
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(mentionListener);
        super.onDestroyView();
    }

    /**
     * Handler on the main looper, so insertImage and onImageUploaded can be called from any
     * thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Collapses the app bar to give the editor room, then inserts the image path into the editor
     * on the main thread.
     */
    public void insertImage(final String path) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                appBarLayout.setExpanded(false, true);
                richEditor.insertImage(path);
            }
        });
    }

    /**
     * Inserts the url as an embedded page at the cursor; posted like insertImage.
     */
    public void onImageUploaded(final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                appBarLayout.setExpanded(false, true);
                richEditor.insertPage(url);
            }
        });
    }

    /**
     * Expects the editor to hold at least one item, since item 0 is read. A second item of any
     * kind, or text or a url in the first, counts as content.
     */
    public boolean hasContent() {
        return richEditor.getItemCount() > 1 ||
                !TextFormatter.isBlank(richEditor.getItem(0).text) ||
                !TextFormatter.isBlank(richEditor.getItem(0).url);
    }

    public String getTitle() {
        return titleEdit.getText().toString();
    }

    /**
     * Image items whose url doesn't start with "http" are local files still to upload; remote
     * images are skipped. The result follows editor order.
     */
    public List<String> getImagePaths() {
        List<String> imagePaths = new ArrayList<>();
        for (int i = 0; i < richEditor.getItemCount(); i++) {
            EditorItem item = richEditor.getItem(i);
            if (item.type == 1) {
                String path = item.url;
                if (!path.startsWith("http")) {
                    imagePaths.add(path);
                }
            }
        }
        return imagePaths;
    }

    /**
     * Returns the first image item's url, local or remote, prefixed with "image:", or null when
     * there is no image.
     */
    public String getFirstImageTag() {
        for (int i = 0; i < richEditor.getItemCount(); i++) {
            EditorItem item = richEditor.getItem(i);
            if (item.type == 1) {
                return "image:" + item.url;
            }
        }
        return null;
    }

    /**
     * Snapshot of the editor for saving. The title goes in spaceId, and each item becomes an
     * attachment whose url names the kind ("text" or "img") and whose name holds the text or image
     * path. For images, progress stores the width-to-height ratio: 800 by 400 gives 2.0, and a
     * height of 0 gives 1.0. Embedded pages (type 2) are not kept.
     */
    public Draft buildDraft() {
        Draft draft = new Draft();
        draft.spaceId = titleEdit.getText().toString();
        List<DraftAttachment> atts = new ArrayList<>();
        for (int i = 0; i < richEditor.getItemCount(); i++) {
            EditorItem item = richEditor.getItem(i);
            if (item.type == 0) {
                DraftAttachment att = new DraftAttachment();
                att.url = "text";
                att.name = item.text;
                atts.add(att);
            } else if (item.type == 1) {
                DraftAttachment att = new DraftAttachment();
                att.url = "img";
                att.name = item.url;
                if (item.height != 0) {
                    att.progress = (float) item.width / (float) item.height;
                } else {
                    att.progress = 1.0f;
                }
                atts.add(att);
            }
        }
        draft.attachments = atts;
        return draft;
    }

    /**
     * <br> becomes a newline before parsing. Only elements matching "p" or "img" (also as the
     * image of a figure) become editor items; all others are dropped.
     */
    private void fillFromHtml(TopicDetailResponse topic) {
        org.jsoup.select.Elements elements = org.jsoup.Jsoup.parse(topic.body.replace("<br>", "\n")).body().children();
        List<EditorItem> items = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            EditorItem item = new EditorItem(0);
            Element element = elements.get(i);
            // buildHtml wraps each image in a figure; the image inside it is the item
            if (element.tagName().equals("figure") && element.children().size() > 0) {
                element = element.child(0);
            }
            if (element.tagName().equals("p")) {
                // Keeps the paragraph's inner markup, child elements as HTML and text nodes as
                // their text, so links and mention markup survive into the editor.
                List<Node> nodes = element.childNodes();
                String html = "";
                for (Node node : nodes) {
                    if (node instanceof Element) {
                        html += ((Element) node).outerHtml();
                    } else {
                        html += ((TextNode) node).getWholeText();
                    }
                }
                item.text = html;
                items.add(item);
            } else if (element.tagName().equals("img")) {
                String src = element.attr("src");
                // An image without a size keeps 0, which the editor shows at its own height
                int width = element.attr("width").isEmpty() ? 0 : Integer.parseInt(element.attr("width"));
                int height = element.attr("height").isEmpty() ? 0 : Integer.parseInt(element.attr("height"));
                item.type = 1;
                item.url = src;
                item.width = width;
                item.height = height;
                items.add(item);
            }
        }
        richEditor.setItems(items);
    }

    /**
     * Rebuilds editor items from a draft in the form buildDraft writes: "text" attachments become
     * text items, and every other attachment becomes an image item sized to the screen.
     */
    private void fillEditor(Draft draft) {
        List<EditorItem> items = new ArrayList<>();
        List<DraftAttachment> atts = draft.attachments;
        for (int i = 0; i < atts.size(); i++) {
            EditorItem item = new EditorItem(0);
            DraftAttachment att = atts.get(i);
            if (att.url.equals("text")) {
                item.text = att.name;
                items.add(item);
            } else {
                item.type = 1;
                // Images span the screen width minus both margins, keeping the stored aspect ratio
                int width = ScreenUtils.getScreenWidth() - ScreenUtils.getDimensionPixels(R.dimen.horizontal_margin) * 2;
                // Example: a 1080 px screen with 32 px margins gives a width of 1016, and a stored
                // ratio of 2.0 gives a height of 508.
                int height = (int) (width / att.progress);
                item.url = att.name;
                item.width = width;
                item.height = height;
                items.add(item);
            }
        }
        richEditor.setItems(items);
    }

    Subscriber<MentionUser> mentionListener = new Subscriber<MentionUser>() {
        @Override
        public void onEvent(MentionUser event) {
            if (event.position == 4121) {
                // Keyed by user id, so choosing the same user twice leaves one entry.
                mentionMap.put(event.user.id, event.user.username);
            }
        }
    };

    /**
     * Serializes the editor to HTML in item order: pages become 600 by 450 iframes and text
     * becomes linkified paragraphs. Images become figure-wrapped img tags, the shape fillFromHtml
     * reads back. Local image paths are turned into storage URLs with the given STS response,
     * while http urls are kept. Known mentions are then replaced, and linkifyMentions runs last.
     */
    public String buildHtml(STSResponse sts) {
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < richEditor.getItemCount(); i++) {
            EditorItem item = richEditor.getItem(i);
            if (item.type == 2) {
                html.append("<iframe src=\"").append(item.url).append("\"")
                        .append(" width=").append("\"").append(600).append("\"")
                        .append(" height=").append("\"").append(450).append("\">")
                        .append("</iframe>").append("\n");
            } else if (item.type == 0) {
                String text = item.text;
                html.append("<p>")
                        .append(TextFormatter.linkifyText(text))
                        .append("</p>")
                        .append("\n");
            } else if (item.type == 1) {
                html.append("<figure>")
                        .append("<img src=\"")
                        .append(item.url.startsWith("http") ? item.url : FileUtils.buildOssUrl(sts, item.url))
                        .append("\"").append(" width=").append("\"").append(item.width).append("\"")
                        .append(" height=").append("\"").append(item.height).append("\">")
                        .append("</figure>")
                        .append("\n");
            }
        }
        String result = html.toString();
        // Replace each plain "@username" with the mention markup
        for (String id : mentionMap.keySet()) {
            String username = mentionMap.get(id);
            String mention = TextFormatter.buildMention(username, id);
            // Replaces every occurrence, except where it begins a longer name.
            result = result.replaceAll("@" + Pattern.quote(username) + "(?![\\p{L}\\p{N}_\\-])", Matcher.quoteReplacement(mention));
        }
        return TextFormatter.linkifyMentions(result);
    }

}
