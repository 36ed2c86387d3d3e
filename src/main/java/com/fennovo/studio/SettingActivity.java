/*
 * Shows the app's settings through SettingsFragment and keeps each preference's summary line
 * showing its stored value. The keys are read from string resources in initData. onResume
 * registers this activity as a SharedPreferences listener and refreshes six summaries, and onPause
 * unregisters it, so live updates happen only while the screen is in front. The menu offers a
 * share action handled by ShareHelper.
 */
package com.fennovo.studio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.fennovo.fac.R;
import com.fennovo.studio.download.ShareHelper;
import com.fennovo.studio.fragment.SettingsFragment;
import com.fennovo.studio.util.Analytics;

public class SettingActivity extends BaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Fragment whose preference screen supplies both the SharedPreferences and the Preference
     * objects updated here.
     */
    private SettingsFragment settingsFragment;
    /**
     * Preference keys resolved from resources in initData; onResume and the change callback
     * compare against them, so they must be set first.
     */
    private String downloadPathKey;
    private String maxDownloadTaskKey;
    private String wifiDownloadOnlyKey;
    private String smartClipboardKey;
    private String playerVideoKey;
    private String playerAudioKey;
    private ShareHelper shareHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupToolbar(this, R.string.settings);
    }

    @Override
    protected void initLayout() {
        settingsFragment = new SettingsFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.ll_content, settingsFragment)
                .commit();
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        downloadPathKey = getString(R.string.pref_download_path_key);
        maxDownloadTaskKey = getString(R.string.pref_max_download_task_key);
        wifiDownloadOnlyKey = getString(R.string.pref_wifi_download_only_key);
        smartClipboardKey = getString(R.string.pref_smart_clipboard_key);
        playerVideoKey = getString(R.string.pref_player_video_key);
        playerAudioKey = getString(R.string.pref_player_audio_key);

        shareHelper = new ShareHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPref = settingsFragment.getPreferenceScreen().getSharedPreferences();
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        // The two switches show enabled or disabled; the other four show their stored string as
        // is.
        updateBooleanSummary(sharedPref, wifiDownloadOnlyKey);
        updateBooleanSummary(sharedPref, smartClipboardKey);

        updateStringSummary(sharedPref, maxDownloadTaskKey);
        updateStringSummary(sharedPref, downloadPathKey);
        updateStringSummary(sharedPref, playerVideoKey);
        updateStringSummary(sharedPref, playerAudioKey);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPref = settingsFragment.getPreferenceScreen().getSharedPreferences();
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only four keys refresh live; the two player keys are refreshed only in onResume, and other
     * keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(downloadPathKey)) {
            updateStringSummary(sharedPreferences, key);
        }
        else if(key.equals(wifiDownloadOnlyKey))
            updateBooleanSummary(sharedPreferences, key);
        else if (key.equals(maxDownloadTaskKey))
            updateStringSummaryWithDefault(sharedPreferences, key, getString(R.string.pref_max_download_task_default));
        else if (key.equals(smartClipboardKey))
            updateBooleanSummary(sharedPreferences, key);
    }

    private void updateBooleanSummary(SharedPreferences sharedPref, String key) {
        Preference pref = settingsFragment.findPreference(key);
        // A missing key counts as false, so the summary reads disabled.
        boolean enable = sharedPref.getBoolean(key, false);
        pref.setSummary(enable? getString(R.string.pref_value_enabled) : getString(R.string.pref_value_disabled));
    }

    private void updateStringSummary(SharedPreferences sharedPref, String key) {
        Preference pref = settingsFragment.findPreference(key);
        // A missing key gives an empty summary.
        String value = sharedPref.getString(key, "");
        pref.setSummary(value);
    }

    /**
     * Used only by the change callback for the max-task key. A removed value shows the resource
     * default here, whereas onResume uses updateStringSummary and shows an empty summary.
     */
    private void updateStringSummaryWithDefault(SharedPreferences sharedPref, String key, String defaultValue) {
        Preference pref = settingsFragment.findPreference(key);
        String value = sharedPref.getString(key, defaultValue);
        pref.setSummary(value);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens a share chooser with the app's share subject and text from resources, then
            // logs the share to both analytics counters.
            case R.id.action_share:
                String chooserTitle = getResources().getString(R.string.web_share);
                shareHelper.share(chooserTitle, getResources().getString(R.string.share_app_subject), getResources().getString(R.string.share_app_content));
                Analytics.logCountEvent("Event_Share", "ES_Count", "ES_SettingShare");
                Analytics.logPersonEvent("Event_Share", "ES_Person", "ES_SettingShare");
                break;
        }
        // Every item, share included, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
