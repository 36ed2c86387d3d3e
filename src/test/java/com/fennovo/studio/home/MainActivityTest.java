/*
 * Drives the home activities through Robolectric against the synced site data. It checks the
 * grid's tiles, spans and tap targets, and that add-sites choices show on the grid and are stored.
 * It also checks the add button's address dialog with its clipboard prefill, checks and rotation,
 * plus the one-time guide mask, the feedback mail intent and the About screen. Every activity is
 * built through start or home so tearDown can destroy it; HomeTestBase then waits for pending sync
 * requests.
 */
package com.fennovo.studio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.fennovo.studio.About;
import com.fennovo.studio.AddSitesActivity;
import com.fennovo.studio.FeedbackActivity;
import com.fennovo.studio.MainActivity;
import com.fennovo.studio.TestKit;
import com.fennovo.studio.WebViewActivity;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.database.WebsiteDbManager;
import com.fennovo.studio.website.WebsiteSync;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HomeTestBase {
    /**
     * Filled by start and home, so every activity these tests build is destroyed in tearDown.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            controller.destroy();
        }
    }

    private <T extends android.app.Activity> T start(Class<T> type) {
        // setup runs the activity through create, start, resume and visible before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        started.add(controller);
        return controller.get();
    }

    /** Starts the grid home as the launcher does, through its own MAIN/LAUNCHER entry. */
    private MainActivity home() {
        // setPackage limits the lookup to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The matching entry's class is then set explicitly on the same intent, so
            // MainActivity starts with the MAIN action and LAUNCHER category a launcher would
            // send.
            if (entry.activityInfo.name.equals(MainActivity.class.getName())) {
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                        launcher.setClassName(app, entry.activityInfo.name)).setup();
                started.add(controller);
                return controller.get();
            }
        }
        // Fails when the manifest has no launcher entry for MainActivity.
        throw new AssertionError("no launcher entry starts MainActivity");
    }

    private void sync() throws Exception {
        // Order matters: start the requests, wait for HTTP to finish, then drain the main looper
        // so results posted there reach the UI.
        WebsiteSync.getInstance().checkForUpdate();
        awaitIdle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView grid(MainActivity activity) {
        return TestKit.laidOut(activity, R.id.main_recyclerview);
    }

    private CheckBox box(AddSitesActivity activity, int position) {
        return (CheckBox) TestKit.row(activity, R.id.add_sites_list, position).findViewById(R.id.item_addsite_check);
    }

    private List<String> tiles(MainActivity activity) {
        RecyclerView grid = grid(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View tile = grid.findViewHolderForAdapterPosition(i).itemView;
            TextView name = (TextView) tile.findViewById(R.id.item_main_name);
            // A tile whose name view is not visible is recorded as "+", giving lists such as
            // "[Facebook, shark, Vimeo, YouTube, +]".
            titles.add(name.getVisibility() == View.VISIBLE ? name.getText().toString() : "+");
        }
        return titles;
    }

    private void tap(MainActivity activity, int position) {
        TestKit.row(activity, R.id.main_recyclerview, position).performClick();
    }

    @Test
    public void gridShowsSyncedSitesAndOpensThem() throws Exception {
        MainActivity activity = home();
        // Before any sync the grid holds two tiles, and tapping the second starts nothing.
        assertEquals("[addsites, placeholder0]", tiles(activity).toString());
        tap(activity, 1);
        assertNull(next());

        // The vendor's own tile, stored as the sites API sends it, opens in an outside app.
        WebsiteBean shark = new Gson().fromJson("{\"name\": \"shark\", \"title\": \"shark\", \"url\": \"https://www.vendor.example/\","
                + " \"isDefault\": 1, \"iconName\": \"ic_more_blue\", \"titleColor\": \"#FFFFFF\", \"bgColor\": \"#212121\"}", WebsiteBean.class);
        // The id is the hashCode of the name.
        shark.setId((long) "shark".hashCode());
        WebsiteDbManager.getInstance(app).saveAll(Collections.singletonList(shark));
        sync();
        assertEquals("[Facebook, shark, Vimeo, YouTube, +]", tiles(activity).toString());
        GridLayoutManager layout = (GridLayoutManager) grid(activity).getLayoutManager();
        // Span lookups: position 0 takes two columns and position 1 takes one.
        assertEquals(2, layout.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(1));

        // Position 3 is YouTube, which opens in WebViewActivity with the mobile URL and the name
        // "youtube".
        tap(activity, 3);
        Intent opened = next();
        assertEquals(new ComponentName(app, WebViewActivity.class), opened.getComponent());
        WebsiteBean youtube = opened.getParcelableExtra("key_website_bean");
        assertEquals("https://m.youtube.com/", youtube.getUrl());
        assertEquals("youtube", youtube.getName());
        // Position 1 is the saved shark tile, which starts an ACTION_VIEW intent for its URL
        // instead of WebViewActivity.
        tap(activity, 1);
        Intent outside = next();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://www.vendor.example/"), outside.getData());
        // Position 4, the "+" tile, opens AddSitesActivity.
        tap(activity, 4);
        assertEquals(AddSitesActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void addSitesChangesShowOnGrid() throws Exception {
        // Syncing before home is built means the grid starts from the synced sites.
        sync();
        MainActivity home = home();
        AddSitesActivity addSites = start(AddSitesActivity.class);
        RecyclerView list = TestKit.laidOut(addSites, R.id.add_sites_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // A trailing "+" marks a row whose box is checked.
            rows.add(((TextView) row.findViewById(R.id.item_addsite_title)).getText() + (box(addSites, i).isChecked() ? "+" : ""));
        }
        assertEquals("[Facebook+, Vimeo+, YouTube+, Dailymotion, SoundCloud]", rows.toString());

        // box looks the row up again on every call, so each click hits whatever row holds that
        // position after the earlier clicks.
        box(addSites, 3).performClick();
        box(addSites, 1).performClick();
        box(addSites, 2).performClick();
        assertTrue(box(addSites, 2).isChecked());
        // Drains the main looper so the open home grid receives the selection changes.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Facebook, YouTube, Dailymotion, +, placeholder0]", tiles(home).toString());
        // stored: a new screen shows the same
        assertEquals(3, WebsiteDbManager.getInstance(app).querySelected().size());
    }

    @Test
    public void addButtonOpensAddressDialog() throws Exception {
        MainActivity activity = home();
        View fab = activity.findViewById(R.id.main_fb);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // The clip has leading and trailing spaces, and the dialog field must show it trimmed.
        clipboard.setPrimaryClip(ClipData.newPlainText("", " https://vimeo.com/77 "));
        fab.performClick();
        // Advances the main looper 600 ms so the button's rotation reaches -135 degrees.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(-135f, fab.getRotation(), 0.01f);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = (EditText) dialog.findViewById(R.id.dialog_content);
        assertEquals("https://vimeo.com/77", input.getText().toString());
        dialog.findViewById(R.id.dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(dialog.isShowing());
        // Confirming closes the dialog and rotates the button back to 0.
        assertEquals(0f, fab.getRotation(), 0.01f);
        assertEquals("https://vimeo.com/77", openedUrl(next()));

        clipboard.setPrimaryClip(ClipData.newPlainText("", "just words"));
        // With non-URL clip text the field starts empty; typed and toasts are matched by index, so
        // "" gives "url is empty" and "not a url" gives "url is invalid".
        String[] typed = {"", "not a url"};
        String[] toasts = {"url is empty", "url is invalid"};
        for (int i = 0; i < typed.length; i++) {
            fab.performClick();
            dialog = ShadowDialog.getLatestDialog();
            input = (EditText) dialog.findViewById(R.id.dialog_content);
            assertEquals("", input.getText().toString());
            input.setText(typed[i]);
            dialog.findViewById(R.id.dialog_ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertNull(next());
        }
        // Cancelling also rotates the button back to 0 and starts nothing.
        fab.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0f, fab.getRotation(), 0.01f);
        assertNull(next());
    }

    @Test
    public void guideMaskShowsOnce() {
        // The first home shows the guide mask and hides the add button; one tap on the mask swaps
        // them.
        MainActivity first = home();
        View mask = first.findViewById(R.id.main_mask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.main_fb).getVisibility());
        mask.performClick();
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.main_fb).getVisibility());

        // A second home in the same test no longer shows the mask, so the dismissal must persist
        // beyond the first activity.
        MainActivity second = home();
        assertEquals(View.GONE, second.findViewById(R.id.main_mask).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.main_fb).getVisibility());
    }

    @Test
    public void feedbackHandsTextToMailApp() {
        FeedbackActivity feedback = start(FeedbackActivity.class);
        feedback.findViewById(R.id.feedback_send).performClick();
        // Sending with empty text only shows a toast and starts no activity.
        assertEquals(app.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertNull(next());

        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("Downloads stop at 99%");
        feedback.findViewById(R.id.feedback_send).performClick();
        Intent mail = next();
        // The text goes out through ACTION_SENDTO with a bare mailto: URI, leaving the choice of
        // mail app to the system.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("Downloads stop at 99%", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        About about = start(About.class);
        assertEquals(app.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        // The version line must read exactly "Version 1.0".
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }
}
