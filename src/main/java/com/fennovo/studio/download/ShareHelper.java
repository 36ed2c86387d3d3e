package com.fennovo.studio.download;

import android.content.Context;
import android.content.Intent;

/**
 * Shares text (a page address, the app's invitation) through the system's chooser.
 */
public class ShareHelper {

	private final Context context;

	public ShareHelper(Context context) {
		this.context = context;
	}

	public void share(String chooserTitle, String subject, String text) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		send.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(send, chooserTitle));
	}
}
