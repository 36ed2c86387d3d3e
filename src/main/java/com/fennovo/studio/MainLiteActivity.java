/*
 * Runs the app's main screen: a URL box, shortcut tiles and header buttons that open an in-app web
 * view or the search, download list, settings and feedback screens, plus an overflow popup, an
 * interstitial ad and a native ad. The initLayout, initView and initData overrides build it, and
 * shared text arriving at launch or through onNewIntent is forwarded to WebViewActivity. initData
 * registers with EventBus so that onWebSiteUpdate can reload the site list, loads the sites, may
 * start ClipboardService and prepares both ads. Pressing back shows the interstitial if it has
 * loaded, and closing that ad finishes the screen.
 */
package com.fennovo.studio;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.logging.core.DebugLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.fennovo.fac.R;
import com.fennovo.studio.bean.RequestSiteInfo;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.download.SiteManager;
import com.fennovo.studio.service.ClipboardService;
import com.fennovo.studio.website.WebsiteSync;
import com.fennovo.studio.util.Analytics;
import com.fennovo.studio.util.FileNames;
import com.fennovo.studio.util.PrefStore;
import com.fennovo.studio.util.UrlValidator2;
import com.fennovo.studio.view.DownloadDialogs;

import io.github.tortetor.music.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainLiteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Application-wide site list, loaded in initData and loaded again on every RequestSiteInfo
     * event.
     */
    private SiteManager websiteManager;
    /**
     * Built in initView, shown below the header overflow button, and dismissed after settings or
     * feedback is chosen from it.
     */
    private PopupWindow overflowPopup;
    /**
     * Holds the address the user types; it is read only when the main download button is clicked.
     */
    private EditText urlInput;

    /**
     * Native express ad
     */
    private com.google.android.gms.ads.NativeExpressAdView nativeAdView;
    /**
     * Taken from nativeAdView in initNativeAd; the native ad listener asks it whether a loaded ad
     * holds video.
     */
    private VideoController videoController;
    /**
     * Created in initInterstitialAd. onKeyDown uses it without a null check, so initData must have
     * run before any key press reaches this screen.
     */
    private InterstitialAd interstitialAd;

    /**
     * Stores the one-time flags for the main-mask migration and for the two guide pages.
     */
    private PrefStore prefsHelper;
    /**
     * onResume uses it without a null check, so it must be created before the screen first
     * resumes. onDestroy dismisses it.
     */
    private DownloadDialogs downloadDialogs;

    @Override
    protected void initLayout() {

        // Keeps the display on for as long as this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main_lite);

        // A launch that carries shared text goes straight on to the web view. Later shares arrive
        // through onNewIntent instead.
        handleShareIntent(getIntent());
    }

    @Override
    protected void initView() {
        // The layout is inflated with no parent because it becomes the PopupWindow's own content,
        // sized to wrap that content.
        View popupView = getLayoutInflater().inflate(R.layout.pop_overflow, null);
        // The final true makes the popup focusable, so it receives touches and the back key while
        // it is open.
        overflowPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        overflowPopup.setTouchable(true);
        overflowPopup.setOutsideTouchable(true);
        // The background is a drawable with no bitmap, so it draws nothing. It is set so the
        // outside-touch dismissal enabled above has a background to work with on older platform
        // versions.
        overflowPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

        // The popup items share this activity's onClick. Their cases there also dismiss the popup.
        popupView.findViewById(R.id.action_settings).setOnClickListener(this);
        popupView.findViewById(R.id.action_feedback).setOnClickListener(this);

        urlInput = (EditText) findViewById(R.id.main_input);

        // Every header button and site tile is sent to the onClick switch, which picks the action
        // by view id.
        findViewById(R.id.header_search).setOnClickListener(this);
        findViewById(R.id.header_download).setOnClickListener(this);
        findViewById(R.id.header_overflow).setOnClickListener(this);
        findViewById(R.id.main_facebook).setOnClickListener(this);
        findViewById(R.id.main_vimeo).setOnClickListener(this);
        findViewById(R.id.main_instagram).setOnClickListener(this);
        findViewById(R.id.main_vk).setOnClickListener(this);
        findViewById(R.id.main_more).setOnClickListener(this);
        findViewById(R.id.main_twitter).setOnClickListener(this);
        findViewById(R.id.main_vine).setOnClickListener(this);
        findViewById(R.id.main_download).setOnClickListener(this);

        // The flag is written before clearOldPlayerPrefs runs, so the clear happens only while the
        // flag still reads false.
        prefsHelper = new PrefStore(MainLiteActivity.this);
        // migrate old player prefs once
        if (!prefsHelper.getBoolean("key_show_main_mask")) {
            prefsHelper.putBoolean("key_show_main_mask", true);
            clearOldPlayerPrefs();
        }
    }

    /**
     * 目的：移除原用于存储自定义播放器的偏好值
     */
    private void clearOldPlayerPrefs() {
        // Video and then audio: when the player key holds a value, the matching package key is
        // reset to its default string resource and the player key is emptied. On later runs that
        // value reads as empty and both keys are left alone.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //视频播放器偏好
        String playerVideo = preferences.getString(getString(R.string.pref_player_video_key), "");
        DebugLog.debug("playerVideo: " + playerVideo);
        if (!TextUtils.isEmpty(playerVideo)) {//有自定播放器
            preferences.edit().putString(getString(R.string.pref_player_video_pkg_key),
                    getString(R.string.pref_player_video_defualt)).apply();
            // This logs the value that is about to be cleared, because the player key is emptied
            // only by the next edit.
            DebugLog.debug("pref_player_video_key: " + preferences.getString(getString(R.string.pref_player_video_key), ""));
            //清空偏好值
            preferences.edit().putString(getString(R.string.pref_player_video_key),
                    "").apply();
        }

        //音频播放器偏好
        String playerAudio = preferences.getString(getString(R.string.pref_player_audio_key), "");
        if (!TextUtils.isEmpty(playerAudio)) {//有自定播放器
            preferences.edit().putString(getString(R.string.pref_player_audio_pkg_key),
                    getString(R.string.pref_player_audio_defualt)).apply();
            DebugLog.debug("pref_player_audio_key: " + preferences.getString(getString(R.string.pref_player_audio_key), ""));
            //清空偏好值
            preferences.edit().putString(getString(R.string.pref_player_audio_key),
                    "").apply();
        }
    }

    @Override
    protected void initData() {
        // onDestroy undoes this. While registered, onWebSiteUpdate receives RequestSiteInfo
        // events.
        EventBus.getDefault().register(this);

        // The boolean result is ignored here. The outcome of the request arrives in
        // onRequestPermissionsResult.
        requestStoragePermissions(this);

        downloadDialogs = new DownloadDialogs(this);

        // Held through the application context, so the manager does not keep this activity alive.
        websiteManager = SiteManager.getInstance(getApplicationContext());
        websiteManager.loadSites();

        // attach clipboard service when preference is enabled
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The smart-clipboard setting reads true when it was never saved, so a fresh install
        // starts the service.
        if (preferences.getBoolean(getString(R.string.pref_smart_clipboard_key), true)) {
            startService(new Intent(this, ClipboardService.class));
        }

        WebsiteSync.getInstance().checkForUpdate();
        WebsiteSync.getInstance().fetchNeedUpdateSites();

        // These four lines only write FileNames.toFileName results to the log under the tag
        // "tracer". Nothing else reads them.
        Log.d("tracer", "gomovies-----" + FileNames.toFileName("script_gomovies"));
        Log.d("tracer", "goplay-----" + FileNames.toFileName("script_goplay"));
        Log.d("tracer", "sapo-----" + FileNames.toFileName("script_sapo"));
        Log.d("tracer", "iplt20-----" + FileNames.toFileName("script_iplt20"));

        // initNativeAd looks up R.id.adView, so it depends on the layout set in initLayout.
        initInterstitialAd();
        initNativeAd();
    }

    @Override
    protected void onResume() {
        DebugLog.debug("onResume");
        super.onResume();
        // The flag lives on the application object and is turned off in onDestroy. Until then,
        // every resume dismisses any open download dialog.
        if (sharkApplication.isFirstLaunch) {
            downloadDialogs.dismissDownloadDialog();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.debug("onNewIntent");
        super.onNewIntent(intent);
        handleShareIntent(intent);
    }

    /**
     * A null intent, or an EXTRA_TEXT that is missing or empty, only logs a warning. Otherwise the
     * text goes to WebViewActivity as is under EXTRA_TEXT, with no URL check here, whereas typed
     * addresses are sent as a WebsiteBean.
     */
    private void handleShareIntent(Intent intent) {
        if (intent == null) {
            DebugLog.warn("intent null!");
            return;
        }

        String shareUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
        DebugLog.debug("URL share:" + shareUrl);
        if (shareUrl == null || TextUtils.isEmpty(shareUrl)) {
            DebugLog.warn("Intent.EXTRA_TEXT null!");
            return;
        }

        Intent webViewIntent = new Intent(MainLiteActivity.this, WebViewActivity.class);
        webViewIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(webViewIntent);
        DebugLog.debug("startActivity---");
    }

    /**
     * Delivered on the main thread, so loadSites runs there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebSiteUpdate(RequestSiteInfo event) {
        websiteManager.loadSites();
    }

    @Override
    protected void onDestroy() {
        // The activity unregisters first so no event reaches it while it is being torn down.
        // Clearing isFirstLaunch afterwards stops later instances from dismissing the dialog in
        // onResume.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        sharkApplication.isFirstLaunch = false;
        //防止窗口泄漏
        if (downloadDialogs != null) {
            downloadDialogs.dismissDownloadDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item starts its screen, but the method still returns whatever super returns,
        // not true.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.action_feedback:
                startActivity(new Intent(MainLiteActivity.this, FeedbackActivity.class));
                break;
            case R.id.action_search:
                startActivity(new Intent(MainLiteActivity.this, SearchActivity.class));
                break;
            case R.id.action_download:
                startActivity(new Intent(MainLiteActivity.this, DownloadListActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_overflow:
                // The y offset lifts the popup by the anchor's height and then lowers it by 3dp.
                // For example, a 48px button at density 2 gives -48 + 6 = -42, so the popup's top
                // sits 6px below the button's top and covers the button.
                overflowPopup.showAsDropDown(v, 0,
                        -v.getHeight() + DensityUtil.dpToPx(MainLiteActivity.this, 3.0F));
                break;
            case R.id.header_search:
                startActivity(new Intent(MainLiteActivity.this, SearchActivity.class));
                // Each header and popup action logs both a count event and a person event under
                // the same event name and its own label.
                Analytics.logCountEvent("Event_BasicFunctionUsed", "BFU_Count", "BFU_Search");
                Analytics.logPersonEvent("Event_BasicFunctionUsed", "BFU_Person", "BFU_Search");
                break;
            case R.id.header_download:
                startActivity(new Intent(MainLiteActivity.this, DownloadListActivity.class));
                Analytics.logCountEvent("Event_BasicFunctionUsed", "BFU_Count", "BFU_Download");
                Analytics.logPersonEvent("Event_BasicFunctionUsed", "BFU_Person", "BFU_Download");
                break;
            case R.id.main_download:
                // Trimming first means an input of spaces counts as empty and shows the enter-URL
                // toast.
                String url = urlInput.getText().toString().trim();
                if (!TextUtils.isEmpty(url)) {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    // pass valid urls to WebView to handle
                    if (!UrlValidator2.isValidUrl(url)) {
                        // The prefixed address failed UrlValidator2, so the toast is shown and
                        // return ends onClick without opening anything.
                        showToast(R.string.url_not_valid);
                        return;
                    }
                    Intent intent = new Intent(MainLiteActivity.this, WebViewActivity.class);
                    intent.putExtra("key_website_bean", new WebsiteBean("", url));
                    startActivity(intent);
                } else {
                    showToast(R.string.enter_url);
                }
                break;
            case R.id.main_vimeo:
                Intent intent = new Intent(MainLiteActivity.this, WebViewActivity.class);
                // address() lets a saved preference replace the built-in default for each site.
                intent.putExtra("key_website_bean", new WebsiteBean("", address("vimeo_url", "https://vimeo.com/")));
                startActivity(intent);
                break;
            case R.id.main_facebook:
                Intent facebookIntent = new Intent(MainLiteActivity.this, WebViewActivity.class);
                //flag:只第一次进入显示引导页，之后直接进入Facebook网页
                if (prefsHelper != null
                        && !prefsHelper.getBoolean("key_show_facebook_guide")) {
                    prefsHelper.putBoolean("key_show_facebook_guide", true);
                    facebookIntent.putExtra("key_website_bean",
                            new WebsiteBean("", address("facebook_guide_url", "http://vendor.example/mobilePlatform/facebook_guide.html")));
                } else {
                    facebookIntent.putExtra("key_website_bean",
                            new WebsiteBean("", address("facebook_url", "https://m.facebook.com/")));
                }
                startActivity(facebookIntent);
                break;
            case R.id.main_instagram:
                Intent instaIntent = new Intent(MainLiteActivity.this, WebViewActivity.class);
                //flag:只第一次进入显示引导页，之后直接进入Instagram网页
                if (prefsHelper != null
                        && !prefsHelper.getBoolean("key_show_instagram_guide")) {
                    prefsHelper.putBoolean("key_show_instagram_guide", true);
                    instaIntent.putExtra("key_website_bean",
                            new WebsiteBean("", address("instagram_guide_url", "http://vendor.example/mobilePlatform/instagram_guide.html")));
                } else {
                    instaIntent.putExtra("key_website_bean",
                            new WebsiteBean("", address("instagram_url", "https://www.instagram.com/")));
                }
                startActivity(instaIntent);
                break;
            case R.id.main_vk:
                Intent vkIntent = new Intent(MainLiteActivity.this, WebViewActivity.class);
                vkIntent.putExtra("key_website_bean",
                        new WebsiteBean("", address("vk_url", "http://vk.com/")));
                startActivity(vkIntent);
                break;
            case R.id.main_vine:
                Intent vineIntent = new Intent(MainLiteActivity.this, WebViewActivity.class);
                vineIntent.putExtra("key_website_bean",
                        new WebsiteBean("", address("vine_url", "https://vine.co/")));
                startActivity(vineIntent);
                break;
            case R.id.main_more:
                // ACTION_VIEW hands the address to an outside app. When no app can open it, the
                // ActivityNotFoundException is caught and a toast is shown instead.
                Intent moreIntent = null;
                try {
                    moreIntent = new Intent(Intent.ACTION_VIEW);
                    moreIntent.setData(Uri.parse(address("more_apps_url", "https://www.vendor.example/")));
                    startActivity(moreIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(MainLiteActivity.this, R.string.intent_tips,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.main_twitter:
                Intent twitterIntent = new Intent(MainLiteActivity.this, WebViewActivity.class);
                twitterIntent.putExtra("key_website_bean",
                        new WebsiteBean("", address("twitter_url", "http://mobile.twitter.com/")));
                startActivity(twitterIntent);
                break;
            // Does the same as the menu item, and also closes the overflow popup the click came
            // from.
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                if (overflowPopup != null) {
                    overflowPopup.dismiss();
                }
                Analytics.logCountEvent("Event_BasicFunctionUsed", "BFU_Count", "BFU_Setting");
                Analytics.logPersonEvent("Event_BasicFunctionUsed", "BFU_Person", "BFU_Setting");
                break;
            case R.id.action_feedback:
                startActivity(new Intent(MainLiteActivity.this, FeedbackActivity.class));
                if (overflowPopup != null) {
                    overflowPopup.dismiss();
                }
                Analytics.logCountEvent("Event_BasicFunctionUsed", "BFU_Count", "BFU_Feedback");
                Analytics.logPersonEvent("Event_BasicFunctionUsed", "BFU_Person", "BFU_Feedback");
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean value = true;
        // Back never reaches super. It either takes the interstitial branch or finishes. In the
        // interstitial branch, finishing is left to the ad listener's onAdClosed(), which finishes
        // on close. Other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                finish();
            }
        } else {
            // Keys other than back get super's result. Back always returns true, because value is
            // never changed on that path.
            value = super.onKeyDown(keyCode, event);
        }
        return value;
    }

    private void initInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // A default request with no targeting. The listener set below logs each load result.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // The listener is attached after loadAd. Its onAdClosed() callback finishes the activity, so
        // closing the interstitial shown on back ends this screen.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("TAG", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("TAG", "onAdFailedToLoad:" + errorCode);
            }

            @Override
            public void onAdOpened() {
                Log.i("TAG", "onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                Log.i("TAG", "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                Log.i("TAG", "onAdClosed");
                finish();
            }
        });
    }

    /** An address the screen opens: a setting whose default is the address given here. */
    private String address(String key, String defaultAddress) {
        // Reads the default shared preferences. When the key was never saved, defaultAddress is
        // returned.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(key, defaultAddress);
    }

    /**
     * Below Android M both values stay PERMISSION_GRANTED, so the result is true. A null activity
     * returns false. On M and later, read and write must both be granted.
     */
    public static boolean hasStoragePermission(Activity activity) {
        boolean result = false;

        if (activity != null) {
            int readPermission = PackageManager.PERMISSION_GRANTED;
            int writePermission = PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                writePermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                readPermission = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            result = (writePermission == PackageManager.PERMISSION_GRANTED &&
                    readPermission == PackageManager.PERMISSION_GRANTED);
        }

        return result;
    }

    /**
     * Requests the storage permissions that are not granted yet.
     *
     * @param activity
     * @return true if a missing permission needs no rationale
     */
    public static boolean requestStoragePermissions(Activity activity) {
        // Below M, or with a null activity, nothing is requested and false is returned.
        boolean isCanRequest = false;

        if (null != activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int writePermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int readPermission = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                activity.checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);

                List<String> permission = new ArrayList<>();
                // Only the permissions still missing are collected. For example, if write is
                // granted and read is not, a one-item array is requested.
                if (writePermission != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        isCanRequest = true;
                    }
                }

                if (readPermission != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        isCanRequest = true;
                    }
                }

                if (!permission.isEmpty()) {
                    // requestPermissions will call onRequestPermissionsResult
                    activity.requestPermissions(permission.toArray(new String[permission.size()]), 101);
                }
            }
        }

        return isCanRequest;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is only passed on to super. This class does not act on the grant results
        // itself.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Native express ad
     */
    private void initNativeAd() {
        // Gets the ad view defined in the layout.
        nativeAdView = (com.google.android.gms.ads.NativeExpressAdView) findViewById(R.id.adView);

        // Set the video options.
        nativeAdView.setVideoOptions(new VideoOptions.Builder()
                .setStartMuted(true)
                .build());

        // The controller is read before the ad listener is set, because that listener's
        // onAdLoaded() queries it when an ad arrives.
        videoController = nativeAdView.getVideoController();
        // Register for lifecycle events on the dedicated video controller.
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                Log.d("DownloadList", "Video playback is finished.");
                super.onVideoEnd();
            }
        });

        // This listener only logs whether the loaded ad has video. It relies on videoController
        // having been set just above.
        nativeAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Check if the ad contains a video asset.
                if (videoController.hasVideoContent()) {
                    Log.d("DownloadList", "Received an ad that contains a video asset.");
                } else {
                    Log.d("DownloadList", "Received an ad that does not contain a video asset.");
                }
            }
        });

        // Start loading ads here...
        nativeAdView.loadAd(new AdRequest.Builder().build());
    }
}
