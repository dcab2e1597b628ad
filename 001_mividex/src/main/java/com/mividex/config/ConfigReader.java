/*
 * Reads client ids for key types from the esconfig.xml asset, which is parsed into a
 * ConfigDocument when the reader is built. Each getInstance call constructs a new reader and
 * re-reads the asset. getClientId then picks a section by key type and parses its clientId value,
 * falling back to 0 when the section, the value or a valid number is missing.
 */
package com.mividex.config;

import android.content.Context;
import android.text.TextUtils;

import com.mividex.util.AssetStreams;

import java.io.IOException;
import java.io.InputStream;

public final class ConfigReader {
    private Context context = null;
    private ConfigDocument config;

    public static synchronized ConfigReader getInstance(Context context){
        return createInstance(context, "esconfig.xml");
    }

    private static synchronized ConfigReader createInstance(Context context, String filePath){
        return new ConfigReader(context,filePath);
    }

    private ConfigReader(Context context, String filePath) {
        // Stores the application context rather than the caller's own context.
        this.context = context.getApplicationContext();
        try (InputStream is = AssetStreams.openAsset(this.context, filePath)) {
            config = new ConfigDocument(is);
            // If reading or parsing throws, config stays null and getClientId returns 0 for every
            // key type. The asset stream is closed either way.
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Key type 1 reads the "audio" section, 2 and 8 read the "bluetooth" section.
    public final int getClientId(int keyType){
        String section = null;
        switch (keyType) {
            case 1:
                section = "audio";
                break;
            case 2:
            case 8:
                section = "bluetooth";
                break;
            default:
                break;
        }
        // When loading failed, the section lookup is skipped and 0 is returned.
        ConfigDocument keySection = (config == null ? null : config.getSection(section));
        if (keySection == null) {
            return 0;
        } else {
            return parseClientId(keySection.getValue("clientId"));
        }
    }


    /**
     * Trims before parsing, so " 42 " gives 42; a null or empty value, or text such as "abc",
     * gives 0.
     */
    private static int parseClientId(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        } else {
            try {
                return Integer.parseInt(value.trim());
            } catch (Exception e) {
                e.printStackTrace();
                return  0;
            }
        }
    }
}
