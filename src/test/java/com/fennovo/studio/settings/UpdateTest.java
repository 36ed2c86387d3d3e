/*
 * Robolectric tests that drive the settings screen's update check from the tap to the installer.
 * setUp writes a package into a temporary folder, starts a StandInServer on that folder and points
 * the config-URL preference at the XML that each test then writes with config. Each test taps
 * "check update" through checkUpdate and a dialog button through tapUpdate, then asserts on the
 * dialog, the install intent, the saved file, toasts or the notification. AsyncTask work runs
 * inline, and tapUpdate joins UpdateManager's nested-class threads, so every assertion runs after
 * the download has ended.
 */
package com.fennovo.studio.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fennovo.fac.R;
import com.fennovo.studio.SettingActivity;
import com.fennovo.studio.TestHost;
import com.fennovo.studio.TestKit;
import com.fennovo.studio.fragment.SettingsFragment;
import com.fennovo.studio.update.UpdateChecker;
import com.fennovo.studio.update.UpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The root of this folder is what the server is started on; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private SettingActivity activity;
    /**
     * The served package body: its MD5 goes into the config and the saved file is compared with
     * it, so both stay consistent if it changes.
     */
    private final byte[] apk = "new package bytes".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() throws Exception {
        TestHost.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the external storage directory nonzero block counts, so a free-space query there
        // does not report zero.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // Runs AsyncTask background work on the calling thread, so a tap returns only after the
        // check has finished.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Wi-Fi is the default; the first test switches to mobile to reach the confirmation step.
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        data.newFolder("update");
        // The file name must match the path that config puts in Url.
        Files.write(new File(data.getRoot(), "update/shark-2.apk").toPath(), apk);
        server = StandInServer.start(data.getRoot());
        // commit writes synchronously, so the URL is stored before the activity can read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(UpdateManager.CONFIG_URL_KEY, server.httpUrl("/update/sharkUpdate.xml")).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes the update XML that the server returns. The tests treat 1 as the installed version: 2
     * yields the update dialog and 1 yields "no update". The semicolon in EN separates lines of
     * the change list.
     */
    private void config(int version, String md5) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Update><UpateInterval>24</UpateInterval>"
                + "<Channel>WS</Channel><Country>ALL</Country><SDK>16</SDK><Version>" + version + "</Version>"
                + "<EN>Faster detection;Fewer failed downloads</EN><Url>" + server.httpUrl("/update/shark-2.apk")
                + "</Url><Md5>" + md5 + "</Md5><VersionName>1.1</VersionName><ForceUpdate>1</ForceUpdate></Update>";
        Files.write(new File(data.getRoot(), "update/sharkUpdate.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lowercase hex digest: masking with 0xff turns byte -1 into "ff" rather than a sign-extended
     * value, and the 16 digest bytes give 32 characters.
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Opens the settings and taps "check update". */
    private void checkUpdate() {
        // Built once per test, so a second check taps the same screen and the same preference
        // list.
        if (activity == null) {
            activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        }
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.ll_content);
        TestKit.tap(activity, fragment.findPreference(app.getString(R.string.pref_check_update_key)));
    }

    /** Taps a button of the update dialog and waits for the download worker to end. */
    private void tapUpdate(int button) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Runs main-looper work posted by the click, such as showing a confirmation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Only when a MaterialDialog is now the latest dialog is its positive button confirmed;
        // the first test's comment expects this on a mobile network.
        if (ShadowDialog.getLatestDialog() instanceof MaterialDialog) {
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        }
        // Waits up to 20 seconds for each live thread whose class is nested in UpdateManager, that
        // is, whose name begins with its name plus "$".
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(UpdateManager.class.getName() + "$")) {
                t.join(20000);
            }
        }
        // Delivers results posted after the workers end, such as the install intent or the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Inflates each preference row in turn and returns the first that holds the tip image, or null
     * if none does.
     */
    private View tipDot() {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View dot = list.getAdapter().getView(i, null, list).findViewById(R.id.pref_current_img);
            if (dot != null) {
                return dot;
            }
        }
        return null;
    }

    @Test
    public void newerVersionIsShownDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        config(2, md5(apk));
        TestHost.network(ConnectivityManager.TYPE_MOBILE);
        checkUpdate();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_update_version)).getText().toString().contains("1.1"));
        // Each EN entry, split at ';', ends with "\r\n".
        assertEquals("Faster detection\r\nFewer failed downloads\r\n",
                ((TextView) dialog.findViewById(R.id.dialog_update_content)).getText().toString());
        assertEquals(View.VISIBLE, tipDot().getVisibility());

        // Not on Wi-Fi: "update now" asks first; confirming downloads and installs.
        tapUpdate(R.id.dialog_update_now);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.fennovo.fac.fileProvider", install.getData().getAuthority());
        // The installer runs in a new task and is allowed to read the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File saved = new File(UpdateChecker.getSavedApkPath(app));
        assertEquals("update.apk", saved.getName());
        assertEquals(FileProvider.getUriForFile(app, "com.fennovo.fac.fileProvider", saved), install.getData());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        // The stored package of that version is installed again without the server's copy.
        assertTrue(new File(data.getRoot(), "update/shark-2.apk").delete());
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        checkUpdate();
        tapUpdate(R.id.dialog_update_now);
        assertEquals(install.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void withTheCardFolderChosenTheInstallerGetsTheApk() throws Exception {
        // The download folder that settings offer on a removable card.
        File appFiles = app.getExternalFilesDir(null);
        // The card root is the part before "/Android/": for a files path X/Android/data/p/files it
        // is X.
        String card = appFiles.getPath().substring(0, appFiles.getPath().indexOf("/Android/"));
        // The folder is marked removable and mounted so that it counts as a card folder.
        ShadowEnvironment.setExternalStorageRemovable(appFiles, true);
        ShadowEnvironment.setExternalStorageState(new File(card), Environment.MEDIA_MOUNTED);
        String cardFolder = card + "/Android/data/" + app.getPackageName() + "/";
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_download_path_key), cardFolder).commit();
        config(2, md5(apk));
        checkUpdate();
        tapUpdate(R.id.dialog_update_now);

        File saved = new File(UpdateChecker.getSavedApkPath(app));
        assertTrue(saved.getPath().startsWith(cardFolder));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(FileProvider.getUriForFile(app, "com.fennovo.fac.fileProvider", saved), install.getData());
    }

    @Test
    public void sameVersionSaysNoUpdate() throws Exception {
        config(1, md5(apk));
        checkUpdate();
        // No newer version gives only the no_update toast.
        assertEquals(app.getString(R.string.no_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongMd5InstallsNothing() throws Exception {
        // The served bytes stay the same, but the expected MD5 belongs to other bytes, so the
        // check after the download fails.
        config(2, md5("other bytes".getBytes(StandardCharsets.UTF_8)));
        checkUpdate();
        tapUpdate(R.id.dialog_update_now);

        assertNull(shadowOf(app).getNextStartedActivity());
        // A failed check leaves no saved path, and notification 1 carries the app's failure text.
        assertEquals("", UpdateChecker.getSavedApkPath(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("下载失败", shadowOf(nm).getNotification(1).extras.getString("android.text"));
        File[] left = new File(Environment.getExternalStorageDirectory(), "shark/sharkUpdate").listFiles();
        // A null listing, where the folder is absent, counts as zero files.
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void unreachableServerOrNoNetworkShowsTheErrorToast() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(UpdateManager.CONFIG_URL_KEY,
                "http://127.0.0.1:" + TestHost.closedPort() + "/update/sharkUpdate.xml").commit();
        checkUpdate();
        assertEquals(app.getString(R.string.wifi_select), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Counting toasts shows that the second check raises a new toast rather than leaving the
        // first as the latest one.
        int shown = ShadowToast.shownToastCount();
        TestHost.noNetwork();
        checkUpdate();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.wifi_select), ShadowToast.getTextOfLatestToast());
    }
}
