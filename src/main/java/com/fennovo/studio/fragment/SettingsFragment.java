/*
 * Builds and runs the app's settings screen from a preference XML resource. onCreate loads the
 * XML, writes its defaults and then fills the download-path, video-player and audio-player lists
 * at run time from storage paths and from the activities that can view video or audio. Clicks go
 * through onPreferenceTreeClick, which opens the max-task dialog, the feedback and about screens,
 * applies Wi-Fi-only downloading, starts or stops the clipboard service, and hooks dismiss
 * listeners on the player lists. onPreferenceChange updates summaries and the stored player
 * packages, using package arrays built during setup and indexed by list position, so setup must
 * run before either callback reads them. Update checks run on an AsyncTask guarded by the
 * checkingUpdate flag and end in an update dialog or a toast.
 */
package com.fennovo.studio.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.logging.core.DebugLog;
import com.fennovo.fac.R;
import com.fennovo.studio.About;
import com.fennovo.studio.FeedbackActivity;
import com.fennovo.studio.download.DownloadDao;
import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.service.ClipboardService;
import com.fennovo.studio.sharkApplication;
import com.fennovo.studio.update.UpdateChecker;
import com.fennovo.studio.update.UpdateManager;
import com.fennovo.studio.update.WsUpdateChecker;
import com.fennovo.studio.util.Analytics;
import com.fennovo.studio.util.FileUtils;
import com.fennovo.studio.util.NetworkUtil;
import com.fennovo.studio.util.StoragePathUtil;
import com.fennovo.studio.view.DownloadDialogs;
import com.fennovo.studio.view.IconListPreference;
import com.fennovo.studio.view.PreferenceWithTip;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The setup methods register this fragment as the change listener on the download-path and both
 * player lists. Other preferences reach it only through onPreferenceTreeClick.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Default shared preferences, assigned in onCreate before the setup methods run, since they
     * and the dismiss listeners read player values from it.
     */
    private SharedPreferences prefs;
    /**
     * Both buttons of the max-task dialog use this to hide the soft keyboard before dismissing.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Parallel to the video list entries: index 0 holds the default label rather than a package,
     * index i+1 the package of the i-th handler found. Holds only the default label when no
     * handler is found.
     */
    private CharSequence[] videoPlayerPackages;
    /**
     * Same layout as videoPlayerPackages, filled by setupAudioPlayerPreference for the audio list.
     */
    private CharSequence[] audioPlayerPackages;
    /**
     * Created once in onCreate and reused for every update found, showing the new version's name
     * and what's-new text.
     */
    private DownloadDialogs updateDialog;
    /**
     * Kept so that a second request while this dialog is showing returns early instead of stacking
     * another dialog.
     */
    private MaterialDialog updateNetDialog;

    /**
     * Set true when a check starts and cleared in the update callback, but only while the fragment
     * is attached. While it is true, checkUpdate does nothing.
     */
    public boolean checkingUpdate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // With readAgain false, the XML defaults are written only if defaults have not been
        // applied before, so values the user already chose are left as they are.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Built before any update check can finish, so handleUpdateResult always has a dialog to
        // show.
        updateDialog = new DownloadDialogs(getActivity());

        // The three setups rely on prefs assigned above and on the preferences added from the XML,
        // since each one looks up its list with findPreference.
        setupDownloadPathPreference();

        setupVideoPlayerPreference();

        setupAudioPlayerPreference();

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        // Keys are compared against string resources, so each branch below fires only for the
        // preference whose XML key matches that resource.
        DebugLog.info("key:" + preference.getKey());

        if (getActivity().getString(R.string.pref_max_download_task_key).equals(preference.getKey())) {

            // The max-task preference gets custom validation and saving in showMaxTaskDialog
            // instead of the EditTextPreference's own handling.
            showMaxTaskDialog();
        } else if (getActivity().getString(R.string.pref_feed_back_key).equals(preference.getKey())) {

            startActivity(new Intent(getActivity(), FeedbackActivity.class));

        } else if (getActivity().getString(R.string.pref_check_update_key).equals(preference.getKey())) {

            checkUpdate();

        } else if (getActivity().getString(R.string.pref_about_us_key).equals(preference.getKey())) {

            startActivity(new Intent(getActivity(), About.class));

            Analytics.logCountEvent("Event_BasicFunctionUsed", "BFU_Count", "BFU_AboutUs");
            Analytics.logEvent("Event_BasicFunctionUsed", "BFU_Person", "BFU_AboutUs");
        } else if (getActivity().getString(R.string.pref_wifi_download_only_key).equalsIgnoreCase(preference.getKey())) {
            // Reads the stored checkbox value, false if missing, and pushes it straight to
            // TaskManager so running downloads follow the new setting.
            boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(preference.getKey(), false);
            DebugLog.info("wifi only:" + wifiOnly);
            TaskManager.getInstance().setWifiOnly(wifiOnly);
            if (wifiOnly) {
                Analytics.logEvent("Event_Setting_Person", "Setting_WifiDownloadOnly", "Setting_On");
            } else {
                Analytics.logEvent("Event_Setting_Person", "Setting_WifiDownloadOnly", "Setting_Off");
            }

        } else if (getActivity().getString(R.string.pref_smart_clipboard_key).equalsIgnoreCase(preference.getKey())) {

            // Unlike Wi-Fi-only, this reads with a default of true, so a missing value starts the
            // clipboard service.
            boolean isOpenClip = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(preference.getKey(), true);
            DebugLog.debug("isOpenClip:  " + isOpenClip);
            if (isOpenClip) {
                Intent clipboardIntent = new Intent(getActivity(), ClipboardService.class);
                getActivity().startService(clipboardIntent);
            } else {
                Intent clipboardIntent = new Intent(getActivity(), ClipboardService.class);
                getActivity().stopService(clipboardIntent);
            }

        }
        // A separate if, not part of the chain above, because the player lists only need their
        // open dialog hooked so the package can be stored when it closes. getDialog returns null
        // when no dialog exists, and then nothing is hooked.
        if (getActivity().getString(R.string.pref_player_video_key).equals(preference.getKey())) {
            final IconListPreference listPreference = (IconListPreference) preference;
            final Dialog dialog = listPreference.getDialog();
            if (null != dialog) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // Runs on dismiss, so the player value read here is whatever is stored by
                        // then; the package is written with commit so it is on disk before the
                        // analytics call. As in the audio branch, a dismiss after the fragment is
                        // detached does nothing.
                        if (getActivity() != null) {
                            SharedPreferences.Editor edit = prefs.edit();
                            String player = prefs.getString(getActivity().getString(R.string.pref_player_video_key), "");

                            DebugLog.info("player:" + player + "");

                            if (!TextUtils.isEmpty(player)) {
                                // Entries and packages are built in step by the setup methods, so
                                // an in-range index points at the matching package. For example,
                                // entries [default, "Player A"] and packages [default, "pkgA"]:
                                // picking "Player A" gives index 1 and stores "pkgA".
                                int index_pkg = listPreference.findIndexOfValue(player);
                                if (index_pkg > -1 && index_pkg < listPreference.getEntries().length) {
                                    edit.putString(getActivity().getString(R.string.pref_player_video_pkg_key), String.valueOf(videoPlayerPackages[index_pkg])).commit();
                                    DebugLog.info("video pkg:" + String.valueOf(videoPlayerPackages[index_pkg]));
                                } else {
                                    DebugLog.warn("video pkg faile :" + index_pkg);
                                }
                            }
                            // The stored value is compared case-insensitively with the default
                            // label, so analytics tells the built-in choice apart from any other
                            // player.
                            if (getString(R.string.pref_player_video_defualt).equalsIgnoreCase(player)) {
                                Analytics.logEvent("Event_Setting_Person", "Setting_VideoPlayer", "Kvvideoplayer");
                            } else {
                                Analytics.logEvent("Event_Setting_Person", "Setting_VideoPlayer", "Others");
                            }
                        }
                    }
                });
            }
        } else if (getActivity().getString(R.string.pref_player_audio_key).equals(preference.getKey())) {
            // Mirrors the video branch, storing the audio package and logging the music-player
            // setting.
            final IconListPreference listPreference = (IconListPreference) preference;
            final Dialog dialog = listPreference.getDialog();
            if (null != dialog) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (getActivity() != null) {
                            SharedPreferences.Editor edit = prefs.edit();
                            String player = prefs.getString(getActivity().getString(R.string.pref_player_audio_key), "");
                            DebugLog.info("player:" + player + "");
                            if (!TextUtils.isEmpty(player)) {
                                int index_pkg = listPreference.findIndexOfValue(player);
                                if (index_pkg > -1 && index_pkg < listPreference.getEntries().length) {
                                    edit.putString(getActivity().getString(R.string.pref_player_audio_pkg_key), String.valueOf(audioPlayerPackages[index_pkg])).commit();
                                } else {
                                    DebugLog.warn("Audio pkg faile :" + index_pkg);
                                }
                            }

                            if (getString(R.string.pref_player_audio_defualt).equalsIgnoreCase(player)) {
                                Analytics.logEvent("Event_Setting_Person", "Setting_MusicPlayer", "Kvmusicplayer");
                            } else {
                                Analytics.logEvent("Event_Setting_Person", "Setting_MusicPlayer", "Others");
                            }
                        }
                    }
                });
            }
        }


        // Returning the superclass result keeps the framework's own handling, such as intents
        // attached to preferences.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Works on the EditTextPreference's own dialog: finds the custom R.id.dialog_maxtask field and
     * replaces the click listeners of the positive (button1) and negative (button2) buttons. With
     * those listeners replaced, the dialog no longer saves or dismisses by itself, so the
     * listeners below store the value and dismiss it themselves.
     */
    private void showMaxTaskDialog() {

        final EditTextPreference preference = (EditTextPreference) findPreference(getString(R.string.pref_max_download_task_key));

        final Dialog dialog = preference.getDialog();
        final EditText editText = (EditText) dialog.findViewById(R.id.dialog_maxtask);
        // The field starts from the summary, which the positive button keeps in step with the
        // stored value, and the cursor goes to the end of the text.
        editText.setText(preference.getSummary());
        Editable text = editText.getText();
        if (null != text) {
            editText.setSelection(text.length());
        }
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any input longer than one character is replaced with the maximum value resource.
                if (s.length() > 1) {

                    editText.setText(getString(R.string.pref_max_download_task_max));

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                String value = editText.getText().toString();

                // Empty text is let through here and becomes the default when the user confirms.
                if (!value.equalsIgnoreCase("")) {

                    int task = Integer.parseInt(value);

                    // Values above the maximum resource are clamped to it, and zero becomes the
                    // default after a hint toast. If the maximum resource held 5, typing 7 would
                    // become 5.
                    if (task > Integer.parseInt(getString(R.string.pref_max_download_task_max))) {

                        editText.setText(getString(R.string.pref_max_download_task_max));
                    } else if (task == 0) {

                        Toast.makeText(getActivity(), R.string.pref_max_download_task_hint, Toast.LENGTH_SHORT).show();

                        editText.setText(getString(R.string.pref_max_download_task_default));
                    }
                }
            }
        });
        dialog.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                // Confirming with an empty field stores the default count instead of an empty
                // string.
                if (null == editText.getText() || TextUtils.isEmpty(editText.getText())) {
                    editText.setText(getString(R.string.pref_max_download_task_default));
                }
                // Summary and stored string are updated together because the dialog reads its
                // starting text from the summary next time. apply writes to disk asynchronously.
                preference.setSummary(editText.getText());
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.pref_max_download_task_key), String.valueOf(editText.getText())).apply();

                // Runs after the value is stored, so the saved setting stands even when the new
                // limit cannot be applied right away.
                updateMaxTaskSetting(editText.getText());
                Analytics.logEvent("Event_Setting_Person", "Setting_MaxTask", String.valueOf(editText.getText()));
                dialog.dismiss();
            }
        });

        dialog.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
            }
        });

    }

    /**
     * Parses the count and applies it to the download manager. Values above the maximum resource
     * are ignored with no toast. A parse failure is caught and only printed.
     */
    private void updateMaxTaskSetting(Editable text) {

        DebugLog.info("updateMaxTaskSetting");
        if (text != null) {

            try {
                int max = Integer.valueOf(text.toString());

                if (max <= Integer.valueOf(getString(R.string.pref_max_download_task_max))) {
                    // TaskManager's singleton is used through its DownloadDao type, which provides
                    // the thread-count and pause/resume calls.
                    DownloadDao downloadDao = TaskManager.getInstance();
                    // setMaxNetworkThreadCount reports whether the new limit could be applied now.
                    if (downloadDao.setMaxNetworkThreadCount(max)) {
                        Toast.makeText(getActivity(), getString(R.string.max_task_success), Toast.LENGTH_SHORT).show();
                    } else {
                        // pause the running tasks, retry, then resume them
                        downloadDao.pauseAll(getActivity());
                        // resumeAll runs after the retry either way; if the retry also fails, the
                        // toast says the limit applies later.
                        if (downloadDao.setMaxNetworkThreadCount(max)) {
                            Toast.makeText(getActivity(), getString(R.string.max_task_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.max_task_next), Toast.LENGTH_SHORT).show();
                        }
                        // Paused tasks are resumed only on this retry path. When the first attempt
                        // succeeds, no task is paused.
                        downloadDao.resumeAll(getActivity());
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Always returns true, so the framework stores newValue after this method returns. This is why
     * getValue below still returns the old value when it is compared.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        DebugLog.info("key:" + preference.getKey());

        if (getActivity().getString(R.string.pref_download_path_key).equals(preference.getKey())) {

            ListPreference listPreference = (ListPreference) findPreference(getString(R.string.pref_download_path_key));

            String oldFilepath = listPreference.getValue();

            // Choosing the entry that is already selected skips all summary and package updates.
            if (null == oldFilepath || !oldFilepath.equalsIgnoreCase((String) newValue)) {

                // A path containing the package name is the app-specific directory offered by
                // setupDownloadPathPreference. It may need creating before use.
                if (((String) newValue).contains(getActivity().getPackageName())) {

                    if (!new File(((String) newValue)).exists()) {

                        DebugLog.warn("init file path:" + newValue);
                        // Kept for its side effect: getExternalCacheDir creates the app's external
                        // directory tree under Android/data when it is missing. The returned path
                        // is not used; it is null while external storage is unavailable.
                        if (getActivity().getExternalCacheDir() != null)
                            getActivity().getExternalCacheDir().getAbsolutePath();
                    }

                    // The summary shows the entry value, which is the path itself, not the label.
                    // Both branches do the same thing.
                    int index = listPreference.findIndexOfValue((String) newValue);
                    listPreference.setSummary(listPreference.getEntryValues()[index]);
                } else {

                    int index = listPreference.findIndexOfValue((String) newValue);
                    listPreference.setSummary(listPreference.getEntryValues()[index]);
                }
            }
        } else if (getActivity().getString(R.string.pref_feed_back_key).equals(preference.getKey())) {

            startActivity(new Intent(getActivity(), FeedbackActivity.class));

        } else if (getActivity().getString(R.string.pref_player_video_key).equals(preference.getKey())) {

            ListPreference listPreference = (ListPreference) preference;

            String oldPlayer = listPreference.getValue();

            if (null == oldPlayer || !oldPlayer.equalsIgnoreCase((String) newValue)) {

                // Entries and values are the same label arrays here, so the summary is the chosen
                // label. The same index picks the package, and the default entry stores the
                // default label as its package.
                int index = listPreference.findIndexOfValue((String) newValue);
                listPreference.setSummary(listPreference.getEntries()[index]);

                // This writes the package with apply on a change. The dismiss listener in
                // onPreferenceTreeClick writes it again with commit when the dialog closes.
                prefs.edit().putString(getActivity().getString(R.string.pref_player_video_pkg_key), (String) videoPlayerPackages[index]).apply();

            }
        } else if (getActivity().getString(R.string.pref_player_audio_key).equals(preference.getKey())) {

            ListPreference listPreference = (ListPreference) preference;

            String oldPlayer = listPreference.getValue();

            if (null == oldPlayer || !oldPlayer.equalsIgnoreCase((String) newValue)) {

                // Same as the video branch, using the audio package array and key.
                int index = listPreference.findIndexOfValue((String) newValue);
                listPreference.setSummary(listPreference.getEntries()[index]);

                prefs.edit().putString(getActivity().getString(R.string.pref_player_audio_pkg_key), (String) audioPlayerPackages[index]).apply();

            }
        }

        return true;
    }

    // check update
    protected void checkUpdate() {
        // Ignores taps while a check is running. With no network it shows a toast and leaves the
        // flag false, so a later tap can try again.
        if (checkingUpdate == false) {
            if (NetworkUtil.getNetworkType(getActivity()) == NetworkUtil.NETWORK_NONE) {
                Toast.makeText(getActivity(), getString(R.string.wifi_select), Toast.LENGTH_SHORT).show();
                return;
            }
            checkingUpdate = true;
            new UpdateCheckTask().execute();
        }
    }

    /**
     * Shows the update dialog for an update that was found. Does nothing once the fragment is
     * detached, because getActivity would be null.
     */
    private void showUpdateDialog(final WsUpdateChecker wsUpdateChecker) {
        // show update dialog,
        // if user press the update button, get the update from the configured update channel

        if (getActivity() == null) {
            return;
        }

        // Marks the update as seen before the dialog appears, whichever button the user then
        // presses.
        UpdateManager.markUpdateSeen(getActivity());

        updateDialog.showUpdateDialog(
                wsUpdateChecker.getConfig().getWhatsNew(), wsUpdateChecker.getConfig().getVersionName(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.dialog_update_now:
                                // Either branch dismisses the update dialog; only Wi-Fi
                                // starts the update without asking.
                                if (NetworkUtil.getNetworkType(SettingsFragment.this.getActivity()) != NetworkUtil.NETWORK_WIFI) {
                                    Log.i("test", "shwoNotWifiTip  ");
                                    showNotWifiDialog(wsUpdateChecker);
                                } else {
                                    // Uses the application context so the download does not depend
                                    // on this fragment's activity staying alive.
                                    UpdateManager.startDownload(sharkApplication.appContext, wsUpdateChecker);
                                }
                                updateDialog.dismissDownloadDialog();

                                break;
                            case R.id.dialog_update_later:
                                updateDialog.dismissDownloadDialog();

                                break;
                            default:
                                break;
                        }
                    }
                }
        );
    }

    /**
     * Asks before an update download on a non-Wi-Fi connection. Only the positive button starts
     * it, and the negative one just closes the dialog.
     */
    private void showNotWifiDialog(final UpdateChecker updateChecker) {
        if (updateNetDialog != null && updateNetDialog.isShowing()) {
            return;
        }

        updateNetDialog = new MaterialDialog.Builder(getActivity()).title(R.string.app_name).content(R.string.update_net_tip).negativeText(R.string.dialog_cancel).positiveText(R.string.dialog_ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                UpdateManager.startDownload(sharkApplication.appContext, updateChecker);
            }
        }).build();

        updateNetDialog.show();
    }


    /**
     * doInBackground fetches the configured updater off the main thread. onPostExecute then runs
     * handleUpdateResult on the main thread, where the check and its dialogs are started.
     */
    class UpdateCheckTask extends AsyncTask<Object, Object, UpdateChecker> {

        @Override
        protected UpdateChecker doInBackground(Object[] params) {
            return loadUpdateInfo(params);
        }

        @Override
        protected void onPostExecute(UpdateChecker result) {
            handleUpdateResult(result);
        }

        // get the update checker from local settings
        protected UpdateChecker loadUpdateInfo(Object... params) {
            // Uses the application context, so the lookup does not hold the activity during
            // background work.
            return UpdateManager.getUpdater(sharkApplication.appContext);
        }

        protected void handleUpdateResult(final UpdateChecker updateChecker) {
            super.onPostExecute(updateChecker);
            Log.i("test", "update channel " + updateChecker.getClass().getSimpleName());

            // The callback acts only while the fragment is attached. The results need getActivity
            // for toasts, dialogs and findPreference.
            updateChecker.checkUpdate(sharkApplication.appContext, new UpdateChecker.UpdateCallback() {

                @Override
                public void onResult(UpdateChecker.UpdateStatus result, String msg) {
                    if (SettingsFragment.this.getActivity() != null) {
                        switch (result) {
                            case HAS_UPDATE:
                                // This cast means that when the updater reports HAS_UPDATE, it
                                // must be a WsUpdateChecker.
                                WsUpdateChecker wsUpdateChecker = (WsUpdateChecker) updateChecker;
                                showUpdateDialog(wsUpdateChecker);
                                // Sets app-wide flags so other screens can see the update, and
                                // shows the tip dot on the check-update preference on this screen.
                                sharkApplication.hasUpdate = true;
                                sharkApplication.showUpdateTip = true;
                                // show update dot
                                PreferenceWithTip preferenceTip = (PreferenceWithTip) findPreference(getString(R.string.pref_check_update_key));
                                preferenceTip.showTip();
                                break;
                            case NO_UPDATE:
                                Toast.makeText(getActivity(), getString(R.string.no_update), Toast.LENGTH_SHORT).show();
                                break;
                            case ERROR:
                                // An error reuses the same toast shown when checkUpdate finds no
                                // network.
                                Toast.makeText(getActivity(), getString(R.string.wifi_select), Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                        // Cleared for every result, but only inside the attached check.
                        checkingUpdate = false;
                        Log.i("test", "checkUpdate result = " + result);
                    }
                }

            });
        }
    }

    /**
     * Fills the video list with a built-in default first and then each activity that can open
     * video files. Entries and values are both the labels, so the stored preference is a label and
     * the package is kept by position in videoPlayerPackages. With two handlers found, all three
     * arrays have length 3.
     */
    private void setupVideoPlayerPreference() {
        IconListPreference listPreference = (IconListPreference) findPreference(getString(R.string.pref_player_video_key));

        listPreference.setOnPreferenceChangeListener(this);

        Intent intentCategoryVideo = new Intent(Intent.ACTION_VIEW);
        intentCategoryVideo.addCategory(Intent.CATEGORY_DEFAULT);
        intentCategoryVideo.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // A file URI with a video MIME type makes the query find activities that open local video
        // files. MATCH_DEFAULT_ONLY keeps only those declaring CATEGORY_DEFAULT.
        intentCategoryVideo.setDataAndType(Uri.fromFile(new File("")), "video/*");

        PackageManager packageMgr = getActivity().getPackageManager();

        List<ResolveInfo> infos = packageMgr.queryIntentActivities(intentCategoryVideo, PackageManager.MATCH_DEFAULT_ONLY);

        String defaultLabel = getString(R.string.pref_player_video_defualt);

        if (infos != null && infos.size() > 0) {
            CharSequence[] entriesValue = new CharSequence[infos.size() + 1];
            videoPlayerPackages = new CharSequence[infos.size() + 1];
            Drawable[] icons = new Drawable[infos.size() + 1];

            entriesValue[0] = defaultLabel;
            videoPlayerPackages[0] = defaultLabel;
            // The default entry uses the app's own launcher icon, since it has no ResolveInfo to
            // load one from.
            icons[0] = getResources().getDrawable(R.mipmap.ic_launcher);
            for (int i = 0; i < infos.size(); i++) {
                ResolveInfo info = infos.get(i);
                entriesValue[i + 1] = info.loadLabel(packageMgr).toString();
                videoPlayerPackages[i + 1] = info.activityInfo.packageName;
                icons[i + 1] = info.loadIcon(packageMgr);
            }
            listPreference.setEntries(entriesValue);
            listPreference.setEntryValues(entriesValue);
            listPreference.setIcons(icons);
            listPreference.setValues(entriesValue);
            listPreference.setLabels(entriesValue);
            // A missing stored value falls back to the default label, which is always at index 0.
            String player = prefs.getString(getActivity().getString(R.string.pref_player_video_key), defaultLabel);


            if (!TextUtils.isEmpty(player)) {
                // A stored label that is no longer among the entries, for example a player that is
                // no longer installed, resets the choice to the default. setValueIndex also stores
                // that default.
                int indexValue = listPreference.findIndexOfValue(player);
                if (indexValue > -1 && indexValue < entriesValue.length) {
                    listPreference.setSelectedIndex(indexValue);
                    listPreference.setSummary(entriesValue[indexValue]);
                } else {
                    listPreference.setValueIndex(0);
                    listPreference.setSelectedIndex(0);
                }
            } else {
                listPreference.setValueIndex(0);
                listPreference.setSelectedIndex(0);
            }

        } else {
            // With no handler only the default entry is offered, and the package list holds
            // just the default label.
            DebugLog.warn("infos == null");
            // With no handlers, only the default entry is offered, and the package array holds
            // just the default label.
            videoPlayerPackages = new CharSequence[]{defaultLabel};
            listPreference.setEntries(new String[]{defaultLabel});
            listPreference.setEntryValues(new String[]{defaultLabel});
        }

    }

    private void setupAudioPlayerPreference() {
        IconListPreference listPreference = (IconListPreference) findPreference(getString(R.string.pref_player_audio_key));

        listPreference.setOnPreferenceChangeListener(this);

        Intent intentCategoryAudio = new Intent(Intent.ACTION_VIEW);
        intentCategoryAudio.addCategory(Intent.CATEGORY_DEFAULT);
        intentCategoryAudio.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The audio MIME type selects activities that open local audio files.
        intentCategoryAudio.setDataAndType(Uri.fromFile(new File("")), "audio/*");

        PackageManager packageMgr = getActivity().getPackageManager();

        List<ResolveInfo> infos = packageMgr.queryIntentActivities(intentCategoryAudio, PackageManager.MATCH_DEFAULT_ONLY);

        String defaultLabel = getString(R.string.pref_player_audio_defualt);

        if (infos != null && infos.size() > 0) {
            CharSequence[] entriesValue = new CharSequence[infos.size() + 1];
            audioPlayerPackages = new CharSequence[infos.size() + 1];
            Drawable[] icons = new Drawable[infos.size() + 1];

            entriesValue[0] = defaultLabel;
            audioPlayerPackages[0] = defaultLabel;
            icons[0] = getResources().getDrawable(R.mipmap.ic_launcher);

            for (int i = 0; i < infos.size(); i++) {
                ResolveInfo info = infos.get(i);
                entriesValue[i + 1] = info.loadLabel(packageMgr).toString();
                audioPlayerPackages[i + 1] = info.activityInfo.packageName;
                icons[i + 1] = info.loadIcon(packageMgr);
            }
            listPreference.setEntries(entriesValue);
            listPreference.setEntryValues(entriesValue);
            listPreference.setIcons(icons);
            listPreference.setValues(entriesValue);
            listPreference.setLabels(entriesValue);

            // A missing stored value falls back to the default audio label at index 0.
            String player = prefs.getString(getActivity().getString(R.string.pref_player_audio_key), defaultLabel);


            if (!TextUtils.isEmpty(player)) {
                int indexValue = listPreference.findIndexOfValue(player);
                if (indexValue > -1 && indexValue < entriesValue.length) {
                    listPreference.setSelectedIndex(indexValue);
                    listPreference.setSummary(entriesValue[indexValue]);
                } else {
                    listPreference.setValueIndex(0);
                    listPreference.setSelectedIndex(0);
                }
            } else {
                listPreference.setValueIndex(0);
                listPreference.setSelectedIndex(0);
            }

        } else {
            DebugLog.warn("infos == null");
            audioPlayerPackages = new CharSequence[]{defaultLabel};
            listPreference.setEntries(new String[]{defaultLabel});
            listPreference.setEntryValues(new String[]{defaultLabel});
        }

    }

    /**
     * Always offers a default folder under external storage. A second, app-specific folder is
     * added only when the storage checks pass and that directory exists. The list shows labels
     * from resource arrays and stores the paths.
     */
    private void setupDownloadPathPreference() {
        IconListPreference listPreference = (IconListPreference) findPreference(getString(R.string.pref_download_path_key));

        listPreference.setOnPreferenceChangeListener(this);

        List<String> storagePaths = StoragePathUtil.getStoragePaths();
        String envRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        // For an external root of "/storage/emulated/0", this gives "/storage/emulated/0/shark/".
        String defaultPath = String.format(Locale.US, "%s/shark/", envRoot);
        String storageRoot = FileUtils.getStorageRoot(getActivity(), true);
        // Entry labels come from resource arrays and must match entryValues in count: one label
        // here, two for download_path_key.
        CharSequence[] entries = getResources().getTextArray(R.array.download_path_default_key);
        CharSequence[] entryValues = {defaultPath};
        // The app-specific entry needs at least one storage path and a non-empty storage root that
        // does not contain "Private".
        if (storagePaths != null && storagePaths.size() > 0 && storageRoot != null && !TextUtils.isEmpty(storageRoot) && !storageRoot.contains("Private")) {
            // With root "/storage/X", this gives "/storage/X/Android/data/" followed by the
            // package name and "/".
            String appDataPath = String.format(Locale.US, "%s/Android/data/%s/", storageRoot, getActivity().getPackageName());
            if (appDataPath.contains(getActivity().getPackageName())) {
                File appDataDir = new File(appDataPath);
                if (!appDataDir.exists()) {
                    DebugLog.warn("init file path:" + appDataPath);
                    // Called for its side effect: getExternalCacheDir creates the app's external
                    // directory tree when it is missing. The returned path is not used.
                    if (getActivity() != null && getActivity().getExternalCacheDir() != null)
                        getActivity().getExternalCacheDir().getAbsolutePath();
                }
                // Checked again after the creation attempt. The two-entry array is used only when
                // the directory now exists.
                if (appDataDir.exists()) {
                    entries = getResources().getTextArray(R.array.download_path_key);
                    entryValues = new CharSequence[]{defaultPath, appDataPath};
                } else {
                    DebugLog.warn("path null exsit");
                }
            }
        }

        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValues);

        // Makes sure the XML default for the download path is stored before it is read below.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

        String filepath = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getActivity().getString(R.string.pref_download_path_key), "");

        // A stored path that matches an entry becomes the selected entry. A stored path with no
        // match leaves the selection as it is. An empty value selects and stores the first entry,
        // the default folder.
        if (!TextUtils.isEmpty(filepath)) {
            int index = listPreference.findIndexOfValue(filepath);
            if (index > -1 && index < entryValues.length) {
                listPreference.setSelectedIndex(index);
            }
        } else {
            listPreference.setValueIndex(0);
            listPreference.setSelectedIndex(0);
        }
    }
}
