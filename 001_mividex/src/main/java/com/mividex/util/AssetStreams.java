/*
 * Opens a named asset as a stream. It tries the context's asset manager first, then the classpath
 * path /assets/<name>, and throws IOException if neither yields a stream.
 */
package com.mividex.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetStreams {

	private static final String TAG = AssetStreams.class.getSimpleName();

	public static InputStream openAsset(Context context, String name) throws IOException {
		InputStream is = null;
		try {
			if(context != null){
				is = context.getAssets().open(name);
			}
		} catch (IOException e) {
			// The asset-manager failure is swallowed so the classpath fallback still runs.
			LogUtil.d(TAG, e.toString());
		}
		if(is == null){
			is = NativeLibLoader.class.getResourceAsStream(File.separator + "assets" + File.separator + name);
			if(is == null){
				throw new IOException();
			}
		}
		return is;
	}
}
