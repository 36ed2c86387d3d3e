/*
 * Home screen of the app: a three-column grid of website tiles from SiteManager, header buttons
 * and an overflow popup that open settings, feedback, search and the download list, and a floating
 * button that opens a URL input dialog prefilled from the clipboard. initView builds the adapter,
 * popup and first-run guide mask, and initData then fills the adapter with sites and wires tile
 * clicks, so initView must run first. Text shared in through launch or new intents is forwarded to
 * WebViewActivity. EventBus events reload or refresh the site list. The fabExpanded flag is shared
 * by the fab click handler, expandFab, collapseFab and the input dialog's dismiss listener.
 */
package com.fennovo.studio;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.core.DebugLog;
import com.fennovo.fac.R;
import com.fennovo.studio.adapter.WebsiteAdapter2;
import com.fennovo.studio.bean.RequestSiteInfo;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.download.SiteManager;
import com.fennovo.studio.service.ClipboardService;
import com.fennovo.studio.util.Analytics;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.FileNames;
import com.fennovo.studio.util.PrefStore;
import com.fennovo.studio.util.UrlValidator2;
import com.fennovo.studio.view.DownloadDialogs;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick implementation serves the header buttons, the overflow popup items and the guide
 * mask, and it branches on the clicked view's id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * True from expandFab until collapseFab; the fab click handler reads it to choose which to
     * run, and the input dialog's dismiss listener sets it back through collapseFab.
     */
    private boolean fabExpanded;
    private WebsiteAdapter2 adapter;
    private PopupWindow overflowPopup;
    /**
     * Only one input dialog is kept; showInputDialog builds no new one while this one is showing.
     */
    private Dialog inputDialog;
    private View fab;
    private PrefStore prefHelper;
    /**
     * First-run guide overlay; while it is up, the fab is shown only after the mask is tapped.
     */
    private View maskView;
    private SiteManager siteManager;
    private DownloadDialogs downloadDialogs;

    /**
     * Passed to requestPermissions and handed back to onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 101;

    @Override
    protected void initLayout() {

        // Keeps the display awake for as long as this activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // Handles text shared with the launch intent; onNewIntent does the same for intents
        // delivered to an existing instance.
        handleShareIntent(getIntent());
    }

    /**
     * 初始化view相关变量
     */
    @Override
    protected void initView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.main_recyclerview);
        adapter = new WebsiteAdapter2(this);
        recyclerView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        int space = getResources().getDimensionPixelOffset(R.dimen.main_item_space);
        // The spacing decoration is an inner class of the adapter, so it is created through the
        // adapter instance.
        recyclerView.addItemDecoration(adapter.new ItemSpaceDecoration(space));
        // Out of the three spans, items of view type 1 take two and every other type takes one.
        // For example, a type-1 tile followed by a normal tile fills one row of 3 columns.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case 1:
                        return 2;
                    default:
                        return 1;
                }
            }
        });
        fab = findViewById(R.id.main_fb);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fabExpanded) {
                    collapseFab(view);
                } else {
                    expandFab(view);
                    Analytics.logCountEvent("Event_BasicFunctionUsed", "BFU_Count", "BFU_AddTask");
                    Analytics.logEvent("Event_BasicFunctionUsed", "BFU_Person", "BFU_AddTask");
                }
            }
        });

        // Inflated without a parent, so the popup takes its size from WRAP_CONTENT on both axes.
        View popupView = getLayoutInflater().inflate(R.layout.pop_overflow, null);
        overflowPopup = new PopupWindow(popupView,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        overflowPopup.setTouchable(true);
        overflowPopup.setOutsideTouchable(true);
        // A non-null background, here an empty BitmapDrawable, is what lets outside touches
        // dismiss the popup on older Android versions.
        overflowPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupView.findViewById(R.id.action_settings).setOnClickListener(this);
        popupView.findViewById(R.id.action_feedback).setOnClickListener(this);

        findViewById(R.id.header_search).setOnClickListener(this);
        findViewById(R.id.header_download).setOnClickListener(this);
        findViewById(R.id.header_overflow).setOnClickListener(this);

        prefHelper = new PrefStore(this);
        maskView = findViewById(R.id.main_mask);
        maskView.setOnClickListener(this);
        // The guide mask is shown only once; on that first run old player preferences are reset
        if (!prefHelper.getBoolean("key_show_main_mask")) {
            maskView.setVisibility(View.VISIBLE);
            prefHelper.putBoolean("key_show_main_mask", true);
            // Runs only on the first-run branch, together with showing the mask.
            resetPlayerPreferences();
        } else {
            maskView.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the video and audio player preferences separately. When a player key holds a
     * non-empty value, its package key is set to the matching default string and the player key is
     * cleared. A missing or empty value leaves both keys untouched. Each write uses apply, so it
     * is saved asynchronously.
     */
    private void resetPlayerPreferences() {
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);
        String playerVideo = defaultSP.getString(getString(R.string.pref_player_video_key), "");
        DebugLog.debug("playerVideo: " + playerVideo);
        if (!TextUtils.isEmpty(playerVideo)) {
            defaultSP.edit().putString(getString(R.string.pref_player_video_pkg_key), getString(R.string.pref_player_video_defualt)).apply();
            // Logs the stored value just before the next line clears it.
            DebugLog.debug("pref_player_video_key: " + defaultSP.getString(getString(R.string.pref_player_video_key), ""));
            defaultSP.edit().putString(getString(R.string.pref_player_video_key), "").apply();
        }
        String playerAudio = defaultSP.getString(getString(R.string.pref_player_audio_key), "");
        if (!TextUtils.isEmpty(playerAudio)) {
            defaultSP.edit().putString(getString(R.string.pref_player_audio_pkg_key), getString(R.string.pref_player_audio_defualt)).apply();
            DebugLog.debug("pref_player_audio_key: " + defaultSP.getString(getString(R.string.pref_player_audio_key), ""));
            defaultSP.edit().putString(getString(R.string.pref_player_audio_key), "").apply();
        }
    }


    @Override
    protected void initData() {
        // Registration here is paired with unregister in onDestroy; the @Subscribe methods below
        // receive events on the main thread.
        EventBus.getDefault().register(this);
        requestStoragePermissions();
        downloadDialogs = new DownloadDialogs(this);
        siteManager = SiteManager.getInstance(getApplicationContext());
        // Sites are loaded before getSites is read into the adapter. The event handlers later
        // reload through siteManager and only notify the adapter, without calling setWebsites
        // again.
        siteManager.loadSites();
        adapter.setWebsites(siteManager.getSites());

        adapter.setOnItemClickListener(new WebsiteAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(WebsiteBean website) {
                // Null items and titles starting with "placeholder" return early, so no navigation
                // or analytics happens for them.
                if (website == null || website.getTitle().startsWith("placeholder"))
                    return;

                // The title picks the route: "shark" opens its URL in an external app via
                // ACTION_VIEW, "addsites" opens AddSitesActivity, and any other title opens
                // WebViewActivity with the bean as an extra.
                if (website.getTitle().equals("shark")) {
                    try {
                        String url = website.getUrl();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, com.fennovo.fac.R.string.intent_tips, Toast.LENGTH_SHORT).show();
                    }
                } else if (website.getTitle().equals("addsites")) {
                    Intent intent = new Intent(MainActivity.this, AddSitesActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("key_website_bean", website);
                    startActivity(intent);
                }
                // Logged for every non-placeholder tile, including a "shark" tap whose external
                // launch failed.
                Analytics.logCountEvent("Event_HomePageSite", "EH_Count", "EH_" + website.getTitle());
                Analytics.logEvent("Event_HomePageSite", "EH_Person", "EH_" + website.getTitle());
            }
        });

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the clipboard service starts when the preference has never been
        // set.
        if (prefs.getBoolean(getString(R.string.pref_smart_clipboard_key), true)) {
            startService(new Intent(this, ClipboardService.class));
        }

        // Debug-logs the file name FileNames derives for each of these script names.
        Log.d("lumen", "123music-----" + FileNames.toFileName("script_123music"));
        Log.d("lumen", "gomovies-----" + FileNames.toFileName("script_gomovies"));
        Log.d("lumen", "goplay-----" + FileNames.toFileName("script_goplay"));
        Log.d("lumen", "sapo-----" + FileNames.toFileName("script_sapo"));
        Log.d("lumen", "iplt20-----" + FileNames.toFileName("script_iplt20"));
    }

    @Override
    protected void onResume() {
        DebugLog.debug("onResume");
        super.onResume();
        // isFirstLaunch is cleared in onDestroy, so only the first instance in a process dismisses
        // the download dialog on resume.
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
     * Takes EXTRA_TEXT from the intent and, when it is non-empty, starts WebViewActivity with the
     * same text under the same extra key. A null intent or missing or empty text only logs a
     * warning and opens nothing.
     */
    private void handleShareIntent(Intent intent) {
        if (intent == null) {
            DebugLog.warn("intent null!");
        } else {
            String url = intent.getStringExtra(Intent.EXTRA_TEXT);
            DebugLog.debug("URL share:" + url);

            if (url != null && !TextUtils.isEmpty(url)) {
                Intent webViewIntent = new Intent(this, WebViewActivity.class);
                webViewIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(webViewIntent);
                DebugLog.debug("startActivity---");
            } else {
                DebugLog.warn("Intent.EXTRA_TEXT null!");
            }
        }
    }

    /**
     * EventBus matches on parameter type, so any posted WebsiteBean triggers this. The bean itself
     * is not used; only the selected sites are refreshed and the grid redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebsiteSelectEvent(WebsiteBean website) {
        siteManager.updateSelectedSites();
        adapter.notifyDataSetChanged();
    }

    /**
     * A posted RequestSiteInfo makes the full site list reload before the grid is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebSiteUpdate(RequestSiteInfo requestSiteInfo) {
        siteManager.loadSites();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops events from reaching this activity while it is being torn
        // down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // Cleared after the first instance is destroyed, so later instances skip the dismiss in
        // onResume.
        sharkApplication.isFirstLaunch = false;
        downloadDialogs.dismissDownloadDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Mirrors the routes in onClick, but logs no analytics; every item still falls through to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent settingIntent = new Intent(this, SettingActivity.class);
                startActivity(settingIntent);
                break;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.action_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.action_download:
                startActivity(new Intent(this, DownloadListActivity.class));
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_settings:
                Intent intentSetting = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intentSetting);
                // The popup is dismissed after the launch so that it is not left open over the
                // home screen on return.
                if (overflowPopup != null) {
                    overflowPopup.dismiss();
                }
                Analytics.logCountEvent("Event_BasicFunctionUsed", "BFU_Count", "BFU_Setting");
                Analytics.logEvent("Event_BasicFunctionUsed", "BFU_Person", "BFU_Setting");
                break;
            case R.id.action_feedback:
                Intent intentFeedback = new Intent(MainActivity.this, FeedbackActivity.class);
                startActivity(intentFeedback);
                if (overflowPopup != null) {
                    overflowPopup.dismiss();
                }
                Analytics.logCountEvent("Event_BasicFunctionUsed", "BFU_Count", "BFU_Feedback");
                Analytics.logEvent("Event_BasicFunctionUsed", "BFU_Person", "BFU_Feedback");
                break;
            case R.id.header_overflow:
                // showAsDropDown places the popup below the anchor by default; an offset of minus
                // the anchor height moves it up over the anchor, then 3dp back down. For example,
                // with a 144px anchor and 3dp = 9px, the y offset is -135.
                overflowPopup.showAsDropDown(v, 0, -v.getHeight() + io.github.tortetor.music.util.DensityUtil.dpToPx(this, 3.0F));
                break;
            case R.id.header_search:
                Intent intentSearch = new Intent(MainActivity.this, SearchActivity.class);
                startActivity(intentSearch);
                Analytics.logCountEvent("Event_BasicFunctionUsed", "BFU_Count", "BFU_Search");
                Analytics.logEvent("Event_BasicFunctionUsed", "BFU_Person", "BFU_Search");
                break;
            // Tapping the guide hides it and reveals the fab that stayed hidden during the first
            // run.
            case R.id.main_mask:
                maskView.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
                break;
            case R.id.header_download:
                Intent intentDownload = new Intent(MainActivity.this, DownloadListActivity.class);
                startActivity(intentDownload);
                Analytics.logCountEvent("Event_BasicFunctionUsed", "BFU_Count", "BFU_Download");
                Analytics.logEvent("Event_BasicFunctionUsed", "BFU_Person", "BFU_Download");
                break;
            default:
                break;
        }
    }

    /**
     * Rotates the fab 0 to -155 to -135 degrees over 500 ms, overshooting and then settling. It
     * then reads the first item of the primary clip. Non-empty text is trimmed and offered as the
     * prefill, but only if it passes UrlValidator2; otherwise the dialog opens empty.
     */
    private void expandFab(View v) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "rotation", 0F, -155.0F, -135.0F);
        anim.setDuration(500);
        anim.start();

        fabExpanded = true;

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();
        ClipData.Item item = null;
        String url = "";
        if (clipData != null) {
            item = clipData.getItemAt(0);
        }
        if (item != null) {
            if (!TextUtils.isEmpty(item.getText())) {
                url = item.getText().toString().trim();
            }
            // Validation runs on the text with spaces removed by CommonUtils.trimSpaces, while the
            // prefill keeps the value from trim.
            if (!UrlValidator2.isValidUrl(CommonUtils.trimSpaces(url))) {
                url = "";
            }
        }
        showInputDialog(R.string.dialog_add_url, url, R.string.dialog_cancel, R.string.dialog_ok);
    }

    private void collapseFab(View v) {
        // Rotates -135 to 20 to 0, returning to the angle expandFab starts from.
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "rotation", -135F, 20F, 0F);
        anim.setDuration(500);
        anim.start();

        fabExpanded = false;
    }

    /**
     * Returns null when a dialog is already showing or any exception is thrown while building it;
     * otherwise it returns the shown dialog. A cancel id of 0 or less makes the cancel button
     * invisible but keeps its space in the layout. Both buttons dismiss the dialog, and the
     * dismiss listener collapses the fab.
     */
    public Dialog showInputDialog(int title, String message, int cancel, int ok) {
        try {
            if (inputDialog != null && inputDialog.isShowing()) {
                return null;
            }
            inputDialog = new Dialog(this, R.style.MyDialog);
            inputDialog.setContentView(R.layout.dialog_input);

            final EditText inputText = (EditText) inputDialog.findViewById(R.id.dialog_content);
            // An empty message shows a hint instead of prefilled text.
            if (TextUtils.isEmpty(message)) {
                inputText.setHint("enter url");
            } else {
                inputText.setText(message);
            }

            TextView titleView = (TextView) inputDialog.findViewById(R.id.dialog_title);
            titleView.setText(getResources().getString(title));
            TextView okButton = (TextView) inputDialog.findViewById(R.id.dialog_ok);
            okButton.setText(getResources().getString(ok));
            final TextView cancelButton = (TextView) inputDialog.findViewById(R.id.dialog_cancel);
            if (cancel > 0) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(getResources().getString(cancel));
            } else {
                cancelButton.setVisibility(View.INVISIBLE);
            }

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (inputDialog != null)
                        inputDialog.dismiss();
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes before the input is checked. An empty or invalid URL only
                    // shows a toast, and the user must reopen the dialog to try again.
                    if (inputDialog != null)
                        inputDialog.dismiss();

                    if (TextUtils.isEmpty(inputText.getText().toString().trim())) {
                        showToast("url is empty");
                    } else if (UrlValidator2.isValidUrl(inputText.getText().toString().trim())) {

                        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                        // A WebsiteBean is built from an empty string and the trimmed URL and
                        // handed to WebViewActivity under the same key that grid taps use.
                        intent.putExtra("key_website_bean", new WebsiteBean("", inputText.getText().toString().trim()));
                        startActivity(intent);
                        Analytics.logEvent("Event_Download", "Download_Path", "AddURLDownload");

                    } else {
                        showToast("url is invalid");
                    }
                }
            });

            // Covers every way the dialog closes, including both buttons, back and outside
            // touches, so fabExpanded always returns to false.
            inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    collapseFab(fab);
                }
            });
            inputDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return inputDialog;
    }

    /**
     * Runtime permissions exist only from Android M on; earlier versions skip this entirely. Write
     * and read storage are each checked, and only the missing ones are requested together in one
     * call. When both are already granted, no request is made.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int permissionWrite = checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            final int permissionRead = checkSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            checkSelfPermission(
                    Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
            List<String> permissions = new ArrayList<>();
            if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
                DebugLog.debug("Manifest.permission.WRITE_EXTERNAL_STORAGE");
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionRead != PackageManager.PERMISSION_GRANTED) {
                DebugLog.debug("Manifest.permission.READ_EXTERNAL_STORAGE");
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!permissions.isEmpty()) {
                // toArray fills the presized array and returns it.
                String[] requestPermissions = new String[permissions.size()];
                requestPermissions = permissions.toArray(requestPermissions);
                requestPermissions(requestPermissions,
                        permissionRequestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Grant results are passed straight to the superclass and are not examined in this class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
