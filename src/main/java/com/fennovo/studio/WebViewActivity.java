/*
 * Runs an in-app browser that loads a page chosen from the launch intent (a website bean, a failed
 * download task, or a URL in shared text), then finds downloadable video and audio files for that
 * page and shows them in a download dialog. For most pages, PageClient and VideoChromeClient ask
 * the page whether vid_mate_check exists, and JsBridge.jsInside injects asset or downloaded
 * scripts before calling it. Pages whose URL contains a web parse code are instead resolved by
 * requestServer against a configurable HTTP API. Page script reports back through the "vbrowser"
 * interface; file lists are filtered, sorted and split into videos and audios before
 * DownloadDialogs shows them. Bridge and OkHttp callbacks run off the UI thread, so view work is
 * posted with runOnUiThread, webView.post or the handler, and every request is tagged with its URL
 * so a new request cancels the others.
 */
package com.fennovo.studio;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ParseException;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.core.DebugLog;
import com.fennovo.fac.R;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.bean.FileInfo;
import com.fennovo.studio.bean.JsInfo;
import com.fennovo.studio.bean.VideoInfo;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.download.DownloadSetup;
import com.fennovo.studio.download.DownloadStarter;
import com.fennovo.studio.download.ShareHelper;
import com.fennovo.studio.download.database.ScriptDbManager;
import com.fennovo.studio.event.EventCode;
import com.fennovo.studio.util.Analytics;
import com.fennovo.studio.util.ClickThrottle;
import com.fennovo.studio.util.FileNames;
import com.fennovo.studio.util.PrefStore;
import com.fennovo.studio.util.ScriptCodec;
import com.fennovo.studio.util.TimeFormatter;
import com.fennovo.studio.view.DownloadDialogs;
import com.fennovo.studio.view.VideoEnabledWebChromeClient;
import com.fennovo.studio.view.VideoEnabledWebView;
import com.fennovo.studio.website.WebsiteSync;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity implements View.OnClickListener
{
	private ProgressBar progressBar;
	private VideoEnabledWebView webView;
	private View webViewLayout;
	private FrameLayout videoLayout;
	private TextView urlText;
	private ImageView downloadButton;
	/**
	 * Overlay that stands in for the download button until the user taps it once; that tap stores
	 * "key_show_webview_mask" as true, and from then on showDownloadButton and showResult show
	 * downloadButton directly.
	 */
	private View maskView;
	private ImageView maskDownloadButton;

	private View customView = null;
	private View loadingView;
	private VideoChromeClient chromeClient;

	/**
	 * isSpecialSite is recomputed in onPageStarted and sends parsing to requestServer instead of
	 * page script; autoStart makes parsing begin without a tap; canDownload holds the last value
	 * reported by the page.
	 */
	private boolean isSpecialSite, autoStart, canDownload;
	/**
	 * Set by onDownloadAdded and cleared when the download list is opened; message 306 picks the
	 * header icon from it.
	 */
	public boolean downloadNewFlag = false;

	private WebsiteBean websiteBean;
	/**
	 * A download handed back for another attempt: handleIntent gives it to downloadStarter and
	 * reloads its URL.
	 */
	private DownloadInfo failedTask;
	private DownloadStarter downloadStarter;
	private DownloadDialogs resultDialog;
	private PrefStore prefs;
	private ShareHelper shareHelper;
	/**
	 * URL substrings kept in the application object and saved with instance state. jsParseCodes
	 * choose extra scripts to inject, and webParseCodes mark pages parsed by the server.
	 */
	private ArrayList<String> jsParseCodes, webParseCodes;

	/**
	 * The WebView's default user agent, restored on ordinary pages after a special page replaced
	 * it with a desktop string.
	 */
	private String userAgent;
	private OkHttpClient httpClient = new OkHttpClient();
	/**
	 * Script text given by the page through httpGet and run in the page once fetchPage has a
	 * response, so httpGet has to come before that response arrives.
	 */
	private String pendingScript;
	/**
	 * Body of the latest fetch, written on an OkHttp thread and read back by page script through
	 * getHttpRes; it stays null until the first fetch completes.
	 */
	private String httpResponse;
	/**
	 * Volatile because onPageStarted writes it on the UI thread while httpGetCookie reads it on
	 * the bridge thread.
	 */
	private volatile String pageHost;
	/**
	 * URLs seen in this session. doUpdateVisitedHistory uses it to reload a matching page only on
	 * its first visit, and back, forward and onPause clear it so the next visit counts as new.
	 */
	private ArrayList<String> history = new ArrayList<>();

	private ImageButton backButton;
	private ImageButton forwardButton;
	/**
	 * Keeps requestVideoInfo from calling the page more than once; a download-button tap and
	 * onNewIntent reset it.
	 */
	private boolean videoInfoRequested;
	/**
	 * Cleared on every visited-history update, so the shake plays once per page.
	 */
	private boolean buttonShaken;

	/**
	 * Created during construction on the main thread, so its messages are handled there even when
	 * sent from the EventBus async thread.
	 */
	private final ActivityHandler handler = new ActivityHandler(this);

	/**
	 * Holds the activity weakly, so queued messages do not keep a finished activity reachable. The
	 * header button is looked up on the first message and cached.
	 */
	private static class ActivityHandler extends Handler
	{
		private ImageButton downloadButton;
		private final WeakReference<WebViewActivity> activityRef;

		public ActivityHandler( WebViewActivity activity )
		{
			activityRef = new WeakReference<WebViewActivity>( activity );
		}

		@Override
		public void handleMessage( Message msg )
		{
			WebViewActivity activity = activityRef.get();
			if( activity != null )
			{
				switch( msg.what )
				{
					// Sent by onClick, onOptionsItemSelected and onDownloadAdded; any other
					// message code is ignored.
					case 306:
						DebugLog.debug( "Constants.MSG_NOTIC_TASK_DOWNLOAD" );
						if( downloadButton == null )
							downloadButton = (ImageButton) activity.findViewById( R.id.header_download );

						if( activity.downloadNewFlag )
							downloadButton.setImageResource( R.drawable.btn_download_new );
						else
							downloadButton.setImageResource( R.drawable.btn_dowload_night );
						break;

				}
			}
		}
	}

	/**
	 * initData later reads the parse code lists from the application object, so lists restored
	 * from saved state are pushed back there first.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		if( savedInstanceState != null )
		{
			jsParseCodes = savedInstanceState.getStringArrayList( "key_js_parse_code" );
			webParseCodes = savedInstanceState.getStringArrayList( "key_web_parse_code" );
			( (sharkApplication) getApplication() ).setJsParseCodes( jsParseCodes );
			( (sharkApplication) getApplication() ).setWebParseCodes( webParseCodes );
		}
		super.onCreate( savedInstanceState );
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		DebugLog.debug( "onNewIntent-----" + webView.getUrl() );
		// A new intent starts a new parse: the one-shot guard is reset and any open loading or
		// result dialog is closed before the intent is handled.
		videoInfoRequested = false;
		resultDialog.dismissDownloadDialog();
		resultDialog.dismissLoadingDialog();
		handleIntent( intent );
	}

	@Override
	protected void initLayout()
	{
		setContentView( R.layout.activity_webview );
	}

	@Override
	protected void initView()
	{
		resultDialog = new DownloadDialogs( this );
		prefs = new PrefStore( this );
		shareHelper = new ShareHelper( this );

		progressBar = (ProgressBar) findViewById( R.id.web_progress );
		webView = (VideoEnabledWebView) findViewById( R.id.web_webView );
		this.downloadButton = (ImageView) findViewById( R.id.web_download_bt );
		this.urlText = (TextView) findViewById( R.id.web_url );
		maskView = findViewById( R.id.web_mask );
		maskDownloadButton = (ImageView) findViewById( R.id.web_mask_download );
		maskView.setOnClickListener( this );

		webViewLayout = findViewById( R.id.web_webView_layout );
		videoLayout = (FrameLayout) findViewById( R.id.web_video_layout );
		loadingView = getLayoutInflater().inflate( R.layout.view_loading_video, null );

		try
		{
			webView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled( true );
			webSettings.setSupportZoom( false );

			webSettings.setDomStorageEnabled( true );
			// Cached copies are used whenever present, even stale ones, and the network is used
			// only on a cache miss.
			webSettings.setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK );
			webSettings.setPluginState( WebSettings.PluginState.ON );
			// Read again in initData; a failure in the settings block leaves this value null until
			// then.
			userAgent = webSettings.getUserAgentString();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		findViewById( R.id.header_back ).setOnClickListener( this );
		findViewById( R.id.header_download ).setOnClickListener( this );
		this.backButton = (ImageButton) findViewById( R.id.web_back );
		backButton.setOnClickListener( this );
		this.forwardButton = (ImageButton) findViewById( R.id.web_forward );
		forwardButton.setOnClickListener( this );
		findViewById( R.id.web_refresh ).setOnClickListener( this );
		findViewById( R.id.web_share ).setOnClickListener( this );
		findViewById( R.id.web_handle_layout ).setOnClickListener( this );

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
		{
			WebView.setWebContentsDebuggingEnabled( true );
		}
	}

	@Override
	protected void initData()
	{
		jsParseCodes = ( (sharkApplication) getApplication() ).getJsParseCodes();
		webParseCodes = ( (sharkApplication) getApplication() ).getWebParseCodes();

		// If either list is missing or empty, DownloadSetup is asked to initialise; the lists held
		// here are not refreshed afterwards.
		if( jsParseCodes == null || jsParseCodes.size() == 0 ||
				webParseCodes == null || webParseCodes.size() == 0 )
		{
			DownloadSetup.getInstance( getApplicationContext() ).init();
		}
		downloadStarter = new DownloadStarter( this );
		chromeClient = new VideoChromeClient( webViewLayout, videoLayout, loadingView, webView );
		chromeClient.setListener( new VideoEnabledWebChromeClient.FullscreenListener()
		{
			@Override
			public void onToggledFullscreen( boolean fullscreen )
			{
				// Entering full screen forces landscape, hides the status bar, keeps the screen on
				// and dims system bars; leaving full screen reverses each of these and forces
				// portrait.
				if( fullscreen )
				{
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes( attrs );
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
					{
						getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
					}
				}
				else
				{
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes( attrs );
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
					{
						getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE );
					}
				}
			}
		} );

		userAgent = webView.getSettings().getUserAgentString();
		// Exposes JsBridge as window.vbrowser; the probe scripts built in VideoChromeClient and
		// PageClient call window.vbrowser.jsInside.
		webView.addJavascriptInterface( new JsBridge(), "vbrowser" );
		webView.setWebChromeClient( chromeClient );
		webView.setWebViewClient( new PageClient() );
		// Links that the WebView would download are handed to whatever app answers ACTION_VIEW for
		// the URL instead.
		webView.setDownloadListener( new DownloadListener()
		{
			@Override
			public void onDownloadStart( String url, String userAgent, String contentDisposition, String mimeType,
										 long contentLength )
			{
				DebugLog.debug( "onDownloadStart:  " + url + "---" + mimeType );
				Intent viewIntent = new Intent( Intent.ACTION_VIEW );
				viewIntent.setType( mimeType );
				viewIntent.setData( Uri.parse( url ) );
				startActivity( viewIntent );
			}
		} );

		Intent intent = getIntent();
		if( intent != null )
		{
			handleIntent( intent );
		}
	}

	/**
	 * Picks one source in order: a website bean, then a failed task, then a URL in shared text.
	 */
	private void handleIntent( Intent intent )
	{
		websiteBean = intent.getParcelableExtra( "key_website_bean" );
		autoStart = intent.getBooleanExtra( "key_search_autostart", false );
		this.failedTask = (DownloadInfo) intent.getSerializableExtra( "key_task_model_failed" );
		// Only records an analytics event; loading still depends on the extras below.
		if( intent.getBooleanExtra( "key_notify_flag", false ) )
		{
			Analytics.logEvent( "Event_Download", "Download_Path", "ClipboardDownload" );
		}

		if( websiteBean != null )
		{
			webView.loadUrl( websiteBean.getUrl() );
			if( autoStart )
				resultDialog.showLoadingDialog();
		}
		else if( failedTask != null )
		{
			// A retried task always parses without a tap and shows the loading dialog at once.
			autoStart = true;
			downloadStarter.setTask( failedTask );
			webView.loadUrl( failedTask.getUrl() );
			resultDialog.showLoadingDialog();
		}
		else
		{
			//--- handle share url ---
			handleShareIntent( intent );
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		DebugLog.debug( "webview onResume" );
		webView.onResume();
		webView.resumeTimers();

		// The share text is checked on every resume; lastShareUrl keeps the same URL from being
		// loaded twice.
		handleShareIntent( getIntent() );

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		DebugLog.debug( "webview onPause" );
		webView.onPause();
		// pauseTimers pauses JavaScript timers for all WebViews in the process, not only this one.
		webView.pauseTimers();
		if( canDownload )
		{
			webView.stopLoading();
		}
		// Cleared so a page visited again after the pause is treated as a first visit by
		// doUpdateVisitedHistory.
		history.clear();
	}

	@Override
	protected void onDestroy()
	{
		DebugLog.debug( "onDestroy---" + getClass().getSimpleName() );
		if( webView != null )
		{
			// The WebView is detached from its parent and blanked before destroy is called.
			ViewParent parent = webView.getParent();
			if( parent != null )
			{
				( (ViewGroup) parent ).removeView( webView );
			}
			webView.clearHistory();
			webView.clearCache( true );
			webView.loadUrl( "about:blank" );
			webView.destroy();
		}
		super.onDestroy();
		// Matches the registration made in onStart.
		if( EventBus.getDefault().isRegistered( this ) )
			EventBus.getDefault().unregister( this );

		// Cancelled calls report through onFailure; requestServer skips its UI work in that case.
		cancelAllCalls();
	}


	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putStringArrayList( "key_js_parse_code", jsParseCodes );
		outState.putStringArrayList( "key_web_parse_code", webParseCodes );
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean ret;
		// While a custom video view is set, any key press closes it instead of being handled as
		// navigation.
		if( customView != null )
		{
			chromeClient.onHideCustomView();
			ret = true;
		}
		else
		{
			if( keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() )
			{
				// history is cleared before going back so the page reached counts as a new visit.
				history.clear();
				webView.goBack();
				ret = true;
			}
			else
			{
				ret = super.onKeyDown( keyCode, event );
			}
		}
		return ret;
	}

	@Override
	public void onClick( View v )
	{
		// One 1000 ms throttle covers every button routed here, so a second tap on any of them
		// within that time is dropped.
		if( ClickThrottle.isFastClick( 1000 ) ) return;

		switch( v.getId() )
		{
			case R.id.header_back:
				startActivity( new Intent( this, MainLiteActivity.class ) );
				break;
			case R.id.header_download:
				startActivity( new Intent( this, DownloadListActivity.class ) );
				// Clearing the flag and sending 306 puts back the plain download icon.
				downloadNewFlag = false;
				handler.sendEmptyMessage( 306 );

				// event statics :  number of clicks on the download
				com.fennovo.studio.util.Analytics.logCountEvent( "Event_BasicFunctionUsed", "BFU_Count", "BFU_Download" );
				com.fennovo.studio.util.Analytics.logEvent( "Event_BasicFunctionUsed", "BFU_Person", "BFU_Download" );
				break;
			case R.id.web_back:
				if( webView != null && webView.canGoBack() )
				{
					history.clear();
					webView.goBack();
				}
				break;
			case R.id.web_forward:
				if( webView != null && webView.canGoForward() )
				{
					history.clear();
					webView.goForward();
				}
				break;
			case R.id.web_refresh:
				if( webView != null )
				{
					webView.reload();
				}
				break;
			case R.id.web_share:
				if( webView != null )
				{
					shareHelper.share( getResources().getString( R.string.web_share ), "", webView.getUrl() );
				}
				break;
			// mask
			case R.id.web_mask:
				maskView.setVisibility( View.GONE );
				downloadButton.setVisibility( View.VISIBLE );
				// Stores the flag that keeps the overlay hidden on later pages.
				prefs.putBoolean( "key_show_webview_mask", true );
				break;
		}
	}

	private void showDownloadButton()
	{
		// The overlay is shown until it has been dismissed once; after that the real button is
		// shown and shaken.
		if( !prefs.getBoolean( "key_show_webview_mask" ) )
		{
			maskView.setVisibility( View.VISIBLE );
			startShakeAnimation( maskDownloadButton );
		}
		else
		{
			maskView.setVisibility( View.GONE );
			downloadButton.setVisibility( View.VISIBLE );
			startShakeAnimation( downloadButton );
		}
		// With autoStart the page is asked for video info at once, without waiting for a tap.
		if( autoStart )
		{
			requestVideoInfo();
		}

		downloadButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Taps on this button use their own 300 ms throttle.
				if( ClickThrottle.isFastClick( 300 ) ) return;

				// Each tap resets the guard so the page is asked again; posting to webView runs
				// the request after this click handling, once the loading dialog is up.
				videoInfoRequested = false;
				resultDialog.showLoadingDialog();
				webView.post( new Runnable()
				{
					@Override
					public void run()
					{
						requestVideoInfo();
					}
				} );
			}
		} );
	}

	/*
	  shake the view sideways once per visited page
	 */
	private void startShakeAnimation( View view )
	{
		// The keyframes move the view 20 then 35 then 20 pixels each way and back to 0 over 1.4 s;
		// buttonShaken blocks repeats until the next visited-history update.
		if( !buttonShaken )
		{
			ObjectAnimator animator = ObjectAnimator.ofFloat( view, "translationX", 0.0F, 20.0F, -20.0F, 20.0F, -20.0F,
					35, -35, 35, -35, 20, -20, 20, -20, 0 );
			animator.setDuration( 1400L );
			animator.setInterpolator( new AccelerateDecelerateInterpolator() );
			animator.start();
			buttonShaken = true;
		}
	}

	private void requestVideoInfo()
	{
		// The page function runs at most once until videoInfoRequested is reset.
		if( !videoInfoRequested )
		{
			videoInfoRequested = true;
			webView.loadUrl( "javascript:vid_mate_get_video_info();" );
		}
	}


	/*
	   get HTML/script data
	 */
	private void fetchPage( final String url )
	{
		// Every other queued or running call is cancelled; the tag equals the URL, so a call for
		// the same URL keeps running.
		cancelCallsExcept( url );
		Request request = new Request.Builder().url( url ).tag( url ).build();
		httpClient.newCall( request ).enqueue( new Callback()
		{
			@Override
			public void onFailure( Call call, IOException e )
			{
				e.printStackTrace();
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						resultDialog.dismissLoadingDialog();
						showToast( R.string.web_parse_failed );
					}
				} );
			}

			@Override
			public void onResponse( Call call, Response response ) throws IOException
			{
				// A non-success status shows the failure toast, but the body is still stored and
				// the pending script still run.
				if( !response.isSuccessful() )
				{
					Log.e( "shark", "Unexpected code " + response );
					runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							resultDialog.dismissLoadingDialog();
							showToast( R.string.web_parse_failed );
						}
					} );
				}
				// The body is stored before the script runs, so page script that calls getHttpRes
				// sees this response.
				httpResponse = response.body().string();

				webView.post( new Runnable()
				{
					@Override
					public void run()
					{
						webView.loadUrl( "javascript:" + pendingScript + ";" );
					}
				} );
				// Either of these bodies means the response had no stream data, and the video-info
				// failure toast is shown.
				if( httpResponse.equals( "empty url_encoded_fmt_stream_map and empty adaptive_fmts" ) || httpResponse.contains( "errorcode=150" ) )
				{
					runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							resultDialog.dismissLoadingDialog();
							showToast( R.string.web_request_video_info_failed );
						}
					} );

				}
			}
		} );
	}

	private void fetchPageWithScript( final String script, String url )
	{
		// Same flow as fetchPage, except that the script to run is passed in instead of read from
		// pendingScript.
		cancelCallsExcept( url );
		Request request = new Request.Builder().url( url ).tag( url ).build();
		httpClient.newCall( request ).enqueue( new Callback()
		{

			@Override
			public void onFailure( Call call, IOException e )
			{
				e.printStackTrace();
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						resultDialog.dismissLoadingDialog();
						showToast( R.string.web_parse_failed );
					}
				} );
			}

			@Override
			public void onResponse( Call call, Response response ) throws IOException
			{
				if( !response.isSuccessful() )
				{
					runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							resultDialog.dismissLoadingDialog();
							showToast( R.string.web_parse_failed );
						}
					} );
				}

				httpResponse = response.body().string();

				webView.post( new Runnable()
				{
					@Override
					public void run()
					{
						webView.loadUrl( "javascript:" + script + ";" );
					}
				} );

				if( httpResponse.equals( "empty url_encoded_fmt_stream_map and empty adaptive_fmts" ) || httpResponse.contains( "errorcode=150" ) )
				{
					runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							resultDialog.dismissLoadingDialog();
							showToast( R.string.web_request_video_info_failed );
						}
					} );

				}
			}
		} );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		DebugLog.debug( "onCreateOptionsMenu" );
		getMenuInflater().inflate( R.menu.menu_webview, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		DebugLog.debug( "onCreateOptionsMenu" );
		switch( item.getItemId() )
		{
			case R.id.action_download:
				startActivity( new Intent( this, DownloadListActivity.class ) );
				downloadNewFlag = false;
				handler.sendEmptyMessage( 306 );
				break;
		}
		// The download item opens the list and resets the icon like the header button, and the
		// call still falls through to the base handler.
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Methods called from page script on the WebView's bridge thread; any work on views is posted
	 * to the UI thread.
	 */
	private class JsBridge
	{
		@JavascriptInterface
		public void httpReq( String url, String script )
		{
			Log.w( "JSHttp", "httpReq:" + script + "->" + url );
			// The page gives both the URL and the script that reads the response, so pendingScript
			// is not used here.
			fetchPageWithScript( script, url );
		}

		@JavascriptInterface
		public String getHttpRes()
		{
			Log.w( "JSHttp", "getHttpRes:----" + httpResponse );
			// Returns the body of the most recent completed fetch, or null before any.
			return httpResponse;
		}

		@JavascriptInterface
		public void httpBegin( String url )
		{
			Log.w( "JSHttp", "JSHttp.httpBegin=" + url );
			// Starts a fetch whose callback runs pendingScript, so the page calls httpGet first to
			// set it.
			if( webView != null )
				fetchPage( url );
		}

		@JavascriptInterface
		public String httpGetCookie( String url )
		{
			// Cookies are returned only when the URL's host matches the current page host,
			// ignoring case; any other host, or no page host yet, gets null.
			if( pageHost == null || !pageHost.equalsIgnoreCase( Uri.parse( url ).getHost() ) )
				return null;
			return CookieManager.getInstance().getCookie( url );
		}

		@JavascriptInterface
		public void httpSetHeader( String key, String value )
		{
			Log.w( "JSHttp", "JSHttp.httpSetHeader=" + key + ":" + value );
		}

		@JavascriptInterface
		public void httpGet( String script )
		{
			Log.w( "JSHttp", "JSHttp.httpGet=" + script );
			pendingScript = script;
		}

		@JavascriptInterface
		public void httpPost( String script, String url )
		{
			Log.w( "JSHttp", "JSHttp.httpPost=" + script );
		}

		@JavascriptInterface
		public void httpBeginGetAll()
		{
			Log.w( "JSHttp", "JSHttp.httpBeginGetAll" );
		}

		@JavascriptInterface
		public void httpAddUrl( String url )
		{
			Log.w( "JSHttp", "JSHttp.httpAddUrl=" + url );
		}

		@JavascriptInterface
		public void httpGetAll( String url )
		{
			Log.w( "JSHttp", "JSHttp.httpGetAll=" + url );
		}

		@JavascriptInterface
		public int httpGetResCount()
		{
			Log.w( "JSHttp", "JSHttp.httpGetResCount=" );
			return 0;
		}

		@JavascriptInterface
		public String httpGetResAtIndex( int index )
		{
			Log.w( "JSHttp", "JSHttp.httpGetResCount=" + index );
			return "";
		}

		@JavascriptInterface
		public void start( String s )
		{
			Log.w( "javascript", "analytics_start  :" + s );
		}

		@JavascriptInterface
		public void setVideoInfo( final String json )
		{
			Log.w( "javascript", "setVideoInfo  :" + json );
			// Nothing happens for an empty string; otherwise the JSON is mapped onto VideoInfo on
			// the bridge thread and only the dialog work moves to the UI thread.
			if( webView != null && !TextUtils.isEmpty( json ) )
			{
				com.google.gson.Gson gson = new com.google.gson.Gson();
				com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader( new StringReader( json ) );
				reader.setLenient( true );
				final VideoInfo videoInfo = gson.fromJson( json, VideoInfo.class );
				final ArrayList<FileInfo> videos = new ArrayList<>();
				final ArrayList<FileInfo> audios = new ArrayList<>();

				if( videoInfo.getFiles() != null )
				{
					// WebM entries are dropped before sorting, so they never reach either list.
					removeWebmFormats( videoInfo.getFiles() );
					if( !TextUtils.isEmpty( videoInfo.getCheckType() ) )
					{
						// For the two check types named here the list order is reversed; for any
						// other check type, or none, files are sorted by width, widest first.
						if( !( videoInfo.getCheckType().equals( "dailymotion" ) || videoInfo.getCheckType().equals(
								"vimeo" ) ) )
						{
							Collections.sort( videoInfo.getFiles(), widthComparator );
						}
						else
						{
							Collections.reverse( videoInfo.getFiles() );
						}
					}
					else
					{
						Collections.sort( videoInfo.getFiles(), widthComparator );
					}

					for( FileInfo file : videoInfo.getFiles() )
					{
						// Only formats exactly "mp3" or "M4A" count as audio, so "MP3" lands in
						// videos here, unlike ParseTask.
						if( !file.getFormat().equals( "mp3" ) && !file.getFormat().equals( "M4A" ) )
						{
							videos.add( file );
						}
						else
						{
							DebugLog.debug( file.toString() );
							audios.add( file );
						}
					}
				}

				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						// getUrl is read on the UI thread, and the current page address fills in
						// when the JSON had none.
						if( TextUtils.isEmpty( videoInfo.getUrl() ) )
							videoInfo.setUrl( webView.getUrl() );
						resultDialog.dismissLoadingDialog();
						resultDialog.showDownloadDialog( videoInfo, videos, audios, downloadStarter );
					}
				} );

			}
		}

		/*
			 may be invoked multiple times, the dialog is shown at least one second after the request
	 	 */
		@JavascriptInterface
		public void popupVideoInfo( final String json )
		{
			Log.w( "javascript", "popupVideoInfo  :" + json );
			if( webView != null )
			{
				// The time is taken when this method starts, so dur covers only the JSON handling
				// on this thread.
				final long startTime = System.currentTimeMillis();
				if( TextUtils.isEmpty( json ) ) return;
				com.google.gson.Gson gson = new com.google.gson.Gson();
				com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader( new StringReader( json ) );
				reader.setLenient( true );

				final VideoInfo videoInfo = gson.fromJson( json, VideoInfo.class );
				final ArrayList<FileInfo> videos = new ArrayList<>();
				final ArrayList<FileInfo> audios = new ArrayList<>();
				Log.w( "Gson", videoInfo.toString() );
				if( videoInfo.getFiles() != null )
				{
					removeWebmFormats( videoInfo.getFiles() );
					if( !TextUtils.isEmpty( videoInfo.getCheckType() ) )
					{
						if( !( videoInfo.getCheckType().equals( "dailymotion" ) || videoInfo.getCheckType().equals(
								"vimeo" ) ) )
							Collections.sort( videoInfo.getFiles(), widthComparator );
						else
							Collections.reverse( videoInfo.getFiles() );
					}
					else
					{
						Collections.sort( videoInfo.getFiles(), widthComparator );
					}


					for( FileInfo file : videoInfo.getFiles() )
					{
						if( !file.getFormat().equals( "mp3" ) && !file.getFormat().equals( "M4A" ) )
						{
							videos.add( file );
						}
						else
						{
							audios.add( file );
						}
					}
				}
				final long dur = System.currentTimeMillis() - startTime;
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						if( TextUtils.isEmpty( videoInfo.getUrl() ) )
							videoInfo.setUrl( webView.getUrl() );


						// A blank title is replaced with the check type.
						if( TextUtils.isEmpty( videoInfo.getTitle().trim() ) )
							videoInfo.setTitle( videoInfo.getCheckType() );

						// The dialog is held back to one second after parsing began; for example,
						// parsing that took 200 ms delays the dialog by 800 ms.
						if( dur < 1000 )
						{
							handler.postDelayed( new Runnable()
							{
								@Override
								public void run()
								{
									resultDialog.dismissLoadingDialog();
									resultDialog.showDownloadDialog( videoInfo, videos, audios, downloadStarter );
								}
							}, ( 1000 - dur ) );
						}
						else
						{
							resultDialog.dismissLoadingDialog();
							resultDialog.showDownloadDialog( videoInfo, videos, audios, downloadStarter );
						}
					}
				} );
			}
		}

		@JavascriptInterface
		public void vkPopupVideoInfo( final String url )
		{
			Log.w( "javascript", "vkpopupVideoInfo  :" + url );
			// Makes the next requestServer result go to ParseTask, whatever autoStart is.
			vkPending = true;
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					// Set on the UI thread before the loading dialog, so ParseTask can keep that
					// dialog up for at least one second from this point.
					requestStartTime = System.currentTimeMillis();
					resultDialog.showLoadingDialog();
				}
			} );

			requestServer( url );

		}

		@JavascriptInterface
		public void popupVideoError( String type, String message )
		{
			Log.w( "javascript", "popupVideoError  :" + type + "--" + message );
		}

		@JavascriptInterface
		public void setVideoError( final String message, String type )
		{
			Log.w( "javascript", "setVideoError  :" + message + "--" + type );
			// The error only closes the loading dialog and logs the message; no toast is shown.
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					resultDialog.dismissLoadingDialog();
					logMessage( message );
				}
			} );
		}

		@JavascriptInterface
		public void setParseMsg( int i, int j, String string )
		{
			Log.w( "javascript", i + ",  " + j + "setParseMsg:" + string );
		}

		@JavascriptInterface
		public void beginParse()
		{
			Log.w( "javascript", "beginParse:" );
		}

		@JavascriptInterface
		public void setCanDownload( final boolean canDownload )
		{
			Log.w( "javascript", "setCanDownload:" + canDownload );
			if( webView != null )
			{
				// Written on the bridge thread; onPause reads it to decide whether to stop
				// loading.
				WebViewActivity.this.canDownload = canDownload;
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						// True shows the button (and auto-parses when autoStart is set); false
						// closes any loading dialog and hides the button.
						if( canDownload )
						{
							showDownloadButton();
						}
						else
						{
							resultDialog.dismissLoadingDialog();
							downloadButton.setVisibility( View.GONE );
						}
					}
				} );
			}
		}

		@JavascriptInterface
		public void setCanDownloadUrl( String string )
		{
			Log.w( "javascript", "setCanDownloadUrl:" + string );
		}

		@JavascriptInterface
		protected void logMessage( String message )
		{
			Log.w( "javascript", "b:" + message );
		}

		@JavascriptInterface
		public void jsInside( final boolean flag )
		{
			Log.w( "jslog", "jsInsideed:  " + flag );


			if( webView != null )
			{
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						// no code in page
						if( !flag )
						{
							// A false flag means the probe found no vid_mate_check in the page, so
							// the two asset scripts are injected first.
							injectScriptFromAssets( webView, "test.js" );
							injectScriptFromAssets( webView, "-375376013.js" );

							if( jsParseCodes != null )
							{
								for( String code : jsParseCodes )
								{
									// Each jsParseCode contained in the current URL adds one
									// script: the downloaded copy when the database has a JsInfo
									// named exactly that code, else a bundled asset.
									if( !TextUtils.isEmpty( webView.getUrl() ) && webView.getUrl().contains( code ) )
									{
										ScriptDbManager database = ScriptDbManager.getInstance( getApplicationContext() );
										JsInfo jsInfo = database.getJsInfo( code );
										if( jsInfo != null && jsInfo.getName().equals( code ) )
										{
											DebugLog.debug( jsInfo.toString() );
											injectScriptFromDownload( webView, jsInfo.getName() );
										}
										else
										{
											// The asset name is the text after the last '.' in the
											// converted name plus ".js"; if there is no '.',
											// lastIndexOf gives -1, index is 0, and the whole name
											// is used.
											String fileName = FileNames.toFileName( "script_" + code );
											int index = fileName.lastIndexOf( "." ) + 1;
											String assetName = fileName.substring( index ) + ".js";
											injectScriptFromAssets( webView, assetName );
										}
									}
								}
							}
						}
						// Runs after any injection, and also when the page already had the
						// function.
						webView.loadUrl( "javascript:vid_mate_check();" );
					}
				} );
			}
		}

		@JavascriptInterface
		public void log( String string )
		{
			Log.w( "jslog", string );
		}

		@JavascriptInterface
		public void startParse()
		{
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					// Only shows the loading dialog; the result comes through setVideoInfo or
					// popupVideoInfo.
					resultDialog.showLoadingDialog();
				}
			} );
		}

		@JavascriptInterface
		public void showMenu()
		{
		}

		@JavascriptInterface
		public void showDownloadLayout()
		{
			Log.w( "javascript", "showDownloadLayout:" );
		}

		@JavascriptInterface
		public void analysis( String string )
		{
			Log.w( "javascript", "setCanDownloadUrl:" + string );
		}

		@JavascriptInterface
		public String getClientData( String url )
		{
			Log.w( "javascript", "getClientData:" + url );
			return url;
		}

		@JavascriptInterface
		public String xdecode( String url )
		{
			Log.w( "javascript", "xdecode:" + url );
			return url;
		}

		@JavascriptInterface
		public String getVal( String url )
		{
			Log.w( "javascript", "getVal:" + url );
			return url;
		}

		@JavascriptInterface
		public void setVal( String key, String val )
		{
			Log.w( "javascript", "setVal:" + key );
		}

		@JavascriptInterface
		public void sendLog( String string )
		{
			Log.w( "javascript", "sendLog:" + string );
		}

		@JavascriptInterface
		public void updateHomePage( String string1, String string2 )
		{
			Log.w( "javascript", "updateHomePage:" + string1 );
		}

		@JavascriptInterface
		public void popCurPage()
		{
			Log.w( "javascript", "popCurPage:" );
		}

		@JavascriptInterface
		public void popupGuide( String string )
		{
			Log.w( "javascript", "popupGuide:" + string );
		}

		// appends the asset script, base64-encoded, to the page head
		private void injectScriptFromAssets( WebView webView, String name )
		{
			if( webView != null )
			{
				try
				{
					InputStream inputStream = getAssets().open( name );
					byte[] buffer = new byte[inputStream.available()];
					inputStream.read( buffer );
					inputStream.close();
					// Base64 keeps quotes and line breaks in the script from ending the string
					// literal inside the javascript: URL; the page turns it back into text with
					// atob.
					String content = Base64.encodeToString( buffer, Base64.NO_WRAP );
					webView.loadUrl( "javascript:(function() {" + "var parent = document.getElementsByTagName('head').item(0);" +
							"var script = document.createElement('script');" +
							"script.type = 'text/javascript';" +
							"script.innerHTML = window.atob('" + content + "');" + "parent.appendChild(script)" + "})()" );
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		private void injectScriptFromDownload( WebView webView, String name )
		{

			if( webView != null )
			{
				// The file is read through WebsiteSync under the converted name, and
				// ScriptCodec.apply with the fixed key turns it into script text before it is
				// injected like an asset.
				String localName = FileNames.toFileName( name );
				String content = WebsiteSync.getInstance().readFile( localName );

				DebugLog.debug( "injectScriptFileFromDownload:  " + ScriptCodec.apply( "19374089", content ) );
				try
				{
					InputStream inputStream = new ByteArrayInputStream( ScriptCodec.apply( "19374089", content ).getBytes() );
					byte[] buffer = new byte[inputStream.available()];
					inputStream.read( buffer );
					inputStream.close();

					String encoded = Base64.encodeToString( buffer, Base64.NO_WRAP );
					DebugLog.debug( "encodeToString:  " + encoded );
					webView.loadUrl( "javascript:(function() {" + "var parent = document.getElementsByTagName('head').item(0);" +
							"var script = document.createElement('script');" +
							"script.type = 'text/javascript';" +
							"script.innerHTML = window.atob('" + encoded + "');" + "parent.appendChild(script)" + "})()" );
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds page probing and progress display to the full-screen video client; the remaining
	 * overrides log and defer to the base class.
	 */
	private class VideoChromeClient extends VideoEnabledWebChromeClient
	{
		public VideoChromeClient( View activityNonVideoView, ViewGroup activityVideoView, View loadingView,
								  VideoEnabledWebView webView )
		{
			super( activityNonVideoView, activityVideoView, loadingView, webView );
		}

		@Override
		public void onReceivedTitle( WebView view, String title )
		{
			DebugLog.verbose( "onReceivedTitle:  " + title );
			// On ordinary pages each new title runs the probe, so jsInside can be called more than
			// once for the same page.
			if( !isSpecialSite )
			{
				view.loadUrl( "javascript:if (typeof(vid_mate_check)=='undefined'){" +
						"window.vbrowser.jsInside(false);" +
						"}else{" +
						"window.vbrowser.jsInside(true);" +
						"}" );
			}
			super.onReceivedTitle( view, title );
		}

		@Override
		public void onProgressChanged( WebView view, int progress )
		{
			// The bar is hidden at 100 and shown again as soon as a lower value arrives.
			if( progress == 100 )
			{
				progressBar.setVisibility( View.GONE );
			}
			else
			{
				if( progressBar.getVisibility() == View.GONE )
				{
					progressBar.setVisibility( View.VISIBLE );
				}
				progressBar.setProgress( progress );
			}
		}

		@Override
		public boolean onConsoleMessage( ConsoleMessage consoleMessage )
		{
			DebugLog.verbose( "onConsoleMessage : " + consoleMessage.message() );

			// A console message containing "Error" on an ordinary page runs the probe again, this
			// time testing for vid_mate_get_parameter.
			if( !TextUtils.isEmpty( consoleMessage.message() ) && consoleMessage.message().contains( "Error" )
					&& !isSpecialSite )
			{
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						webView.loadUrl( "javascript:if (typeof(vid_mate_get_parameter)=='undefined'){" +
								"window.vbrowser.jsInside(false);" +
								"}else{" +
								"window.vbrowser.jsInside(true);" +
								"}" );
					}
				} );
			}
			return super.onConsoleMessage( consoleMessage );
		}

		@Override
		public void onGeolocationPermissionsHidePrompt()
		{
			DebugLog.verbose( "onConsoleMessage" );
			super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt( String origin, GeolocationPermissions.Callback callback )
		{
			DebugLog.verbose( "onConsoleMessage" );
			super.onGeolocationPermissionsShowPrompt( origin, callback );
		}

		@Override
		public boolean onJsAlert( WebView view, String url, String message, JsResult result )
		{
			DebugLog.verbose( "onConsoleMessage" );
			return super.onJsAlert( view, url, message, result );
		}

		@Override
		public boolean onJsBeforeUnload( WebView view, String url, String message, JsResult result )
		{
			DebugLog.verbose( "onConsoleMessage" );
			return super.onJsBeforeUnload( view, url, message, result );
		}

		@Override
		public boolean onJsConfirm( WebView view, String url, String message, JsResult result )
		{
			DebugLog.verbose( "onConsoleMessage url : " + url + " msg : " + message );
			return super.onJsConfirm( view, url, message, result );
		}

		@Override
		public boolean onJsPrompt( WebView view, String url, String message, String defaultValue,
								   JsPromptResult result )
		{
			DebugLog.verbose( "onJsPrompt url : " + url + " msg : " + message + "defVal : " + defaultValue );
			return super.onJsPrompt( view, url, message, defaultValue, result );
		}

		@Override
		public boolean onJsTimeout()
		{
			DebugLog.verbose( "onJsTimeout" );
			return super.onJsTimeout();
		}

		@Override
		public void onReceivedTouchIconUrl( WebView view, String url, boolean precomposed )
		{
			super.onReceivedTouchIconUrl( view, url, precomposed );
		}

		@Override
		public void onRequestFocus( WebView view )
		{
			DebugLog.verbose( "onRequestFocus" );
			super.onRequestFocus( view );
		}
	}

	/**
	 * Routes every link into this WebView and decides per page between script parsing and server
	 * parsing.
	 */
	private class PageClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			DebugLog.verbose( "shouldOverrideUrlLoading:  " + url );
			// Every link is loaded here and recorded in history, and returning true stops the
			// WebView from handling it again.
			view.loadUrl( url );
			history.add( url );
			return true;
		}

		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon )
		{
			// Reset for each page; when several codes match, the flag stays true.
			isSpecialSite = false;

			if( webParseCodes != null )
			{
				for( String code : webParseCodes )
				{
					if( url.contains( code ) )
					{
						isSpecialSite = true;
						// Every matching code except the one literal excluded here switches the
						// page to a desktop browser user agent.
						if( !code.equals( "soundcloud" ) )
							webView.getSettings().setUserAgentString( "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) " +
									"Gecko/20100101 Firefox/4.0" );
					}
				}
			}
			if( !isSpecialSite )
			{
				// Ordinary pages get back the default user agent captured in initView.
				webView.getSettings().setUserAgentString( userAgent );
			}
			super.onPageStarted( view, url, favicon );
			DebugLog.verbose( "onPageStarted:  " + url );
			try
			{
				// The host is shown in the address bar and stored for httpGetCookie; a URL that
				// does not parse leaves both as they were.
				URI uri = new URI( url );
				urlText.setText( uri.getHost() );
				pageHost = uri.getHost();
			}
			catch( URISyntaxException e )
			{
				e.printStackTrace();
			}
			history.add( url );

			TrafficStats.setThreadStatsTag( 0xF00D );
		}

		@Override
		public void onPageFinished( WebView view, String url )
		{
			super.onPageFinished( view, url );
			DebugLog.verbose( "onPageFinished:  " + url );
		}

		@Override
		public void doUpdateVisitedHistory( WebView view, String url, boolean isReload )
		{
			super.doUpdateVisitedHistory( view, url, isReload );
			// Reset here so each new page shakes the button once.
			buttonShaken = false;
			DebugLog.verbose( "doUpdateVisitedHistory:  " + url + "  isReload:  " + isReload );
			// a youtube page not seen in this session is reloaded once
			if( !isReload && !history.contains( url ) && url.contains( "youtube" ) )
			{
				DebugLog.verbose( "reload:  " + url );
				view.reload();
				history.add( url );
			}
			else
			{
				// Ordinary pages get the vid_mate_check probe; special pages send one server
				// request per matching code.
				if( !isSpecialSite )
				{
					view.loadUrl( "javascript:if (typeof(vid_mate_check)=='undefined'){" +
							"window.vbrowser.jsInside(false);" +
							"}else{" +
							"window.vbrowser.jsInside(true);" +
							"}" );
				}
				else
				{
					for( String code : webParseCodes )
					{
						if( url.contains( code ) )
						{
							requestServer( url );
						}
					}
				}

				// Back and forward buttons are enabled only when the WebView can move that way;
				// the reload branch above leaves them as they were.
				if( view.canGoBack() )
				{
					backButton.setEnabled( true );
					backButton.setImageResource( R.drawable.web_back_selector );
				}
				else
				{
					backButton.setEnabled( false );
					backButton.setImageResource( R.drawable.ic_left_disable );
				}
				if( view.canGoForward() )
				{
					forwardButton.setEnabled( true );
					forwardButton.setImageResource( R.drawable.web_forward_selector );
				}
				else
				{
					forwardButton.setEnabled( false );
					forwardButton.setImageResource( R.drawable.ic_right_disable );
				}
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest( WebView view, String url )
		{
			return super.shouldInterceptRequest( view, url );
		}

		@Override
		public WebResourceResponse shouldInterceptRequest( WebView view, WebResourceRequest request )
		{
			return super.shouldInterceptRequest( view, request );
		}

		@Override
		public void onReceivedSslError( WebView view, final SslErrorHandler handler, SslError error )
		{
			DebugLog.debug( "onReceivedSslError----------" );

			// let the user decide whether to continue despite the certificate error
			AlertDialog.Builder builder = new AlertDialog.Builder( WebViewActivity.this );
			// The load waits until the user picks a button; proceed and cancel are called only
			// from these two buttons.
			builder.setMessage( R.string.lbNetworkSSLError );
			builder.setPositiveButton( "continue", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					handler.proceed();
				}
			} );
			builder.setNegativeButton( "cancel", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					handler.cancel();
				}
			} );
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/*
		   cancel running and queued calls, except those for the given url
	 */
	private void cancelCallsExcept( String url )
	{
		// Tags are compared with equals, so calls tagged with the same URL string, even several,
		// keep running.
		try
		{
			for( Call call : httpClient.dispatcher().queuedCalls() )
			{
				if( !( call.request().tag().equals( url ) ) )
				{
					call.cancel();
				}
			}

			for( Call call : httpClient.dispatcher().runningCalls() )
			{
				if( !( call.request().tag().equals( url ) ) )
				{
					call.cancel();
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Cancels every queued and running call, whatever its tag.
	 */
	private void cancelAllCalls()
	{
		try
		{
			for( Call call : httpClient.dispatcher().queuedCalls() )
				call.cancel();

			for( Call call : httpClient.dispatcher().runningCalls() )
				call.cancel();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private void removeWebmFormats( ArrayList<FileInfo> files )
	{
		// The iterator removes entries in place, which avoids a ConcurrentModificationException;
		// only the exact format "WebM" is removed.
		Iterator<FileInfo> iterator = files.iterator();
		while( iterator.hasNext() )
		{
			FileInfo file = iterator.next();
			if( file.getFormat().equals( "WebM" ) )
			{
				iterator.remove();
			}
		}
	}

	private void requestServer( final String url )
	{
		// The API base comes from default shared preferences, with a built-in fallback; the page
		// URL is appended URL-encoded.
		final String api = PreferenceManager.getDefaultSharedPreferences( this ).getString( "key_parse_api_url", "http://203.0.113.10:8090/api?url=" );
		final String address = api + Uri.encode( url );
		// The full request address is the tag, so an earlier request for another page is
		// cancelled.
		cancelCallsExcept( address );
		Request request = new Request.Builder()
				.url( address )
				.tag( address )
				.build();
		DebugLog.debug( "requestServer url:  " + address );
		httpClient.newCall( request ).enqueue( new Callback()
		{
			@Override
			public void onFailure( Call call, IOException e )
			{
				e.printStackTrace();
				// A cancelled call shows nothing, so calls cancelled by a newer request or
				// onDestroy stay silent.
				if( call.isCanceled() ) return;
				runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						resultDialog.dismissLoadingDialog();
						showToast( R.string.web_parse_failed );
					}
				} );
			}

			@Override
			public void onResponse( Call call, Response response ) throws IOException
			{
				if( !response.isSuccessful() )
				{
					Log.e( "shark", "Unexpected code " + response );
				}

				// The body is parsed whatever the status, and a body that is not JSON lands in the
				// JSONException branch.
				String result = response.body().string();
				DebugLog.debug( "requestServer:  " + result );
				try
				{
					JSONObject jsonObject = new JSONObject( result );
					String error = jsonObject.optString( "error" );
					DebugLog.debug( "error:  " + error );
					// optString gives an empty string when "error" is missing, so a reply with no
					// error field is treated as success.
					if( !error.contains( "ERROR" ) )
					{
						final VideoInfo videoInfo = new VideoInfo();
						videoInfo.setId( jsonObject.optString( "req_id" ) );

						JSONObject infoJsonObject = jsonObject.getJSONObject( "info" );
						// The check type is the first web parse code contained in info.domain; the
						// literal check below overrides it, and no match leaves an empty string.
						for( String code : webParseCodes )
						{
							if( infoJsonObject.optString( "domain" ).contains( code ) )
							{
								videoInfo.setCheckType( code );
								break;
							}
						}
						if( url.contains( "dailymotion" ) )
						{
							videoInfo.setCheckType( "dailymotion" );
						}
						if( TextUtils.isEmpty( videoInfo.getCheckType() ) )
						{
							videoInfo.setCheckType( "" );
						}
						videoInfo.setTitle( infoJsonObject.optString( "title" ) );

						videoInfo.setUrl( infoJsonObject.optString( "url" ) );

						String durationStr = infoJsonObject.optString( "duration" );
						if( !TextUtils.isEmpty( durationStr ) )
						{
							Date date = null;
							try
							{
								date = TimeFormatter.parse( durationStr );
							}
							catch( ParseException e )
							{
								Log.e( TAG, "onResponse: ParseException" );
							}
							catch( Exception e )
							{
								Log.e( TAG, "onResponse: Exception" );
							}

							if( date != null )
							{
								// The duration is the parsed Date's millisecond value divided by
								// 1000; a value that does not parse sets an empty duration.
								long duration = date.getTime() / 1000;
								DebugLog.debug( "dur:  " + duration + "   " + durationStr );
								videoInfo.setDuration( "" + duration );
							}
							else
							{
								videoInfo.setDuration( "" );
							}
						}


						videoInfo.setThumbnail( infoJsonObject.optString( "image" ) );


						final ArrayList<FileInfo> files = new ArrayList<FileInfo>();
						JSONObject downloadLinksJsonObject = jsonObject.getJSONObject( "download_links" );
						Iterator<String> keys = downloadLinksJsonObject.keys();
						while( keys.hasNext() )
						{
							String key = keys.next();
							JSONObject link = downloadLinksJsonObject.getJSONObject( key );
							FileInfo fileInfo = new FileInfo();
							fileInfo.setFormat( link.optString( "type" ) );
							fileInfo.setUrl( link.optString( "url" ) );
							// Each file id is the check type followed by a random UUID, so ids
							// differ even for the same link.
							fileInfo.setFileId( videoInfo.getCheckType() + UUID.randomUUID() );
							String quality = link.optString( "quality" );
							fileInfo.setTitle( quality );
							int height = 0;
							if( !TextUtils.isEmpty( quality )
									&& !quality.contains( "(" )
									&& !quality.contains( ")" )
									&& !quality.contains( "/" ) )
							{
								try
								{
									// The last character is dropped before parsing: "720p" gives
									// 720. A quality with "(", ")" or "/", or one that is not a
									// number once that character is cut, keeps height 0.
									height = Integer.parseInt( quality.substring( 0, quality.length() - 1 ) );
								}
								catch( NumberFormatException e )
								{
									e.printStackTrace();
								}
							}
							DebugLog.debug( "height:  " + height );
							fileInfo.setHeight( height + "" );
							files.add( fileInfo );
						}

						videoInfo.setFiles( files );

						runOnUiThread( new Runnable()
						{
							@Override
							public void run()
							{
								// A pending flag from vkPopupVideoInfo sends the result straight
								// to ParseTask and is cleared; otherwise showResult decides.
								if( vkPending )
								{
									new ParseTask( videoInfo ).execute();
									vkPending = false;
								}
								else
								{
									showResult( videoInfo );
								}

							}
						} );
					}
					else
					{
						runOnUiThread( new Runnable()
						{
							@Override
							public void run()
							{
								resultDialog.dismissLoadingDialog();
								downloadButton.setVisibility( View.GONE );
							}
						} );
					}
				}
				catch( JSONException e )
				{
					e.printStackTrace();
					runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							downloadButton.setVisibility( View.GONE );
							resultDialog.dismissLoadingDialog();
							showToast( R.string.web_parse_failed );
						}
					} );
				}


			}
		} );
	}

	private void showResult( final VideoInfo videoInfo )
	{
		// With autoStart the files are measured at once; otherwise the button is shown and a tap
		// starts the same task.
		if( autoStart )
		{
			new ParseTask( videoInfo ).execute();
		}
		else
		{
			if( !prefs.getBoolean( "key_show_webview_mask" ) )
			{
				maskView.setVisibility( View.VISIBLE );
				startShakeAnimation( maskDownloadButton );
			}
			else
			{
				maskView.setVisibility( View.GONE );
				downloadButton.setVisibility( View.VISIBLE );
				startShakeAnimation( downloadButton );
			}

			downloadButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					// Tapping stamps the start time so ParseTask keeps the loading dialog up for
					// at least one second after the tap.
					requestStartTime = System.currentTimeMillis();
					resultDialog.showLoadingDialog();
					new ParseTask( videoInfo ).execute();
				}
			} );
		}
	}

	// splits the files into videos and audios and reads each file's content length
	private class ParseTask extends AsyncTask
	{
		/**
		 * Filled on the background thread and read in onPostExecute on the UI thread, after
		 * doInBackground has finished.
		 */
		final ArrayList<FileInfo> videos = new ArrayList<FileInfo>();
		final ArrayList<FileInfo> audios = new ArrayList<FileInfo>();

		private VideoInfo parseResult;

		public ParseTask( VideoInfo videoInfo )
		{
			this.parseResult = videoInfo;
		}

		@Override
		protected Object doInBackground( Object[] params )
		{
			Log.w( "Gson", parseResult.toString() );
			if( parseResult.getFiles() != null )
			{
				removeWebmFormats( parseResult.getFiles() );
				// Sorted by height, tallest first; server files whose height could not be parsed
				// have 0 and come last.
				Collections.sort( parseResult.getFiles(), heightComparator );
				for( FileInfo file : parseResult.getFiles() )
				{
					DebugLog.debug( file.toString() );
					// "mp3", "MP3" and "M4A" are audio here; every other format is a video.
					if( file.getFormat().equals( "mp3" ) || file.getFormat().equals( "MP3" )
							|| file.getFormat().equals( "M4A" ) )
					{
						audios.add( file );
					}
					else
					{
						videos.add( file );
					}
					try
					{
						// Each file gets a request with 3 s connect and read timeouts to read its
						// size; getContentLength gives -1 when the server sends no length, and an
						// IOException leaves the size unset.
						URL url = new URL( file.getUrl() );
						URLConnection connection = url.openConnection();
						connection.setConnectTimeout( 3000 );
						connection.setReadTimeout( 3000 );
						connection.connect();
						file.setFileSize( connection.getContentLength() );
						if( connection instanceof HttpURLConnection )
							( (HttpURLConnection) connection ).disconnect();
					}
					catch( IOException e )
					{
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute( Object object )
		{
			super.onPostExecute( object );
			// The result dialog, or the failure toast when both lists are empty, is attached to
			// the loading dialog's dismissal, and the dismissal is then scheduled.
			resultDialog.setLoadingDismissListener( new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss( DialogInterface dialog )
				{
					DebugLog.debug( "setOnProgressDialogDismssListener  ----" );
					if( videos.size() > 0 || audios.size() > 0 )
					{
						resultDialog.showDownloadDialog( parseResult, videos, audios, downloadStarter );
					}
					else
					{
						showToast( R.string.web_parse_failed );
					}
				}
			} );
			long dur = System.currentTimeMillis() - requestStartTime;
			DebugLog.debug( "progress dur  ----" + dur );
			// Keeps the loading dialog up for at least one second from requestStartTime: a 400 ms
			// task dismisses it 600 ms later, and a longer one dismisses it at once.
			if( dur < 1000 )
			{
				handler.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						resultDialog.dismissLoadingDialog();
					}
				}, ( 1000 - dur ) );
			}
			else
			{
				resultDialog.dismissLoadingDialog();
			}
		}
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		// EventBus rejects a second registration of the same subscriber, so the check allows
		// onStart to run many times while onDestroy unregisters once.
		if( !EventBus.getDefault().isRegistered( this ) )
			EventBus.getDefault().register( this );

	}

	/**
	 * Delivered on an EventBus background thread, so only the flag is set here and the icon change
	 * goes through the handler.
	 */
	@Subscribe( threadMode = ThreadMode.ASYNC )
	public void onDownloadAdded( EventCode event )
	{
		downloadNewFlag = true;
		handler.sendEmptyMessage( 306 );
	}

	private String extractUrl( String text )
	{
		// Needs http or https, a host with at least one dot, then path characters. The match stops
		// at the first other character, such as a space, ':' or '#', so a port is cut off.
		Pattern pattern = Pattern.compile( "(http[s]?:\\/\\/([\\w-]+\\.)+[\\w-]+([\\w-./?%&*=]*))" );
		Matcher matcher = pattern.matcher( text );
		String url = null;
		// Only the first match is returned; text without one gives null.
		if( matcher.find() )
		{

			DebugLog.debug( matcher.group() );
			url = matcher.group();
		}
		return url;
	}

	private void handleShareIntent( Intent intent )
	{
		String share = intent.getStringExtra( Intent.EXTRA_TEXT );
		DebugLog.debug( "URL share:" + share );
		// Text with no usable URL shows the invalid-link toast; an intent with no text does
		// nothing.
		if( share != null && !TextUtils.isEmpty( share ) )
		{
			String url = extractUrl( share );
			if( url != null && !TextUtils.isEmpty( url ) )
			{
				// A URL equal to the last shared one, ignoring case, is skipped, so each resume
				// with the same intent does not reload it.
				if( !url.equalsIgnoreCase( lastShareUrl ) )
				{
					autoStart = true;
					webView.loadUrl( url );
					lastShareUrl = url;
					//-----event statics ---
					Analytics.logEvent( "Event_Download", "Download_Path", "ShareDownload" );

					if( autoStart )
					{
						resultDialog.showLoadingDialog();
					}
				}
			}
			else
			{
				Toast.makeText( this, R.string.share_link_invalid, Toast.LENGTH_SHORT ).show();
			}
		}
	}

	/**
	 * The last URL loaded from shared text, compared by handleShareIntent.
	 */
	private String lastShareUrl = null;

	/**
	 * Set on the UI thread when parsing starts and read by ParseTask to time the loading dialog.
	 */
	private long requestStartTime;

	/**
	 * Orders files by width, widest first; for example, "1280" against "640" gives 640 - 1280 =
	 * -640, so "1280" comes first. Widths must be decimal integer strings, or parseInt throws out
	 * of the sort.
	 */
	Comparator<FileInfo> widthComparator = new Comparator()
	{
		@Override
		public int compare( Object o1, Object o2 )
		{
			return compareFiles( (FileInfo) o1, (FileInfo) o2 );
		}

		public int compareFiles( FileInfo p1, FileInfo p2 )
		{
			return Integer.parseInt( p2.getWidth() ) - Integer.parseInt( p1.getWidth() );
		}
	};

	/**
	 * Same rule as widthComparator but on height, so the tallest file comes first in ParseTask.
	 */
	Comparator<FileInfo> heightComparator = new Comparator()
	{
		@Override
		public int compare( Object o1, Object o2 )
		{
			return compareFiles( (FileInfo) o1, (FileInfo) o2 );
		}

		public int compareFiles( FileInfo p1, FileInfo p2 )
		{
			return Integer.parseInt( p2.getHeight() ) - Integer.parseInt( p1.getHeight() );
		}
	};
	/**
	 * Set on the bridge thread by vkPopupVideoInfo and cleared on the UI thread when the server
	 * result is handled.
	 */
	private boolean vkPending;

}
