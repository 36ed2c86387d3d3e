/*
 * Process-wide setup run once at startup. It sets the static appContext that other classes read,
 * configures logging, and sets FileDownloader's 30 s timeouts, direct connections and a thread
 * count read from preferences. It also registers the page fetcher, makes sure the download
 * directory exists, opens the databases, starts analytics, registers a connectivity receiver, and
 * initializes ads only when no consent is required. It also keeps two deduplicated in-memory lists
 * of parse-code strings.
 */
package com.fennovo.studio;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.consent.sdk.AdConsentHelper;
import com.consent.sdk.AdConsentInfo;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.util.FileDownloadLog;
import com.logging.core.DebugLog;
import com.logging.core.LogConfig;
import com.logging.core.filter.LogFilter;
import com.logging.core.printer.LogFilePrinter;
import com.logging.core.printer.LogPrinter;
import com.logging.core.printer.file.FileLogWriter;
import com.logging.core.printer.file.clean.LogFileCleaner;
import com.logging.core.printer.file.format.LogMessageFormatter;
import com.fennovo.fac.R;
import com.fennovo.studio.database.DatabaseHelper;
import com.fennovo.studio.database.WebsiteDbManager;
import com.fennovo.studio.search.HttpPageFetcher;
import com.fennovo.studio.search.service.SearchRegistry;
import com.fennovo.studio.util.FileUtils;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The js and web parse-code lists live only in memory for the life of the process.
 */
public class sharkApplication extends MultiDexApplication {
    private ArrayList<String> jsParseCodes = new ArrayList<>();
    private ArrayList<String> webParseCodes = new ArrayList<>();
    /**
     * Null until onCreate runs, and set before any other setup step so those steps can rely on it.
     */
    public static Context appContext;
    public static boolean isFirstLaunch = false;
    public static boolean isAppInBackground = false;
    public static boolean hasUpdate = false;
    public static boolean showUpdateTip = false;
    /**
     * Stays null whenever consent is required, since it is filled only in that branch.
     */
    private AdConsentInfo adConsentInfo;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;

        // The library's own logging is switched off before the downloader is set up.
        FileDownloadLog.NEED_LOG = false;

        initLogger();

        // The settings take effect only on commit; maxNetworkThreadCount is read from preferences
        // first, so a non-numeric stored value makes parseInt throw during startup.
        FileDownloader.setupOnApplicationOnCreate(this)
                .connectionCreator(new FileDownloadUrlConnection.Creator(
                        new FileDownloadUrlConnection.Configuration()
                                .connectTimeout(30_000)
                                .readTimeout(30_000)
                                .proxy(Proxy.NO_PROXY)))
                .maxNetworkThreadCount(getMaxDownloadTasks(this))
                .commit();

        SearchRegistry.register(new HttpPageFetcher());
        initDownloadPath(this);
        DatabaseHelper.init(this);

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withLogLevel(Log.INFO)
                .withContinueSessionMillis(5000)
                .withCaptureUncaughtExceptions(true)
                .withPulseEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY");

        WebsiteDbManager.getInstance(this).initDbHelper();
        // Registered on the application context, so the receiver lasts for the whole process.
        registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (!AdConsentHelper.isConsentRequired(this)) {
            adConsentInfo = AdConsentHelper.getConsentInfo(this);
            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        }
    }

    private int getMaxDownloadTasks(final Context context) {
        // With readAgain false, the XML defaults are written only if they were never applied
        // before, so user choices are kept.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(pref.getString(
                context.getString(R.string.pref_max_download_task_key),
                context.getString(R.string.pref_max_download_task_default)
        ));
    }

    private void initDownloadPath(final Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The external storage root is the default, so the fallback below runs only when the
        // stored value is empty.
        String downloadPath = pref.getString(
                context.getString(R.string.pref_download_path_key),
                defaultPath
        );

        if (downloadPath == null || TextUtils.isEmpty(downloadPath)) {
            // The fallback is "<storage root>/shark/". It is saved with apply, which writes
            // asynchronously, so later reads return it at once.
            downloadPath = String.format(Locale.US, "%s/shark/", defaultPath);
            final SharedPreferences.Editor editor = pref.edit();
            editor.putString(context.getString(R.string.pref_download_path_key), downloadPath);
            editor.apply();
        }

        FileUtils.ensureDirectory(downloadPath);
    }

    public void addJsParseCode(String code) {
        // Duplicates are skipped by the list's equals-based contains, so each code is kept once.
        if (!jsParseCodes.contains(code))
            jsParseCodes.add(code);
    }

    public ArrayList<String> getJsParseCodes() {
        return jsParseCodes;
    }

    public void setJsParseCodes(ArrayList<String> jsParseCodes) {
        // Replaces the list object itself, so later adds and clears act on the list passed in.
        this.jsParseCodes = jsParseCodes;
    }

    public void addWebParseCode(String code) {
        if (!webParseCodes.contains(code))
            webParseCodes.add(code);
    }

    public ArrayList<String> getWebParseCodes() {
        return webParseCodes;
    }

    public void setWebParseCodes(ArrayList<String> webParseCodes) {
        this.webParseCodes = webParseCodes;
    }

    public void clearParseCodes() {
        jsParseCodes.clear();
        webParseCodes.clear();
    }

    private void initLogger() {
        LogConfig config = new LogConfig.LogConfigBuilder()
                .setLogLevel(Log.ASSERT)
                .setTag("KVDebug")
                .enableDefaults()
                .addFilter(new LogFilter("blacklist1", "blacklist2", "blacklist3"))
                .build();

        // Log files are written under /sdcard/xlog/ with the given formatter and cleaner.
        FileLogWriter logWriter = new FileLogWriter.FileLogWriterBuilder("/sdcard/xlog/")
                .setFormatter(new LogMessageFormatter())
                .setCleaner(new LogFileCleaner())
                .build();

        DebugLog.init(config, new LogPrinter(), new LogFilePrinter(), logWriter);
    }
}
