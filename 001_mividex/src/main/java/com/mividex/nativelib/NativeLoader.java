/*
 * Loads each native library once per process, preferring a copy bundled with the app over the
 * system path. Names already in loadedLibs return at once. Otherwise the file is looked up in the
 * assets, copied into the app's files directory and loaded from there, and only if that fails is
 * System.loadLibrary used.
 */
package com.mividex.nativelib;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class NativeLoader {
    private final static String TAG = NativeLoader.class.getSimpleName();
    private static Set loadedLibs = new HashSet();

    public static void loadSlotApi(Context context) {
        loadLibrary(context, "slotapi");
    }

    public static void loadLibrary(Context context, String libName) {
        // A name is added only after a successful load, so a failed attempt is tried again on the
        // next call. The second check under the lock stops two threads that both passed this check
        // from loading the same library twice.
        if(loadedLibs.contains(libName)) return;

        synchronized (NativeLoader.class) {
            if(loadedLibs.contains(libName)) return;

            if(context != null) {
                String libFileName = "lib" + libName;
                // Example: "slotapi" on an x86 ABI tries "libslotapi_x86", then
                // "libslotapi_x86.so".
                if(!TextUtils.isEmpty(Build.CPU_ABI) && Build.CPU_ABI.contains("x86")) {
                    libFileName += "_x86";
                }

                if(tryLoadFromAssets(context, libFileName) || tryLoadFromAssets(context, libFileName + ".so")) {
                    loadedLibs.add(libName);
                    return;
                }
            }

            // Fall back to the system library path
            System.loadLibrary(libName);
            // Reached only if System.loadLibrary returned, so a library it cannot find leaves the
            // name unrecorded.
            loadedLibs.add(libName);
            DebugLog.logInfo();
        }
    }

    private  static void copyStreamToFile(InputStream inputStream, String outFile) throws IOException {
        File targetFile = new File(outFile);
        FileOutputStream fileOutputStream = new FileOutputStream(targetFile);

        int read = 0;
        byte[] bytes = new byte[1024];
        try {
            while ((read = inputStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, read);
            }
        } finally {
            inputStream.close();
            fileOutputStream.close();
        }

        // The library is loaded from the copied path. An UnsatisfiedLinkError is an Error, not an
        // Exception, so the catches in tryLoadFromAssets do not absorb it.
        System.load(targetFile.getAbsolutePath());
    }

    private  static boolean tryLoadFromAssets(Context context, String libFileName) {
        // Both sources write to this same path in the files directory, overwriting any earlier
        // copy.
        String outFile = context.getFilesDir() + File.separator + libFileName;

        //Try load from assets manager
        try {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(libFileName);
            copyStreamToFile(inputStream, outFile);
            DebugLog.logInfo();
            return true;
        } catch (Exception e) {
            DebugLog.logInfo();
        }

        //Try load from /assets/
        try {
            InputStream inputStream = NativeLoader.class.getResourceAsStream(File.separator + "assets" + File.separator + libFileName);
            if(null != inputStream) {
                copyStreamToFile(inputStream, outFile);
                DebugLog.logInfo();
                return true;
            } else {
                DebugLog.logInfo();
            }
        } catch (Exception e) {
            DebugLog.logInfo();
        }

        return false;
    }
}
