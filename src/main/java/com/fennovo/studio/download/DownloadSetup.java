package com.fennovo.studio.download;

import android.content.Context;

import com.fennovo.fac.R;
import com.fennovo.studio.bean.JsInfo;
import com.fennovo.studio.download.database.ScriptDbManager;
import com.fennovo.studio.sharkApplication;

/**
 * Fills the two lists of site codes that the browser keeps in sharkApplication: the sites whose
 * pages a downloaded site script reads (one per stored script) and the sites whose pages the
 * parse API reads (R.array.web_parse_sites). A code is matched as a part of a page's address.
 */
public class DownloadSetup {

	private final Context context;

	private DownloadSetup(Context context) {
		this.context = context.getApplicationContext();
	}

	// holds nothing between calls, so each caller gets its own over the application context
	public static DownloadSetup getInstance(Context context) {
		return new DownloadSetup(context);
	}

	public void init() {
		sharkApplication app = (sharkApplication) context;
		for (JsInfo jsInfo : ScriptDbManager.getInstance(context).queryAll()) {
			app.addJsParseCode(jsInfo.getName());
		}
		for (String code : context.getResources().getStringArray(R.array.web_parse_sites)) {
			app.addWebParseCode(code);
		}
	}
}
