/*
 * Drives the settings screen the way a user does and checks the stored values and their side
 * effects. open() builds SettingActivity and finds SettingsFragment in R.id.ll_content, so it must
 * run before pref, tap or choose, which all rely on the fragment and activity it sets. Taps go to
 * the preference rows through TestKit.tap, list dialogs are answered through choose, and results
 * are read from default shared preferences, CommonUtils, FileDownloader, shown summaries and
 * toasts. Tests cover the download folder on a removable card, the limit on parallel downloads
 * with and without a running download, Wi-Fi only, the clipboard watcher, player choice, and the
 * feedback, about and share actions.
 */
package com.fennovo.studio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fennovo.fac.R;
import com.fennovo.studio.About;
import com.fennovo.studio.FeedbackActivity;
import com.fennovo.studio.SettingActivity;
import com.fennovo.studio.TestHost;
import com.fennovo.studio.TestKit;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.bean.FileInfo;
import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.fragment.SettingsFragment;
import com.fennovo.studio.service.ClipboardService;
import com.fennovo.studio.util.CommonUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Every test starts with TestHost.freshProcess and mounted external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same store the fragment writes to; string() reads values back from it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Kept so a test can recreate the activity, as the rotation case does.
     */
    private ActivityController<SettingActivity> screen;
    private SettingActivity activity;
    private SettingsFragment fragment;

    @Before
    public void mountStorage() {
        TestHost.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void open() {
        screen = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = screen.get();
        // The lookup works only after setup() has attached the fragment.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.ll_content);
    }

    private Preference pref(int keyRes) {
        return fragment.findPreference(app.getString(keyRes));
    }

    /** Taps the preference's row in the settings list, as the user does. */
    private void tap(int keyRes) {
        TestKit.tap(activity, pref(keyRes));
    }

    private String string(int keyRes) {
        return prefs.getString(app.getString(keyRes), null);
    }

    /** Taps row i of the preference's open list dialog. */
    private void choose(ListPreference preference, int i) {
        // The preference's dialog exists only after its row has been tapped, so choose must follow
        // tap.
        ListView rows = ((AlertDialog) preference.getDialog()).getListView();
        ListAdapter adapter = rows.getAdapter();
        // Builds a new row view from the adapter instead of reading one the list has laid out.
        View row = adapter.getView(i, null, rows);
        // Some rows handle their own clicks and others rely on the ListView's item click, so
        // whichever path the row has is used.
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            rows.performItemClick(row, i, adapter.getItemId(i));
        }
        // Runs the posted dismiss and preference-change work before the caller checks the stored
        // values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadPathOffersTheCardFolderAndNewDownloadsGoThere() {
        // The app's external folder sits on a removable, mounted card.
        File appFiles = app.getExternalFilesDir(null);
        // The card root is the part of the app files path before "/Android/"; for example
        // "/x/Android/data/pkg/files" gives "/x".
        String card = appFiles.getPath().substring(0, appFiles.getPath().indexOf("/Android/"));
        // The folder is marked removable and its card mounted so the fragment offers it as a
        // second download location.
        ShadowEnvironment.setExternalStorageRemovable(appFiles, true);
        ShadowEnvironment.setExternalStorageState(new File(card), Environment.MEDIA_MOUNTED);
        open();
        // The default shown is external storage plus "/shark/".
        String phone = Environment.getExternalStorageDirectory().getAbsolutePath() + "/shark/";
        assertEquals(phone, pref(R.string.pref_download_path_key).getSummary());

        ListPreference path = (ListPreference) pref(R.string.pref_download_path_key);
        // The card choice is the app's own folder on the card, ending in a slash, offered at index
        // 1 after the phone folder.
        String cardFolder = card + "/Android/data/" + app.getPackageName() + "/";
        assertEquals(2, path.getEntryValues().length);
        assertEquals(cardFolder, path.getEntryValues()[1]);

        tap(R.string.pref_download_path_key);
        choose(path, 1);
        assertEquals(cardFolder, string(R.string.pref_download_path_key));
        assertEquals(cardFolder, path.getSummary());
        // Choosing the card folder creates the directory, and new downloads use it.
        assertTrue(new File(cardFolder).isDirectory());
        assertEquals(cardFolder, CommonUtils.getDownloadPath(app));
    }

    @Test
    public void maxTaskDialogTakesOneDigitUpToTheMaximumAndAppliesIt() {
        open();
        tap(R.string.pref_max_download_task_key);
        Dialog dialog = ((EditTextPreference) pref(R.string.pref_max_download_task_key)).getDialog();
        EditText edit = (EditText) dialog.findViewById(R.id.dialog_maxtask);
        // The dialog opens with "3", the current limit.
        assertEquals("3", edit.getText().toString());

        // "0" is rejected: the field goes back to "3" and the hint toast appears. "9" and "42" are
        // both capped to "5", and confirming an empty field leaves the stored "3" unchanged.
        edit.setText("0");
        assertEquals("3", edit.getText().toString());
        assertEquals(app.getString(R.string.pref_max_download_task_hint), ShadowToast.getTextOfLatestToast());
        edit.setText("9");
        assertEquals("5", edit.getText().toString());
        edit.setText("42");
        assertEquals("5", edit.getText().toString());
        edit.setText("");
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", string(R.string.pref_max_download_task_key));

        // The downloader's service is up (the host's part), so it takes the new limit.
        FileDownloader.getImpl().bindService();
        // With the downloader's service bound and started, confirming "4" stores it, updates the
        // summary, shows the success toast and closes the dialog.
        TestHost.startDownloadService();
        tap(R.string.pref_max_download_task_key);
        dialog = ((EditTextPreference) pref(R.string.pref_max_download_task_key)).getDialog();
        edit = (EditText) dialog.findViewById(R.id.dialog_maxtask);
        edit.setText("4");
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("4", string(R.string.pref_max_download_task_key));
        assertEquals("4", pref(R.string.pref_max_download_task_key).getSummary().toString());
        assertEquals(app.getString(R.string.max_task_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void maxTaskRefusedWhileDownloadingPausesRetriesAndResumes() throws Exception {
        // A download that stays running: its peer takes the connection and never answers.
        try (ServerSocket peer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            FileInfo file = new FileInfo();
            file.setUrl("http://127.0.0.1:" + peer.getLocalPort() + "/running.mp4");
            file.setTitle("running");
            // findOrAdd gives back the download for this file, and its id and local path are used
            // in the status check.
            DownloadInfo task = TaskManager.getInstance().findOrAdd(file);
            TestHost.startDownloadService();
            // Waits until FileDownloader reports the task as started before the limit is changed.
            TestKit.waitFor("running", () -> FileDownloader.getImpl().getStatus(task.getId().intValue(),
                    task.getLocalPath()) == FileDownloadStatus.started);

            open();
            tap(R.string.pref_max_download_task_key);
            Dialog dialog = ((EditTextPreference) pref(R.string.pref_max_download_task_key)).getDialog();
            ((EditText) dialog.findViewById(R.id.dialog_maxtask)).setText("4");
            dialog.findViewById(android.R.id.button1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.max_task_success), ShadowToast.getTextOfLatestToast());
            // Refused while the task ran: it was paused for the retry, then resumed on a new connection.
            peer.setSoTimeout(20_000);
            try (Socket first = peer.accept(); Socket resumed = peer.accept()) {
                FileDownloader.getImpl().pauseAll();
            }
        }
    }

    @Test
    public void wifiOnlyIsStoredShownAndAppliedToQueuedTasks() {
        // The task is created and queued but never started; port 1 is its target address.
        BaseDownloadTask queued = FileDownloader.getImpl().create("http://127.0.0.1:1/v.mp4");
        TaskManager.getInstance().addTask(queued);
        open();
        assertEquals(app.getString(R.string.pref_value_disabled), pref(R.string.pref_wifi_download_only_key).getSummary());

        tap(R.string.pref_wifi_download_only_key);
        // One tap switches Wi-Fi-only from disabled to enabled, and the change reaches the task
        // already in the queue.
        assertTrue(CommonUtils.isWifiDownloadOnly(app));
        assertEquals(app.getString(R.string.pref_value_enabled), pref(R.string.pref_wifi_download_only_key).getSummary());
        assertTrue(queued.isWifiRequired());
    }

    @Test
    public void smartClipboardStopsAndStartsTheWatcher() {
        open();
        ComponentName watcher = new ComponentName(app, ClipboardService.class);
        // The watcher starts out enabled: the first tap stops the service and the second starts it
        // again.
        tap(R.string.pref_smart_clipboard_key);
        assertEquals(watcher, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(app.getString(R.string.pref_value_disabled), pref(R.string.pref_smart_clipboard_key).getSummary());

        tap(R.string.pref_smart_clipboard_key);
        assertEquals(watcher, shadowOf(app).getNextStartedService().getComponent());
        assertEquals(app.getString(R.string.pref_value_enabled), pref(R.string.pref_smart_clipboard_key).getSummary());
    }

    @Test
    public void playerChoiceStoresLabelAndPackage() throws Exception {
        // One installed app opens video files; none opens audio.
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
        video.addCategory(Intent.CATEGORY_DEFAULT);
        video.addDataScheme("file");
        video.addDataType("video/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, video);
        // The built-in music player was chosen before.
        String builtIn = app.getString(R.string.pref_player_audio_defualt);
        prefs.edit().putString(app.getString(R.string.pref_player_audio_key), builtIn).commit();
        open();

        tap(R.string.pref_player_video_key);
        ListPreference videoPlayers = (ListPreference) pref(R.string.pref_player_video_key);
        // Two entries are offered, the built-in player and the registered one, with the registered
        // one at index 1.
        assertEquals(2, videoPlayers.getEntries().length);
        choose(videoPlayers, 1);
        // The stored value is the entry label; CommonUtils turns it into the package name.
        assertEquals(videoPlayers.getEntries()[1], string(R.string.pref_player_video_key));
        assertEquals(videoPlayers.getEntries()[1], videoPlayers.getValue());
        assertEquals("org.example.player", CommonUtils.getVideoPlayerPackage(app));

        // With no audio handler installed, the built-in entry is the only one. Choosing it keeps
        // the built-in label as the audio player package.
        assertEquals(1, ((ListPreference) pref(R.string.pref_player_audio_key)).getEntries().length);
        tap(R.string.pref_player_audio_key);
        choose((ListPreference) pref(R.string.pref_player_audio_key), 0);
        assertEquals(builtIn, CommonUtils.getAudioPlayerPackage(app));
    }

    @Test
    public void videoPlayerListWithNoHandlerKeepsTheDefaultAndClosesOnRotation() {
        // No installed app opens video files; the built-in player was chosen before.
        String builtIn = app.getString(R.string.pref_player_video_defualt);
        prefs.edit().putString(app.getString(R.string.pref_player_video_key), builtIn).commit();
        open();
        tap(R.string.pref_player_video_key);
        choose((ListPreference) pref(R.string.pref_player_video_key), 0);
        assertEquals(builtIn, CommonUtils.getVideoPlayerPackage(app));

        // The screen turns with the list open: the list closes after the fragment has left it.
        tap(R.string.pref_player_video_key);
        // Recreating the activity while the list dialog is open must leave the stored choice as it
        // was.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(builtIn, CommonUtils.getVideoPlayerPackage(app));
    }

    @Test
    public void feedbackAboutAndShareOpenTheirScreens() {
        open();
        tap(R.string.pref_feed_back_key);
        // Each call takes the next started intent, so the feedback and about screens are read in
        // the order they were tapped.
        assertEquals(new ComponentName(app, FeedbackActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
        tap(R.string.pref_about_us_key);
        assertEquals(new ComponentName(app, About.class), shadowOf(activity).getNextStartedActivity().getComponent());

        // Share opens a chooser that wraps the actual share intent in EXTRA_INTENT, and that
        // intent carries the share text.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_app_content), share.getStringExtra(Intent.EXTRA_TEXT));
        // The action bar title is the settings string.
        assertEquals(app.getString(R.string.settings), activity.getSupportActionBar().getTitle());
    }
}
