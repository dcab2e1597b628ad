/*
 * Loads each native library once per process, preferring a copy extracted from assets into the
 * app's files directory and falling back to System.loadLibrary. loadLibrary guards a shared set of
 * loaded names by checking it before and inside a lock on the class. loadFromAssets tries the
 * asset manager, then the classpath, and passes each stream to copyAndLoad, which writes the bytes
 * to disk and then calls System.load.
 */
package com.mividex.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class NativeLibLoader {

	private static final String TAG = NativeLibLoader.class.getSimpleName();
	
	/**
	 * Holds the names passed to loadLibrary, not file names; the first check reads it outside the
	 * lock.
	 */
	private static Set loadedLibraries = new HashSet();

	public static void loadSlotApi(Context context) {
        loadLibrary(context, "slotapi");
    }

	public static void loadLibrary(Context context, String name) {
		if (loadedLibraries.contains(name)) {
			return;
		}

		synchronized (NativeLibLoader.class) {
			if (loadedLibraries.contains(name)) {
				return;
			}

			if (context != null) {
				String lib = "lib" + name;
				// On x86 ABIs the asset name gets a suffix: slotapi becomes libslotapi_x86, and
				// libslotapi_x86.so is tried next.
				if(!TextUtils.isEmpty(Build.CPU_ABI) && Build.CPU_ABI.contains("x86")){
					lib += "_x86"; 	//兼容X86的ASE
				}
				if (loadFromAssets(context, lib) || loadFromAssets(context, lib + ".so")) {
					loadedLibraries.add(name);
					return;
				}
			}
			// Reached when context is null or both asset names fail; if this throws, the name is
			// not recorded.
			System.loadLibrary(name);
			loadedLibraries.add(name);
			LogUtil.i(TAG, name + " load from /lib success");
		}
	}

	private static boolean loadFromAssets(Context context, String name) {
		String dest = context.getFilesDir() + File.separator + name;

		try {
			copyAndLoad(context.getAssets().open(name), dest);
			LogUtil.i(TAG, name + " load from assets mgr success");
			return true;
		} catch (Exception e) {
			LogUtil.i(TAG, name + " load from assets mgr error");
		}
		
		try {
			InputStream in = NativeLibLoader.class.getResourceAsStream(File.separator + "assets" + File.separator + name);
			if(in != null){
				copyAndLoad(in, dest);
				LogUtil.i(TAG, name + " load from /assets/ success");
				return true;
			}else{
				LogUtil.i(TAG, name + " load from /assets/ error");
			}
		} catch (Exception e) {
			LogUtil.i(TAG, name + " load from /assets/ error");
		}
		return false;
	}
	
	private static void copyAndLoad(InputStream in, String dest) throws IOException {
		File file = new File(dest);
		OutputStream out = new FileOutputStream(file);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		try {
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}

		System.load(file.getAbsolutePath());
	}
}
