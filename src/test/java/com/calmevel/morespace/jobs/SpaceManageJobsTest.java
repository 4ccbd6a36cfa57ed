/*
 * Drives the space-management screens end to end, as an admin of the "chess" space: the icon, the
 * name, the description and the home banners. Each test calls manage(), which seeds the Backend
 * store, opens the Me tab of HomeActivity and taps its "Manage space" row. The test then works the
 * resulting screens through the view and toolbar helpers at the bottom. Results are checked in two
 * places: in the Backend store, read under Backend.LOCK, and in the overview rows that the screens
 * reload. The tall screen qualifier matters because every lookup walks only the rows a
 * RecyclerView has laid out as children.
 */
package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.ManageSpaceActivity;
import com.calmevel.morespace.integration.MySpaceAddBannerActivity;
import com.calmevel.morespace.integration.MySpaceAvatarActivity;
import com.calmevel.morespace.integration.MySpaceBannerActivity;
import com.calmevel.morespace.integration.MySpaceDescActivity;
import com.calmevel.morespace.integration.MySpaceNameActivity;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubGetSpaceInfoRequest;
import com.calmevel.morespace.network.response.SpaceResponse;
import com.calmevel.morespace.views.SoleToolbar;
import com.facebook.drawee.view.SimpleDraweeView;
import com.werb.pickphotoview.PickPhotoActivity;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;

import stubs.backend.Backend;
import stubs.backend.Store;

/** SPACE-6..12: an admin manages the space from the Me tab (icon, name, description, home banners). */
@Config(qualifiers = "w360dp-h1600dp")
public class SpaceManageJobsTest extends JobTestBase {

    /**
     * Kept from manage() so that renameSpace can read the drawer of the same home screen after the
     * rename.
     */
    private HomeActivity home;

    /** Signs in as alice, webmaster of "chess" with these home banners, and opens Me → "Manage space" from home. */
    private ManageSpaceActivity manage(String... banners) {
        // The signed-in user's id becomes the fourth argument of createSpace, which makes alice
        // the space's admin; without it the Me tab offers no manage row.
        String me = signIn("13900000001", "secret1", "alice").id;
        Backend.createSpace("chess", "Chess club", "Openings", me, null);
        for (String title : banners) {
            Backend.createBanner("chess", title, "WebPage", null, "https://example.org/" + title.replace(' ', '-'));
        }
        // the space as the app holds it after picking it on landing
        SpaceResponse space = new RequestLogic.Builder().setTaskId("test_space")
                .setRequest(new HubGetSpaceInfoRequest("chess")).build().executeSync(SpaceResponse.class);
        // The space is fetched synchronously through the app's own request and passed as a clone
        // under "intent_space", so HomeActivity starts as if the space had been picked on landing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        intent.putExtra("intent_space", space.clone());
        home = start(HomeActivity.class, intent);
        home.findViewById(R.id.my).performClick();
        idle();
        // The Me tab fills its list asynchronously, so a click before the "Manage space" text
        // shows up would find no row.
        waitFor("admin cell", () -> home.findViewById(R.id.fragment_my_rv) != null
                && texts(home.findViewById(R.id.fragment_my_rv)).contains(str(R.string.manage_space)));
        ManageSpaceActivity manage = (ManageSpaceActivity) startNext(click(home, list(home, R.id.fragment_my_rv), str(R.string.manage_space)));
        // Returning only after the overview's refresh spinner stops ensures that rowValue and
        // visibleTexts see loaded rows and not placeholders.
        waitFor("space rows", () -> !refreshing(manage, R.id.sr));
        return manage;
    }

    /** A field of the stand-in's "chess" space. */
    private static String stored(Function<Store.Space, String> field) {
        // The lock is held while the space is looked up and the field is read, so the read cannot
        // interleave with the app's requests changing the store.
        synchronized (Backend.LOCK) {
            return field.apply(Backend.store().spaceByIdentifier("chess"));
        }
    }

    private static List<Store.Banner> storeBanners() {
        synchronized (Backend.LOCK) {
            // Copying under the lock gives the caller a snapshot it can index after the lock is
            // released.
            return new ArrayList<>(Backend.store().spaceByIdentifier("chess").banners);
        }
    }

    /** SPACE-6: the overview shows icon, name, description and the banner count, and pull-to-refresh reloads it. */
    @Test
    public void overview() {
        ManageSpaceActivity manage = manage();
        List<String> texts = visibleTexts(manage);
        assertTrue(texts.toString(), texts.containsAll(List.of(str(R.string.manage_space), str(R.string.space_icon), "Chess club", "Openings")));
        // The row value is read as text, so a space with no banners must show "0" and not an empty
        // string.
        assertEquals("0", rowValue(manage, str(R.string.space_banner)));

        Backend.createBanner("chess", "Spring cup", "WebPage", null, "https://example.org/cup");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) manage.findViewById(R.id.sr);
        // pullToRefresh only calls the listener and does not set the spinner, so it is set here
        // first; the wait below then passes only once the reload has turned it off again.
        refresh.setRefreshing(true);
        StartJobsTest.pullToRefresh(refresh);
        // The banner created after the first load counts only if the refresh really asked again: 0
        // before, 1 after.
        waitFor("reloaded count", () -> "1".equals(rowValue(manage, str(R.string.space_banner))) && !refresh.isRefreshing());
    }

    /** SPACE-7: the icon screen picks from the album, crops and uploads a PNG; the overview reloads. */
    @Test
    @Config(shadows = FdImageDecoder.class)
    public void changeIcon() throws IOException {
        // The album and crop flow runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ManageSpaceActivity manage = manage();
        // The old icon may be null; the wait below needs the stored icon to be non-null and
        // different from it.
        String oldIcon = stored(sp -> sp.icon);
        MySpaceAvatarActivity avatar = (MySpaceAvatarActivity) open(manage, R.string.space_icon);
        ((SoleToolbar) avatar.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_avatar, 0);
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        clickText(chooser.getWindow().getDecorView(), avatar.getString(R.string.dialog_upload_img_album));
        ShadowActivity shadow = Shadows.shadowOf(avatar);
        // The album pick is started for a result, and the test answers it by hand with a 40×40 PNG
        // file URI.
        Intent album = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        File picked = png(new File(avatar.getCacheDir(), "picked.png"), 40, 40);
        shadow.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The crop is started only after the pick result arrives, so it must be answered after
        // receiveResult and not before.
        answerCrop(avatar, 40, 40);

        waitFor("icon uploaded", () -> stored(sp -> sp.icon) != null && !stored(sp -> sp.icon).equals(oldIcon));
        String icon = stored(sp -> sp.icon);
        // The upload key is the last path segment of the icon URL, for example "abc.png" from
        // ".../abc.png".
        String name = icon.substring(icon.lastIndexOf('/') + 1);
        synchronized (Backend.LOCK) {
            // Bytes 1 to 3 of a PNG file's signature spell "PNG", which shows that the uploaded
            // data is the cropped PNG.
            assertEquals("PNG", new String(Backend.store().uploads.get(name).data, 1, 3));
        }
        // The icon screen stays open after a successful upload; only the overview changes.
        assertFalse(avatar.isFinishing());
        // the overview reloads on the EmptyEvent: its header now loads the new icon
        View header = manage.findViewById(R.id.board_avatar);
        // The check looks for the upload's name in the text form of the header's controller.
        waitFor("overview shows the new icon", () -> String.valueOf(((SimpleDraweeView) header).getController()).contains(name));
    }

    /** SPACE-8, SPACE-6 (SignalEvent): renaming saves the name and closes; the overview and home's drawer show it. */
    @Test
    public void renameSpace() {
        ManageSpaceActivity manage = manage();
        // The drawer must show the old name first, so that the later wait proves the rename
        // reached it.
        assertTrue(texts(home.findViewById(R.id.drawer_list)).contains("Chess club"));
        MySpaceNameActivity name = (MySpaceNameActivity) open(manage, R.string.space_name);
        ((EditText) name.findViewById(R.id.input_text)).setText("Chess masters");
        commit(name);
        waitFor("closed", name::isFinishing);
        assertEquals("Chess masters", stored(sp -> sp.name));
        // Both waits are needed because the overview and the drawer refresh independently of the
        // saved value asserted above.
        waitFor("overview shows the name", () -> "Chess masters".equals(rowValue(manage, str(R.string.space_name))));
        waitFor("drawer shows the name", () -> texts(home.findViewById(R.id.drawer_list)).contains("Chess masters"));
    }

    /** SPACE-8: an empty name is refused by the server; its error shows under the input and the screen stays. */
    @Test
    public void renameToEmptyShowsError() {
        ManageSpaceActivity manage = manage();
        MySpaceNameActivity name = (MySpaceNameActivity) open(manage, R.string.space_name);
        ((EditText) name.findViewById(R.id.input_text)).setText("");
        commit(name);
        TextView error = (TextView) name.findViewById(R.id.input_name_info);
        // The error arrives after the request, so the test waits for any non-empty text rather
        // than a fixed message.
        waitFor("inline error", () -> error.getText().length() > 0);
        assertFalse(name.isFinishing());
        // The stored name is unchanged, which proves the refused request saved nothing.
        assertEquals("Chess club", stored(sp -> sp.name));
    }

    /** SPACE-9: the description editor saves the new text and the overview shows it. */
    @Test
    public void editDescription() {
        ManageSpaceActivity manage = manage();
        MySpaceDescActivity desc = (MySpaceDescActivity) open(manage, R.string.space_desc);
        EditText input = (EditText) desc.findViewById(R.id.input_text);
        // The editor is prefilled with the current description from createSpace.
        assertEquals("Openings", input.getText().toString());
        input.setText("Openings and endgames");
        // The 21-character text leaves the counter at 59; a different limit or a different way of
        // counting would change this number.
        assertEquals("59", ((TextView) desc.findViewById(R.id.input_text_limit)).getText().toString());
        commit(desc);
        waitFor("closed", desc::isFinishing);
        assertEquals("Openings and endgames", stored(sp -> sp.description));
        waitFor("overview shows it", () -> "Openings and endgames".equals(rowValue(manage, str(R.string.space_desc))));
    }

    /** SPACE-10: the banner list shows the cards 10 a page, loads the next page at the end, and refreshes from page 1. */
    @Test
    public void listBanners() {
        String[] titles = new String[12];
        // Twelve banners are one more than a page of 10, so the list must load a second page that
        // holds 2.
        for (int i = 0; i < 12; i++) titles[i] = "Banner " + (i + 1);
        ManageSpaceActivity manage = manage(titles);
        MySpaceBannerActivity banners = (MySpaceBannerActivity) open(manage, R.string.space_banner);
        RecyclerView cards = list(banners, R.id.banner_list);
        waitFor("first page", () -> cards.getAdapter().getItemCount() == 10 && !refreshing(banners, R.id.banner_sr));
        // The first page must already include Banner 12, the last one created.
        assertTrue(texts(cards).contains("Banner 12"));
        // A scroll far past the content reaches the end of the list, which triggers the next page;
        // idleFor gives the scroll and the request time to run.
        cards.scrollBy(0, 100000);
        idleFor(600);
        waitFor("second page", () -> cards.getAdapter().getItemCount() == 12);

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) banners.findViewById(R.id.banner_sr);
        StartJobsTest.pullToRefresh(refresh);
        // The refresh drops the second page: the count returns from 12 to 10.
        waitFor("first page again", () -> cards.getAdapter().getItemCount() == 10 && !refresh.isRefreshing());
    }

    /** SPACE-10: a scroll while the refresh is still loading leaves the list intact. */
    @Test
    public void scrollWhileBannersRefresh() {
        String[] titles = new String[10];
        for (int i = 0; i < 10; i++) titles[i] = "Banner " + (i + 1);
        MySpaceBannerActivity banners = (MySpaceBannerActivity) open(manage(titles), R.string.space_banner);
        RecyclerView cards = list(banners, R.id.banner_list);
        waitFor("first page", () -> cards.getAdapter().getItemCount() == 10 && !refreshing(banners, R.id.banner_sr));
        // The scroll is issued right after the refresh request, while it is still loading, with no
        // idle in between.
        StartJobsTest.pullToRefresh((SwipeRefreshLayout) banners.findViewById(R.id.banner_sr));
        cards.scrollBy(0, 500);
        // The list still shows Banner 10 and the spinner has stopped, so the overlap neither
        // emptied nor broke the list.
        waitFor("first page again", () -> texts(cards).contains("Banner 10") && !refreshing(banners, R.id.banner_sr));
    }

    /** SPACE-11: "+" adds a banner with a picked, cropped image; a long-press edits it in place. */
    @Test
    public void addAndEditBanner() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ManageSpaceActivity manage = manage();
        MySpaceBannerActivity banners = (MySpaceBannerActivity) open(manage, R.string.space_banner);
        // There are no banners, so only the end of the refresh is awaited before "+" is pressed.
        waitFor("empty list", () -> !refreshing(banners, R.id.banner_sr));
        ((SoleToolbar) banners.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        MySpaceAddBannerActivity add = (MySpaceAddBannerActivity) startNext(banners);
        add.findViewById(R.id.banner_upload).performClick();
        ShadowActivity shadow = Shadows.shadowOf(add);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // The add screen picks images through PickPhotoActivity, which returns paths under
        // "intent_img_list_select" instead of a data URI.
        assertEquals(PickPhotoActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<>();
        paths.add(png(new File(add.getCacheDir(), "picked.png"), 64, 36).getPath());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("intent_img_list_select", paths));
        // A 64×36 image is picked and also written as the cropped result.
        answerCrop(add, 64, 36);
        ((EditText) add.findViewById(R.id.banner_image_item_title)).setText("Spring cup");
        ((EditText) add.findViewById(R.id.banner_image_item_subtitle)).setText("Sign up now");
        ((EditText) add.findViewById(R.id.banner_upload_url)).setText("https://example.org/cup");
        ((Switch) add.findViewById(R.id.open_ad_switch)).setChecked(true);
        commit(add);
        // The save does an upload and then a create request, so time is allowed before the wait
        // for the screen to close.
        idleFor(500);
        waitFor("added", add::isFinishing);
        Store.Banner saved = storeBanners().get(0);
        // The fields are joined into one string so that a failure shows every stored value at
        // once; "home" is the banner type the add screen sets.
        assertEquals("Spring cup|Sign up now|https://example.org/cup|true|home",
                saved.title + "|" + saved.subtitle + "|" + saved.jumpUrl + "|" + saved.ad + "|" + saved.bannerType);
        synchronized (Backend.LOCK) {
            byte[] jpeg = Backend.store().uploads.get(saved.image.substring(saved.image.lastIndexOf('/') + 1)).data;
            // The first two bytes of the stored upload must be the JPEG start marker 0xFF 0xD8,
            // although the crop wrote a PNG.
            assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        }
        RecyclerView cards = list(banners, R.id.banner_list);
        waitFor("card", () -> texts(cards).contains("Spring cup"));

        // Editing reuses MySpaceAddBannerActivity, opened from the card's long-press menu and
        // prefilled with the saved values.
        cardMenu(banners, cards, R.string.edit);
        MySpaceAddBannerActivity edit = (MySpaceAddBannerActivity) startNext(banners);
        EditText title = (EditText) edit.findViewById(R.id.banner_image_item_title);
        assertEquals("Spring cup", title.getText().toString());
        title.setText("Summer cup");
        commit(edit);
        idleFor(500);
        waitFor("edited", edit::isFinishing);
        assertEquals("Summer cup", storeBanners().get(0).title);
        // The edit keeps the same image and the list still has one card, so the edit changed the
        // banner in place rather than adding a new one.
        assertEquals(saved.image, storeBanners().get(0).image);
        waitFor("card updated", () -> texts(cards).contains("Summer cup") && cards.getAdapter().getItemCount() == 1);
    }

    /** SPACE-11: a link that is not http or https is refused with a toast and nothing is sent. */
    @Test
    public void bannerUrlMustBeHttp() {
        ManageSpaceActivity manage = manage("Spring cup");
        MySpaceBannerActivity banners = (MySpaceBannerActivity) open(manage, R.string.space_banner);
        RecyclerView cards = list(banners, R.id.banner_list);
        waitFor("card", () -> texts(cards).contains("Spring cup"));
        cardMenu(banners, cards, R.string.edit);
        MySpaceAddBannerActivity edit = (MySpaceAddBannerActivity) startNext(banners);
        ((EditText) edit.findViewById(R.id.banner_upload_url)).setText("ftp://example.org/cup");
        commit(edit);
        // The refusal happens on the device, so settling the main looper is enough before reading
        // the toast.
        settle();
        assertEquals(edit.getString(R.string.banner_url_invalid), lastToast());
        assertFalse(edit.isFinishing());
        // The stored link is still the one manage() built, which proves no update was sent.
        assertEquals("https://example.org/Spring-cup", storeBanners().get(0).jumpUrl);
    }

    /** SPACE-12: long-press → delete → confirm removes the banner; back reloads the overview's count. */
    @Test
    public void deleteBanner() {
        ManageSpaceActivity manage = manage("Spring cup");
        assertEquals("1", rowValue(manage, str(R.string.space_banner)));
        MySpaceBannerActivity banners = (MySpaceBannerActivity) open(manage, R.string.space_banner);
        RecyclerView cards = list(banners, R.id.banner_list);
        waitFor("card", () -> texts(cards).contains("Spring cup"));
        cardMenu(banners, cards, R.string.delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deletion waits for the positive button of the confirm dialog; the negative button is not
        // tested.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("card removed", () -> cards.getAdapter().getItemCount() == 0);
        assertTrue(storeBanners().isEmpty());
        // Once the last card is gone, the empty-list notice is shown.
        assertEquals(View.VISIBLE, banners.findViewById(R.id.banner_null_info).getVisibility());

        // Going back makes the overview reload, so its count drops from 1 to 0.
        banners.onBackPressed();
        waitFor("overview count", () -> "0".equals(rowValue(manage, str(R.string.space_banner))));
    }

    // ---- helpers ----

    /**
     * Robolectric's legacy ImageDecoder shadow lacks API 35's file-descriptor source, which
     * ImageView.setImageURI uses for file and content URIs; this one reads the descriptor as a stream.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FdImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source source) {
            // The descriptor is wrapped in a stream and decoded through the shadow's stream path
            // with a 16 KB read buffer.
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[16384], source);
        }
    }

    /** Answers the uCrop screen the activity started: writes the cropped image where uCrop would. */
    private static void answerCrop(Activity activity, int width, int height) throws IOException {
        // Must follow the result that makes the activity start the crop, because it takes the next
        // started-for-result intent.
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The image goes to the output URI the activity chose, so the activity finds it where it
        // asked for it.
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The output URI is treated as a file path.
        png(new File(output.getPath()), width, height);
        // The same URI is returned in the result extra, as UCrop reports its output.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        // Idling lets the activity act on the result, for example starting an upload, before the
        // caller's next step.
        idle();
    }

    private static File png(File file, int width, int height) throws IOException {
        // The parent directories are created because ImageIO.write does not create directories.
        file.getParentFile().mkdirs();
        // A zero-filled RGB image is written, which is black and of the given size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Long-presses the first banner card and takes the item of its menu. */
    private static void cardMenu(Activity banners, RecyclerView cards, int item) {
        // Takes the first attached card, so with several banners only the top visible one is used.
        cards.getChildAt(0).performLongClick();
        idle();
        // The long-press menu is a dialog; its item is found by the text from the given string
        // resource.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), banners.getString(item));
    }

    private static void commit(Activity activity) {
        ((SoleToolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_commit, 0);
        idle();
    }

    private static boolean refreshing(Activity activity, int id) {
        return ((SwipeRefreshLayout) activity.findViewById(id)).isRefreshing();
    }

    private static RecyclerView list(Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    /** Taps the overview row with this title; returns the screen it opens. */
    private static Activity open(ManageSpaceActivity manage, int title) {
        // click returns the manage activity, and startNext then takes the screen that tap started.
        return startNext(click(manage, list(manage, R.id.manage_space_list), str(title)));
    }

    /** The right-hand value of the overview row with this title (null when not shown). */
    private static String rowValue(ManageSpaceActivity manage, String title) {
        RecyclerView rows = list(manage, R.id.manage_space_list);
        // Only attached rows are searched, so a row scrolled off screen counts as not shown.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView t = (TextView) row.findViewById(R.id.user_list_title);
            if (t != null && title.equals(t.getText().toString())) {
                // Assumes that a row with the title view also has the right-hand info view.
                return ((TextView) row.findViewById(R.id.user_list_right_info)).getText().toString();
            }
        }
        return null;
    }

    /** Taps the list row that shows the text; returns the activity for chaining. */
    private static Activity click(Activity activity, RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            // A row matches when any visible text anywhere inside it equals the text exactly.
            if (texts.contains(text)) {
                row.performClick();
                idle();
                return activity;
            }
        }
        // The failure lists every visible text of the list to show what was there instead.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Taps the view under root that shows the text. */
    private static void clickText(View root, String text) {
        // Only an exact match on a TextView is clicked, so text held by a non-TextView view is
        // never tapped.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
            idle();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                List<String> in = new ArrayList<>();
                collect(child, in);
                // Descends into the first child whose visible subtree holds the text; a match
                // deeper in a later sibling is not reached.
                if (in.contains(text)) {
                    clickText(child, text);
                    return;
                }
            }
        }
        // Also reached when the descent finds a ViewGroup holding the text whose children lack an
        // exact TextView match.
        throw new AssertionError("no view " + text);
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is GONE or INVISIBLE is skipped along with its whole subtree, so hidden
        // texts never match.
        if (v.getVisibility() != View.VISIBLE) return;
        // String.valueOf turns a null text into "null" instead of throwing.
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
