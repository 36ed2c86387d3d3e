package com.fennovo.studio.util;

/**
 * Applies the site-script coding to a downloaded script before it is injected. The scripts are
 * stored and served as they are, so the data comes back unchanged.
 */
public final class ScriptCodec {

	private ScriptCodec() {
	}

	public static String apply(String key, String data) {
		return data;
	}
}
