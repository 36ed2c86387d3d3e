/*
 * Runs downloads from the format dialog through to the saved file, the downloading and downloaded
 * tabs, notifications and the network receiver. Each tapFormat opens a DownloadDialogs dialog with
 * a DownloadStarter and taps a format, which adds a record; files are then fetched only after
 * TestHost.startDownloadService. Downloads run on other threads, so checks go through waitFor,
 * which keeps the main looper running. Served files come from one StandInServer shared by the
 * whole class, and stalledUrl gives a peer that never answers so that a download stays running.
 * tearDown pauses all downloads and unbinds the service so that none carries over into the next
 * test.
 */
package com.fennovo.studio.download;

import static com.fennovo.studio.TestKit.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.fennovo.studio.DownloadListActivity;
import com.fennovo.studio.NetworkReceiver;
import com.fennovo.studio.SplashActivity;
import com.fennovo.studio.TestHost;
import com.fennovo.studio.TestKit;
import com.fennovo.studio.WebViewActivity;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.bean.FileInfo;
import com.fennovo.studio.bean.VideoInfo;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.database.DatabaseHelper;
import com.fennovo.studio.media.MediaSupport;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.DownloadConstants.DownloadState;
import com.fennovo.studio.view.DownloadDialogs;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import standin.StandInServer;

/** Downloads from the format dialog to the file, the two download lists and the network receiver. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Static so it is started once, by the first test, and reused by the rest; files written by
     * served stay in its directory between tests.
     */
    private static StandInServer server;
    private Application app;
    /**
     * The socket from the most recent stalledUrl call, which tearDown closes.
     */
    private ServerSocket stalled;

    @Before
    public void setUp() throws Exception {
        TestHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
        if (server == null) {
            File data = Files.createTempDirectory("downloads").toFile();
            // served writes into this files folder, and the tests fetch its contents under the
            // /files/ path.
            new File(data, "files").mkdirs();
            server = StandInServer.start(data);
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        // Registers block counts for external storage so the free-space check lets downloads
        // proceed; the out-of-space case resets these stats.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        // Callbacks one by one: a batch left in the looper at a test's end would stall the next test.
        FileDownloader.disableAvoidDropFrame();
    }

    @After
    public void tearDown() throws Exception {
        // Pauses first so no transfer keeps running after the service is unbound.
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
        // Drains the callbacks that pausing posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        if (stalled != null) stalled.close();
    }

    @Test
    public void tappedFormatIsDownloadedAndMovesToTheDownloadedTab() throws Exception {
        // Random bytes seeded by the size, kept so the saved file can be compared byte for byte.
        byte[] bytes = served("clip.mp4", 300_000);
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        // The record's name joins the title and the format with an underscore, so the title
        // Harbour at dusk with format mp4 gives the row Harbour at dusk_mp4, saved as Harbour at
        // dusk_mp4.mp4.
        tapFormat(list, "Harbour at dusk", "/files/clip.mp4");
        waitFor("added", () -> app.getString(R.string.add_download_tips).equals(ShadowToast.getTextOfLatestToast()));
        showTab(list, R.id.tv_tab_downloading);
        TestKit.row(list, "Harbour at dusk_mp4");
        // Nothing is fetched until the service is started, so the row is checked while the task is
        // still waiting.
        TestHost.startDownloadService();

        File saved = new File(CommonUtils.getDownloadPath(app), "Harbour at dusk_mp4.mp4");
        // Looks the record up by the saved path and waits until its status reaches 0.
        waitFor("completed", () -> {
            DownloadInfo record = TaskManager.getInstance().findByPath(saved.getPath());
            return record != null && record.getStatus() == 0;
        });
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        // The completion notice, under notification id 103, carries the count of finished
        // downloads in its title.
        waitFor("notified", () -> notificationTitle(103) != null);
        assertEquals(app.getString(R.string.notiy_completed, 1), notificationTitle(103));
        // The finished row leaves the downloading list for the downloaded one.
        waitFor("row moved", () -> count(list) == 0);
        list.findViewById(R.id.tv_tab_downloaded).performClick();
        TestKit.row(list, "Harbour at dusk_mp4"); // fails when the row is not there
    }

    @Test
    public void youtubeM4aIsConvertedToMp3OnceDownloaded() throws Exception {
        // Writes song.m4a into the server's files folder through MediaSupport.m4a.
        MediaSupport.m4a(new File(server.dataDir(), "files/song.m4a"));
        DownloadListActivity list = TestKit.openDownloaded();
        VideoInfo video = video("Song");
        video.setCheckType("youtube");
        FileInfo audio = format("M4A", "M4A 128k", server.httpUrl("/files/song.m4a"));
        // A youtube video offered only an M4A audio format; its video list is empty.
        new DownloadDialogs(list).showDownloadDialog(video, new ArrayList<FileInfo>(),
                new ArrayList<>(Arrays.asList(audio)), new DownloadStarter(list));
        ListView audios = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_download_music_lsv);
        MediaSupport.ConversionWatcher watcher = new MediaSupport.ConversionWatcher();
        // Tapping the only audio row adds the download; the service is started right after.
        shadowOf(audios).performItemClick(0);
        TestHost.startDownloadService();

        // Once downloaded, the M4A's conversion runs to its end.
        File m4a = new File(CommonUtils.getDownloadPath(app), "Song_M4A.m4a");
        waitFor("converted", () -> {
            DownloadInfo task = TaskManager.getInstance().findByPath(m4a.getPath());
            return task != null && task.getStatus() == DownloadState.DOWNLOADED.value;
        });
        // await gives the conversion's result, whose type is expected to be 0.
        assertEquals(0, watcher.await().getType());
    }

    @Test
    public void rowBoxPausesAndResumesAndWifiReturnResumesAfterLoss() throws Exception {
        byte[] bytes = served("later.mp4", 200_000);
        // A stored record with downloading status whose file has not yet been fetched; it shows up
        // as a second row in the downloading list.
        DownloadInfo waiting = stored("later", DownloadState.DOWNLOAD.value);
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        tapFormat(list, "Stalled", stalledUrl());
        waitFor("added", () -> TaskManager.getInstance().findAll().size() == 2);
        TestHost.startDownloadService();
        showTab(list, R.id.tv_tab_downloading);
        // The row index comes from the order of findActive, taking the record that is not waiting,
        // so the stalled download's row is found whichever way the two are sorted.
        int stalledRow = TaskManager.getInstance().findActive().get(0).getId().equals(waiting.getId()) ? 1 : 0;
        DownloadInfo task = TaskManager.getInstance().findActive().get(stalledRow);
        // Any of the three statuses means the library has taken up the task.
        waitFor("running", () -> status(task) == FileDownloadStatus.started || status(task) == FileDownloadStatus.connected
                || status(task) == FileDownloadStatus.pending);

        // The box's first tap starts (a running task stays as it is), the second pauses.
        View box = row(list, stalledRow).findViewById(R.id.cb_check);
        box.performClick();
        // A person's next tap comes after the start is checked.
        startChecked();
        box.performClick();
        waitFor("paused", () -> status(task) == FileDownloadStatus.paused);
        // The row's info text begins with the paused label once the pause reaches the list.
        waitFor("row paused", () -> info(list, stalledRow).startsWith(app.getString(R.string.tasks_manager_demo_status_paused)));
        // Fetches the row again rather than reusing box, because the list rebinds its rows as the
        // status changes.
        row(list, stalledRow).findViewById(R.id.cb_check).performClick();
        startChecked();
        waitFor("resumed", () -> status(task) != FileDownloadStatus.paused);

        // Losing the network pauses all; Wi-Fi back resumes every stored task 20 s later.
        NetworkReceiver receiver = new NetworkReceiver();
        TestHost.noNetwork();
        // The broadcast carries a Wi-Fi network info marked disconnected, matching the TestHost
        // state set just before.
        receiver.onReceive(app, connectivity(false));
        waitFor("paused by loss", () -> status(task) == FileDownloadStatus.paused);
        stalled.close(); // the paused connections end, freeing their download threads
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        receiver.onReceive(app, connectivity(true));
        // After 19 of the 20 seconds the waiting file must not exist yet, which shows the resume
        // has not run early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(new File(waiting.getLocalPath()).exists());
        // The last second reaches 20 seconds, at which point the delayed resume runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("resumed by wifi", () -> TaskManager.getInstance().findById(waiting.getId()).getStatus() == 0);
        assertArrayEquals(bytes, Files.readAllBytes(new File(waiting.getLocalPath()).toPath()));
        // The stalled task was resumed too, not left paused.
        assertNotEquals(FileDownloadStatus.paused, status(task));
    }

    /** Waits for TaskManager's own threads, on which a tapped start is checked and carried out. */
    private static void startChecked() throws InterruptedException {
        // Threads whose class is nested inside TaskManager have names starting with TaskManager$;
        // each is joined for up to 5 seconds.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(TaskManager.class.getName() + "$")) t.join(5000);
        }
    }

    @Test
    public void splashResumesStoredTasks() throws Exception {
        byte[] bytes = served("stored.mp4", 50_000);
        // A record left with downloading status, as it would be after the app was closed.
        DownloadInfo waiting = stored("stored", DownloadState.DOWNLOAD.value);
        // Only opening the splash screen starts the stored task; no list is opened.
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestHost.startDownloadService();
        waitFor("resumed at start", () -> TaskManager.getInstance().findById(waiting.getId()).getStatus() == 0);
        assertArrayEquals(bytes, Files.readAllBytes(new File(waiting.getLocalPath()).toPath()));
    }

    @Test
    public void failuresShowInTheDownloadingList() throws Exception {
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        // missing.mp4 is never written to the server, so this download fails.
        tapFormat(list, "Gone", "/files/missing.mp4");
        waitFor("added", () -> TaskManager.getInstance().findAll().size() == 1);
        showTab(list, R.id.tv_tab_downloading);
        row(list, 0);
        TestHost.startDownloadService();

        DownloadInfo task = TaskManager.getInstance().findAll().get(0);
        // Waits until getErrorCount on the record reads 403.
        waitFor("failed", () -> task.getErrorCount() == 403);
        waitFor("row failed", () -> info(list, 0).equals(app.getString(R.string.tasks_manager_demo_status_error)));
        // The failure notice, under id 104, carries the count of failed downloads in its title.
        assertEquals(app.getString(R.string.notiy_failed, 1), notificationTitle(104));

        // On a failed row, the iv_delete view serves as the refresh button.
        View refresh = row(list, 0).findViewById(R.id.iv_delete);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.url_invalid), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the question opens WebViewActivity with the failed task passed in the
        // key_task_model_failed extra.
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(task.getId(), ((DownloadInfo) page.getSerializableExtra("key_task_model_failed")).getId());

        // No room on the storage: the out-of-space alert.
        FileDownloader.getImpl().unBindService();
        // With the stats set in setUp cleared, the storage no longer reports the room those stats
        // gave, so the next download triggers the out-of-space alert.
        ShadowStatFs.reset();
        served("big.mp4", 5000);
        tapFormat(list, "Big", "/files/big.mp4");
        waitFor("added", () -> TaskManager.getInstance().findAll().size() == 2);
        showTab(list, R.id.tv_tab_downloading);
        TestHost.startDownloadService();
        waitFor("out of space", () -> dialogSays(R.string.error_out_disk_space));
    }

    @Test
    public void networkAndPermissionDecideWhetherItDownloads() throws Exception {
        served("mobile.mp4", 1000);
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();

        // Wi-Fi only on mobile data: the notice, and nothing is downloaded.
        TestHost.network(ConnectivityManager.TYPE_MOBILE);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_wifi_download_only_key), true).commit();
        tapFormat(list, "Mobile", "/files/mobile.mp4");
        waitFor("notice", () -> dialogSays(R.string.network_wifi_only_grps));
        TestHost.startDownloadService();
        // The refused task is still stored, but with an error status and no file.
        DownloadInfo task = TaskManager.getInstance().findAll().get(0);
        waitFor("refused", () -> status(task) == FileDownloadStatus.error);
        assertFalse(new File(task.getLocalPath()).exists());

        // Mobile data allowed by the setting but not yet by the user: asked first; OK adds it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_wifi_download_only_key), false).commit();
        tapFormat(list, "Asked", "/files/mobile.mp4");
        waitFor("asked", () -> dialogSays(R.string.network_not_wifi));
        // Confirming the mobile-data question adds the download and shows the add toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.add_download_tips), ShadowToast.getTextOfLatestToast());

        // Without the storage permission: the dialog whose "open" goes to the app's settings page.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapFormat(list, "Denied", "/files/mobile.mp4");
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.please_open_the_storage_permissions), shadowOf(denied).getTitle().toString());
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens the app's own details page in the system settings.
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.fennovo.fac", settings.getDataString());
        // Two records: the refused one and the confirmed one; the tap made without permission
        // added none.
        assertEquals(2, TaskManager.getInstance().findAll().size());
        // The refusal on Wi-Fi only waits for Wi-Fi: it counts as no failed download.
        assertNull(notificationTitle(104));
    }

    @Test
    public void downloadedRowMenuDeletesWithOrWithoutItsFile() throws Exception {
        // Both records have a file on disk and completed status, so they appear in the downloaded
        // tab.
        DownloadInfo first = finished("first");
        DownloadInfo second = finished("second");
        DownloadListActivity list = TestKit.openDownloaded();

        deleteFromMenu(list, first, true);
        assertNull(TaskManager.getInstance().findById(first.getId()));
        assertFalse(new File(first.getLocalPath()).exists());
        assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());

        // The other row's menu opens its page and shares its file.
        menu(row(list, 0), R.id.action_goto_website);
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page menu item reopens the page the file came from, passed as a WebsiteBean.
        assertEquals(second.getUrl(), ((WebsiteBean) page.getParcelableExtra("key_website_bean")).getUrl());
        menu(row(list, 0), R.id.action_share_video);
        // The share menu starts a chooser, and the actual send intent travels inside it under
        // EXTRA_INTENT.
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A file URI may not leave the app: the receiver gets the file through the FileProvider.
        assertEquals(FileProvider.getUriForFile(app, "com.fennovo.fac.fileProvider", new File(second.getLocalPath())),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        deleteFromMenu(list, second, false);
        assertNull(TaskManager.getInstance().findById(second.getId()));
        // Deleting without the file removes the record but leaves the file on disk.
        assertTrue(new File(second.getLocalPath()).exists());
        // With both records gone, the downloaded list is empty.
        assertEquals(0, count(list));
    }

    @Test
    public void longPressSelectsAndTheDeleteButtonDeletesTheSelectedRows() throws Exception {
        finished("one");
        finished("two");
        finished("three");
        DownloadListActivity list = TestKit.openDownloaded();
        // The rows are expected in findCompleted order, so row 0 is first and the third record is
        // the one left unselected.
        DownloadInfo first = TaskManager.getInstance().findCompleted().get(0);
        DownloadInfo kept = TaskManager.getInstance().findCompleted().get(2);

        // A long press enters selection with this row selected, which shows the delete button with
        // a count of 1.
        row(list, 0).performLongClick();
        TextView delete = list.findViewById(R.id.btn_del);
        waitFor("selection", () -> delete.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.delete_count, 1), delete.getText().toString());
        // Once selection is on, a plain tap on a row adds it to the selection.
        row(list, 1).performClick();
        waitFor("two selected", () -> app.getString(R.string.delete_count, 2).equals(delete.getText().toString()));

        delete.performClick();
        // true ticks the dialog's box so the selected rows' files are deleted too.
        confirm(list, true);
        waitFor("deleted", () -> TaskManager.getInstance().findAll().size() == 1);
        assertEquals(kept.getId(), TaskManager.getInstance().findAll().get(0).getId());
        assertEquals(1, count(list));
        assertFalse(new File(first.getLocalPath()).exists());
        // Once the selected rows are deleted, the selection bar hides.
        assertEquals(View.GONE, list.findViewById(R.id.ll_selection).getVisibility());
    }

    @Test
    public void downloadingTabSelectsByLongPressAndRowTapAndDeletesTheSelection() throws Exception {
        String url = stalledUrl();
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        // All three share one stalled address but have different titles, so three separate records
        // are stored.
        for (String title : new String[] {"One", "Two", "Three"}) tapFormat(list, title, url);
        waitFor("added", () -> TaskManager.getInstance().findAll().size() == 3);
        TestHost.startDownloadService();
        showTab(list, R.id.tv_tab_downloading);
        // Row 2 is left out of the selection, so its title is the one expected to remain.
        String kept = title(list, 2);

        row(list, 0).performLongClick();
        TextView delete = list.findViewById(R.id.btn_del);
        waitFor("selection", () -> delete.getVisibility() == View.VISIBLE);
        row(list, 1).performClick();
        waitFor("two selected", () -> app.getString(R.string.delete_count, 2).equals(delete.getText().toString()));

        delete.performClick();
        confirm(list, true);
        waitFor("deleted", () -> TaskManager.getInstance().findAll().size() == 1);
        assertEquals(kept, TaskManager.getInstance().findAll().get(0).getName());
        assertEquals(1, count(list));
    }

    @Test
    public void finishedRowsLeaveTheDownloadingTabAndRunningOnesKeepTheirRows() throws Exception {
        String url = stalledUrl();
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        tapFormat(list, "Running A", url);
        tapFormat(list, "Running B", url);
        waitFor("added", () -> TaskManager.getInstance().findAll().size() == 2);
        TestHost.startDownloadService();
        // Two downloads whose files are complete while their records still say downloading: their
        // ids put their rows first, before the running ones.
        for (int i = 1; i <= 2; i++) {
            File file = new File(CommonUtils.getDownloadPath(app), "done" + i + ".mp4");
            Files.write(file.toPath(), new byte[] {1, 2, 3});
            // Ids near Integer.MIN_VALUE sort these rows before the running ones; a null cover is
            // passed.
            TestKit.record(Integer.MIN_VALUE + i, server.httpUrl("/files/done" + i + ".mp4"), file, null, DownloadState.DOWNLOAD.value, "mp4");
        }

        showTab(list, R.id.tv_tab_downloading);
        waitFor("finished rows gone", () -> count(list) == 2);
        // One more second with the list still at two rows shows the finished rows do not come
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, count(list));
        assertEquals(new HashSet<>(Arrays.asList("Running A_mp4", "Running B_mp4")),
                new HashSet<>(Arrays.asList(title(list, 0), title(list, 1))));
    }

    @Test
    public void aSelectedRowThatFinishesLeavesTheSelectionAndTheNoticeFollowsTheRunningDownload() throws Exception {
        served("picked.mp4", 50_000);
        DownloadInfo waiting = stored("waiting", DownloadState.DOWNLOAD.value);
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        tapFormat(list, "Running", stalledUrl());
        tapFormat(list, "Picked", "/files/picked.mp4");
        waitFor("added", () -> TaskManager.getInstance().findAll().size() == 3);
        showTab(list, R.id.tv_tab_downloading);
        // A long press on the row to be completed starts the selection with only that row.
        TestKit.row(list, "Picked_mp4").performLongClick();
        TextView delete = list.findViewById(R.id.btn_del);
        waitFor("selected", () -> delete.getVisibility() == View.VISIBLE);

        // The picked row finishes: it leaves the list and the selection.
        TestHost.startDownloadService();
        waitFor("finished", () -> notificationTitle(103) != null && count(list) == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The finished row has left the selection, which empties it and hides the delete button.
        assertEquals(View.GONE, delete.getVisibility());

        // Deleting the waiting row leaves the ongoing notice on the running download.
        TestKit.row(list, waiting.getName()).performClick();
        waitFor("waiting selected", () -> delete.getVisibility() == View.VISIBLE);
        delete.performClick();
        // false leaves the box unticked, so no file is deleted.
        confirm(list, false);
        waitFor("deleted", () -> TaskManager.getInstance().findById(waiting.getId()) == null);
        // The ongoing notice, under id 102, names the download that is still running.
        assertEquals("Running_mp4", notificationTitle(102));
    }

    @Test
    public void aDownloadWhoseRecordWasDeletedStillEndsItsNotices() throws Exception {
        served("dropped.mp4", 50_000);
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        tapFormat(list, "Dropped", "/files/dropped.mp4");
        waitFor("added", () -> TaskManager.getInstance().findAll().size() == 1);
        // The record goes before the download ends; the end still shows its notice and ends the ongoing one.
        DatabaseHelper.getDaoSession().getTasksManagerModelDao().deleteAll();
        TestHost.startDownloadService();
        waitFor("completed", () -> notificationTitle(103) != null);
        // No ongoing notice is left under id 102 once the download ends.
        assertNull(notificationTitle(102));
    }

    @Test
    public void aMessageLeftForTheDownloadingTabAfterItIsGoneIsDropped() throws Exception {
        served("quick.mp4", 50_000);
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        tapFormat(list, "Quick", "/files/quick.mp4");
        waitFor("added", () -> TaskManager.getInstance().findAll().size() == 1);
        showTab(list, R.id.tv_tab_downloading);
        row(list, 0);
        // Holds on to the downloading fragment's handler, which outlives the fragment once the
        // other tab replaces it.
        Object handler = ReflectionHelpers.getField(
                list.getSupportFragmentManager().findFragmentById(R.id.fl_download_content), "handler");
        TestHost.startDownloadService();
        // The finished row leaves at once and asks for the empty view a second later; before that
        // second, the user opens the other tab and the collector takes back the one left.
        waitFor("row gone", () -> count(list) == 0);
        list.findViewById(R.id.tv_tab_downloaded).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((WeakReference<?>) ReflectionHelpers.getField(handler, "fragmentRef")).clear();
        // The delayed empty-view message runs now; the test passes as long as handling it throws
        // nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // ---- helpers ----

    private byte[] served(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable for a given size.
        new Random(size).nextBytes(bytes);
        Files.write(new File(server.dataDir(), "files/" + name).toPath(), bytes);
        return bytes;
    }

    /** A peer that takes the connection and never answers, so its download stays running. */
    private String stalledUrl() throws Exception {
        // Port 0 picks a free port; the socket never accepts, so connections wait in its backlog
        // of 10 and no reply ever comes.
        stalled = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        return "http://127.0.0.1:" + stalled.getLocalPort() + "/stalled.mp4";
    }

    private VideoInfo video(String title) {
        VideoInfo video = new VideoInfo();
        video.setTitle(title);
        video.setCheckType("vimeo");
        // The page address is derived from the title's hash code, giving each title its own page.
        video.setUrl(server.httpUrl("/page/" + title.hashCode()));
        video.setThumbnail(server.httpUrl("/files/thumb.jpg"));
        return video;
    }

    private FileInfo format(String format, String title, String url) {
        FileInfo file = new FileInfo();
        file.setFormat(format);
        file.setTitle(title);
        file.setUrl(url);
        return file;
    }

    private void tapFormat(DownloadListActivity host, String title, String path) {
        // A path starting with a slash is served by the shared server; anything else, such as a
        // stalled address, is used as it is.
        FileInfo format = format("mp4", "720p", path.startsWith("/") ? server.httpUrl(path) : path);
        new DownloadDialogs(host).showDownloadDialog(video(title), new ArrayList<>(Arrays.asList(format)),
                new ArrayList<FileInfo>(), new DownloadStarter(host));
        ListView formats = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_download_video_lsv);
        // Taps the first and only video row, which adds the download.
        shadowOf(formats).performItemClick(0);
    }

    private DownloadInfo stored(String name, int status) {
        String url = server.httpUrl("/files/" + name + ".mp4");
        File file = new File(CommonUtils.getDownloadPath(app), name + ".mp4");
        // The id is made the way FileDownloader makes ids from the URL and path, so status lookups
        // by the record's id match the library's task.
        return TestKit.record(FileDownloadUtils.generateId(url, file.getAbsolutePath()), url, file, null, status, "mp4");
    }

    private DownloadInfo finished(String name) throws Exception {
        File file = new File(CommonUtils.getDownloadPath(app), name + ".mp4");
        // The download folder may not exist yet when no download has run before.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
        return stored(name, DownloadState.COMPLETED.value);
    }

    private Intent connectivity(boolean connected) {
        // A Wi-Fi network info, connected or not, in the extra where the receiver looks for it.
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, TestHost.networkInfo(ConnectivityManager.TYPE_WIFI, connected));
    }

    private byte status(DownloadInfo task) {
        // The library's status byte for the task, found by its id and its local path.
        return FileDownloader.getImpl().getStatus(task.getId().intValue(), task.getLocalPath());
    }

    private String notificationTitle(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(manager).getNotification(id);
        // Returns null when nothing is posted under this id.
        if (notification == null) return null;
        // Inflates the notification's custom layout from its RemoteViews so the title can be read
        // from its view.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.tv_custom_progress_title)).getText().toString();
    }

    private boolean dialogSays(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A missing message becomes the string "null", which never equals a resource text.
        return dialog != null && dialog.isShowing()
                && app.getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    private void showTab(DownloadListActivity list, int tab) {
        // Clicking the other tab first means the click on the wanted tab is never made on the tab
        // already selected.
        list.findViewById(tab == R.id.tv_tab_downloading ? R.id.tv_tab_downloaded : R.id.tv_tab_downloading).performClick();
        list.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(DownloadListActivity list) {
        // Lays the list out after idling, so the count reflects updates the adapter has posted.
        return TestKit.laidOut(list, R.id.recyclerview).getAdapter().getItemCount();
    }

    private View row(DownloadListActivity list, int position) {
        return TestKit.row(list, R.id.recyclerview, position);
    }

    private String title(DownloadListActivity list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_title)).getText().toString();
    }

    private String info(DownloadListActivity list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_info)).getText().toString();
    }

    private void deleteFromMenu(DownloadListActivity list, DownloadInfo task, boolean withFile) throws Exception {
        // On a downloaded row, iv_delete opens the row's popup menu.
        menu(TestKit.row(list, task.getName()), R.id.action_delete);
        confirm(list, withFile);
        waitFor("deleted", () -> TaskManager.getInstance().findById(task.getId()) == null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(View row, int item) {
        row.findViewById(R.id.iv_delete).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the popup's listener with the chosen item, as if that item had been tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private void confirm(DownloadListActivity list, boolean withFile) throws Exception {
        // The confirm dialog is added as a fragment after the tap, so the test waits for it to
        // appear under its tag.
        waitFor("confirm", () -> list.getSupportFragmentManager().findFragmentByTag("dialogFragment") != null);
        Dialog dialog = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialogFragment")).getDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.cb_check_dialog)).setChecked(withFile);
        dialog.findViewById(R.id.yes).performClick();
    }
}
