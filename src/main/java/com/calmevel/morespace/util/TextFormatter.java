/*
 * Formats text for display: relative and absolute times, counts, validity labels, HTML escaping,
 * and raw post text turned into styled, clickable spans. Mentions are stored as @[id:name].
 * replaceMentionsWithNames rewrites them to @name before linkifyAll and toGrayText build spans, so
 * span offsets refer to the displayed text. Link spans open a topic screen or a web view, mention
 * spans open a profile, and isExpired is the check OssTransfer applies to credential expiry
 * strings.
 */
package com.calmevel.morespace.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.me.MyProfileActivity;
import com.calmevel.morespace.ui.function.web.WebViewActivity;
import com.calmevel.morespace.views.MyTextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFormatter {

    private static Pattern URL_PATTERN = Pattern.compile("[(http(s)?):\\/\\/(www\\.)?a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)");
    /**
     * Matches the stored form @[id:name], with an id of exactly 32 characters and a name of
     * letters, digits, underscores, hyphens or CJK characters.
     */
    private static Pattern MENTION_PATTERN = Pattern.compile("@\\[[A-za-z0-9]{32}:[A-Za-z0-9_\\-\\u4e00-\\u9fa5]+\\]");
    private static Pattern USERNAME_PATTERN = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
    /**
     * Matches numbers like "555-123-4567" or "(555) 123 4567", with an optional 1-2 digit country
     * code and optional space, dash or dot separators; any run of ten digits also matches.
     */
    private static Pattern PHONE_PATTERN = Pattern.compile("(\\+?( |-|\\.)?\\d{1,2}( |-|\\.)?)?(\\(?\\d{3}\\)?|\\d{3})( |-|\\.)?(\\d{3}( |-|\\.)?\\d{4})");


    public static MyTextView setColoredText(String userName, String description, MyTextView textView){
        textView.setOnTouchListener(ClickableSpanTouchListener.getInstance());

        Resources resources = MainApplication.getInstance().getResources();

        SpannableString user_ss = new SpannableString(userName);
        SpannableString description_ss = linkifyAll(description);

        // Only the user name is bold and black; the description keeps its link spans and is
        // appended directly after it, with no separator.
        user_ss.setSpan(new ForegroundColorSpan(resources.getColor(R.color.black)),
                0, user_ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        user_ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
                user_ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        textView.setText(user_ss);
        textView.append(description_ss);

        return textView;
    }


    public static String formatCount(int count) {
        // Up to 999 shows as is, negatives included; 1000-9999 shows whole thousands, e.g. 2500
        // gives "2k+"; anything larger is capped at "9k+".
        if (count <= 999) {
            return String.valueOf(count);
        } else if (count <= 9999) {
            return (count / 1000) + "k+";
        } else {
            return "9k+";
        }
    }

    public static String formatRelativeTime(long timestamp) {
        long current = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(current);

        // Whole seconds; a future timestamp gives a negative delta, which falls through to the
        // last branch.
        long delta = (current - timestamp) / 1000L; // s

        // Older than 7 days shows M/D, or Y/M/D when the year differs from the current one;
        // Calendar months start at zero, hence the +1.
        if (delta > 604800L) { // after a week
            Calendar writtenTime = Calendar.getInstance();
            writtenTime.setTimeInMillis(timestamp);
            if (writtenTime.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
                return String.valueOf(writtenTime.get(Calendar.YEAR)) + "/"
                        + String.valueOf(writtenTime.get(Calendar.MONTH) + 1) + "/"
                        + String.valueOf(writtenTime.get(Calendar.DAY_OF_MONTH));
            } else {
                return String.valueOf(writtenTime.get(Calendar.MONTH) + 1) + "/"
                        + String.valueOf(writtenTime.get(Calendar.DAY_OF_MONTH));
            }
        } else if (delta >= 604800){
            return MainApplication.getInstance().getString(R.string.seven_day);
        }else if (delta >=518400L){
            return MainApplication.getInstance().getString(R.string.six_days_ago);
        }else if (delta >= 432000L) {
            return MainApplication.getInstance().getString(R.string.five_days_ago);
        } else if (delta >= 345600L) {
            return MainApplication.getInstance().getString(R.string.four_days_ago);
        } else if (delta >= 259200L) {
            return MainApplication.getInstance().getString(R.string.three_days_ago);
        } else if (delta >= 172800L) {
            return MainApplication.getInstance().getString(R.string.two_days_ago);
        } else if (delta >= 86400L) {
            return MainApplication.getInstance().getString(R.string.one_days_ago);
        } else if (delta / 3600 > 0) {
            return ((int) (delta / 3600)) + MainApplication.getInstance().getString(R.string.hour_ago);
        } else if (delta / 60 > 0) {
            return ((int) (delta / 60)) + MainApplication.getInstance().getString(R.string.minute);
        } else if (delta > 0) {
            return (int) delta + MainApplication.getInstance().getString(R.string.second);
        } else {
            return MainApplication.getInstance().getString(R.string.soon);
        }
    }

    public static String getValidityLabel(long expiration, long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        long delta = (expiration - now) / 1000L;

        // Seconds thresholds: over 8 days gives "永久", over 2 days "7天", at least 2 hours "1天", any
        // positive rest "1小时"; e.g. 259200 (3 days) gives "7天".
        if (delta > 691200L) {
            return "永久";
        } else if (delta > 172800L) {
            return "7天";
        } else if (delta >= 7200L) {
            return "1天";
        } else if (delta > 0) {
            return "1小时";
        } else {
            return "hahaha";
        }
    }


    /**
     * 读取assets中的文本文件
     */
    public static String readAssetFile(Context context, String fileName) {
        String text = "";
        try {
            InputStream input = context.getResources().getAssets().open(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(
                    input);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            // Lines are joined without their line breaks, so "a\nb" reads as "ab"; any exception,
            // a missing file included, returns what was read so far.
            while ((line = reader.readLine()) != null) {
                text += line;
            }
            reader.close();
            inputStreamReader.close();
        } catch (Exception e) {
        }
        return text;
    }

    public static String buildImageResizeParam(View targetView) {
        ViewGroup.LayoutParams params = targetView.getLayoutParams();
        // Builds an OSS image-processing query from the layout params, e.g. 200 by 100 gives
        // "?x-oss-process=image/resize,w_200,h_100"; MATCH_PARENT and WRAP_CONTENT are negative
        // constants, not pixel sizes.
        return "?x-oss-process=image/resize,w_" + String.valueOf(params.width) +",h_"+ String.valueOf(params.height);
    }

    
    public static String formatDateTime(Long time){
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Uses the device's default time zone and shows no year.
        String formatDateTime = new SimpleDateFormat("MM/dd HH:mm").format(new Date(time));
        return formatDateTime;
    }

    public static String buildMention(String name, String username) {
        // Writes the stored mention form with a leading space; it matches MENTION_PATTERN only
        // when username is 32 letters or digits.
        return " @[" + username + ":" + name + "]";
    }

    public static void copyToClipboard(String content, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Leading and trailing whitespace is trimmed before copying.
        cm.setText(content.trim());
    }

    public static boolean isBlank(String inputStr) {
        // Only null or empty counts as blank; a string of spaces does not.
        return TextUtils.isEmpty(inputStr);
    }

    public static boolean containsString(List<String> album, String url) {
        // Compares with equals, so a null url never matches.
        for (String anAlbum : album ) {
            if (anAlbum.equals(url)) {
                return true;
            }
        }
        return false;
    }

    public static SpannableString highlightKeyword(Context context, String word) {
        SpannableString spannableString;

        // Only the first <em>...</em> pair is read; when start is -1, indexOf searches from the
        // beginning, and end is used only when both are found.
        int start = word.indexOf("<em>");
        int end = word.indexOf("</em>", start);

        if (start != -1 && end != -1) {
            int highlightColor = context.getResources().getColor(R.color.focus);
            String keyword = word.substring(start + "<em>".length(), end);
            // Quoting makes any regex characters in the keyword match literally.
            Pattern p = Pattern.compile(Pattern.quote(keyword));

            // remove the <em> and </em> from string
            String result = word.replace("<em>" + keyword + "</em>", keyword);
            spannableString = new SpannableString(result);

            // replace word with highlight color
            Matcher matcher = p.matcher(spannableString);
            // Every occurrence is colored, including untagged ones: "a <em>cat</em> cat" becomes
            // "a cat cat" with both "cat" highlighted.
            while (matcher.find()) {
                String findword = matcher.group();
                start = matcher.start();
                end = start + findword.length();
                ForegroundColorSpan span = new ForegroundColorSpan(highlightColor);
                spannableString.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else {
            spannableString = new SpannableString(word);
        }
        return spannableString;
    }

    public static String escapeHtml(String input) {
        StringBuilder builder = new StringBuilder();
        // Each character is handled once, so an escape's own "&" is never escaped again; newlines
        // become <br> afterwards, e.g. "a<b\nc" gives "a&lt;b<br>c".
        for (char c : input.toCharArray()) {
            switch (c) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                default:
                    builder.append(c);
                    break;
            }
        }
        String text = builder.toString();
        text = text.replaceAll("\n", "<br>");
        return text;
    }

    public static boolean isAfter(long dateTime1, long dateTime2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(dateTime1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(dateTime2);
        // True when dateTime2 is later than dateTime1, e.g. isAfter(1000, 2000) is true.
        return calendar2.after(calendar1);
    }

    public static String linkifyText(String word) {
        Matcher matcher = URL_PATTERN.matcher(word);
        StringBuilder html = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            String url = matcher.group();
            String finalUrl = !url.startsWith("http") ? "http://" + url : url;
            String urlStr = "<a href=\"" + finalUrl + "\">" + url + "</a>";
            html.append(escapeHtml(word.substring(last, matcher.start())));
            html.append(urlStr);
            last = matcher.end();
        }
        html.append(escapeHtml(word.substring(last)));
        return html.toString();
    }

    public static String linkifyMentions(String word) {
        Matcher matcher = MENTION_PATTERN.matcher(word);
        StringBuilder result = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            String mention = matcher.group();
            result.append(word, last, matcher.start());
            result.append("<a href=\"http://" + mention  + "\">" + mention + "</a>");
            last = matcher.end();
        }
        result.append(word.substring(last));
        return result.toString();
    }

    public static SpannableString linkifyAll(String word) {

        // Mentions become @name first, so the span offsets found below match the shown text.
        if (word.contains("@")) {
            word = replaceMentionsWithNames(word);
        }

        SpannableString span = new SpannableString(word);
        Matcher matcher = URL_PATTERN.matcher(span);

        Matcher matcher2 = USERNAME_PATTERN.matcher(span);

        // URL matches get a LinkSpan carrying the http-prefixed address and @name matches get a
        // UserMentionSpan; both matchers scan the same text.
        while (matcher.find()) {
            String url = matcher.group();
            String finalUrl = !url.startsWith("http") ? "http://" + url : url;
            int start = matcher.start();
            span.setSpan(new LinkSpan(finalUrl), start, start + url.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        while (matcher2.find()) {
            String username = matcher2.group();
            int start = matcher2.start();
            span.setSpan(new UserMentionSpan(username), start, start + username.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return span;
    }

    public static SpannableString toGrayText(String text) {
        // Mentions are rewritten as in linkifyAll, then the whole text is colored gray with no
        // clickable spans.
        if (text.contains("@")) {
            text = replaceMentionsWithNames(text);
        }
        SpannableString spannableString = new SpannableString(text);
        int grayColor = MainApplication.getInstance().getResources().getColor(R.color.gray);
        ForegroundColorSpan span = new ForegroundColorSpan(grayColor);
        spannableString.setSpan(span, 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static String replaceMentionsWithNames(String word) {
        Matcher matcher = MENTION_PATTERN.matcher(word);
        String result = word;
        while (matcher.find()) {
            String mention = matcher.group();
            // Keeps the text between the first colon and the closing bracket, so "@[<32-character
            // id>:Bob]" becomes "@Bob"; replace swaps every copy of that mention.
            int start = mention.indexOf(":");
            int end = mention.length() - 1;
            String username = "@" + mention.substring(start + 1, end);
            result = result.replace(mention, username);
        }
        return result;
    }

    public static boolean isHttpUrl(String url) {

        boolean httpStarts = url.startsWith("http://");
        boolean httpsStarts = url.startsWith("https://");

        return httpStarts || httpsStarts;
    }

    public static boolean isExpired(String dateStr) {
        boolean expired;
        Date date;
        // The trailing Z is a literal letter, so parsing uses the device's default time zone; 8
        // hours are then added before comparing with now.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        Calendar nowDate = Calendar.getInstance();
        Calendar expiredDate = null;

        try{
            date = sdf.parse(dateStr);
            expiredDate = Calendar.getInstance();
            expiredDate.setTime(date);
            expiredDate.add(Calendar.HOUR_OF_DAY, +8);
            nowDate = Calendar.getInstance();
        }catch (ParseException e){
            e.printStackTrace();
        }finally {
            // On a parse failure expiredDate stays null and Calendar.after(null) is false, so an
            // unparseable string counts as not expired.
            expired = nowDate.after(expiredDate);
        }
        return expired;
    }

    public static boolean containsPhoneNumber(String content) {
        Matcher matcher = PHONE_PATTERN.matcher(content);
        // find searches anywhere in the text, so one matching substring is enough.
        return matcher.find();
    }

    private static class LinkSpan extends ClickableSpan {
        private String url;
        LinkSpan(String url) {
            this.url = url;
        }
        @Override
        public void onClick(View view) {
            // Links under the share host's /post/ path open the topic screen, with the rest of the
            // URL as the topic id; any other link opens the in-app web view.
            if (url.startsWith(NetworkConstants.getInstance().getShareHost() + "/post/")) {
                String topicId = url.replace(NetworkConstants.getInstance().getShareHost() + "/post/", "");
                Intent intent = new Intent();
                intent.setClass(MainApplication.getInstance(), TopicDetailActivity.class);
                intent.putExtra("intent_topic_id", topicId);
                // FLAG_ACTIVITY_NEW_TASK is required because the start goes through the
                // application context, not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.getInstance().startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(MainApplication.getInstance(), WebViewActivity.class);
                intent.putExtra("intent_toolbar_titile", MainApplication.getInstance().getString(R.string.my_app_name));
                intent.putExtra("intent_web_url", url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.getInstance().startActivity(intent);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#3897F0"));
        }
    }

    private static class UserMentionSpan extends ClickableSpan {
        private String userName;

        UserMentionSpan(String userName) {
            this.userName = userName;
        }

        @Override
        public void onClick(View widget) {
            // Needs @ plus at least two characters; substring(1) drops the @, so "@ab" opens the
            // profile for "ab" while "@a" does nothing.
            if (userName.length() > 2) {
                Intent intent = new Intent();
                intent.setClass(MainApplication.getInstance(), MyProfileActivity.class);
                intent.putExtra("intent_userName", userName.substring(1));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.getInstance().startActivity(intent);
            }
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#3897F0"));
            ds.setUnderlineText(false);//取消下划线
        }
    }
}
