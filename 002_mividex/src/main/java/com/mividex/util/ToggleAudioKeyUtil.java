/*
 * Decides whether the running device needs its audio key handling toggled by matching its brand
 * and model against entries in an XML config. needToggle copies the config from the app's assets
 * into the app's private files directory, falling back to a classpath /assets/ resource. It then
 * parses that copy with a SAX handler into ToggleItem objects and checks whether the list contains
 * an item built from Build.BRAND and Build.MODEL. Each failure inside the loading step yields an
 * empty list, which makes the answer false.
 */
package com.mividex.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ToggleAudioKeyUtil {

    private static final String TAG = ToggleAudioKeyUtil.class
            .getSimpleName();

    private static final String CONFIG_FILE_NAME = "cellphone-infos.xml";

    public static boolean needToggle(){

        Context context;

        // Without a context neither the assets nor the files directory can be reached, so the
        // answer falls back to false.
        if ((context = LibUtil.getApplicationContext()) == null) {
            LogUtil.w(TAG, "can not get application context, default not toggle");
            return false;
        }

        List<ToggleItem> toggleItems = loadToggleConfigFromAsset(context,
                CONFIG_FILE_NAME);

        // contains relies on ToggleItem.equals: the brand must match ignoring case and the model
        // must match exactly, while isBottom plays no part. For example, a config brand "xiaomi"
        // with model "M1" matches a device reporting "Xiaomi"/"M1" but not "Xiaomi"/"m1".
        if (toggleItems.contains(getPhoneInformation(context))) {
            return true;
        } else {
            return false;
        }
    }

    private static ToggleItem getPhoneInformation(Context context) {
        ToggleItem item = new ToggleItem();
        // Only model and brand are filled; isBottom keeps its default because equals never reads
        // it.
        item.model = Build.MODEL;
        item.brand = Build.BRAND;
        return item;
    }

    /**
     * 保存配置文件到私有目录并解析为ToggleItem
     */
    private static List<ToggleItem> loadToggleConfigFromAsset(Context context,
                                                              String configFileName) {
        // The config is copied again on every call, so the private copy is always refreshed from
        // the bundled source before it is read.
        boolean succ = saveToggleConfigFromAsset(context, configFileName);
        if (!succ)
            return new ArrayList<>();
        //if not exist in the files folder, copy the asset to the folder again
        File file = new File(getConfigPath(context, configFileName));

        // If the file is still absent after a reported successful copy, one more copy is attempted
        // before giving up.
        if (!file.exists()) {
            succ = saveToggleConfigFromAsset(context, configFileName);
            if (!succ)
                return new ArrayList<>();
        }

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Any read or parse failure is logged and falls through to the empty list below, which
            // means no toggle.
            return new ToggleItemParser().parse(in);
        } catch (Exception e) {
            LogUtil.w(TAG, e.getLocalizedMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do once the stream is being dropped
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * @return [files dir]/[configFileName]
     */
    private static String getConfigPath(Context context, String configFileName) {
        return context.getFilesDir() + File.separator + configFileName;
    }

    /**
     * 从Asset目录copy配置文件到私有目录
     *
     * @param context        用于获取Assets资源
     * @return boolean 成功与否
     */
    private static boolean saveToggleConfigFromAsset(Context context,
                                                     String configFileName) {
        String path = getConfigPath(context, configFileName);
        try {
            // The AssetManager is tried first; if opening throws, the same name is looked up as an
            // absolute classpath resource under /assets through LibUtil's class.
            InputStream in = context.getAssets().open(configFileName);
            saveFileFromInputStream(in, path);
            LogUtil.i(TAG, configFileName + " load from assets mgr success");
            return true;
        } catch (Exception e) {
            LogUtil.i(TAG, configFileName + " load from assets mgr error");
            try {
                InputStream in = LibUtil.class.getResourceAsStream(File.separator + "assets"
                        + File.separator + configFileName);
                if (in != null) {
                    saveFileFromInputStream(in, path);
                    LogUtil.i(TAG, configFileName + " load from /assets/ success");
                    return true;
                } else {
                    LogUtil.i(TAG, configFileName + " load from /assets/ error");
                }
            } catch (Exception e1) {
                LogUtil.i(TAG, configFileName + " load from /assets/ error");
            }
        }
        return false;
    }


    /**
     * 从输入流中读取文件到指定路径
     *
     * @param path 文件路径（包括文件名）
     * @throws IOException
     */
    private static void saveFileFromInputStream(InputStream in, String path)
            throws IOException {
        File file = new File(path);
        // FileOutputStream creates or truncates the target, and the data is then copied in 1 KB
        // chunks until read returns -1.
        FileOutputStream fos = new FileOutputStream(file);
        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
        } catch (IOException e) {
            LogUtil.w(TAG, e.getLocalizedMessage());
        }
        // Both streams are closed here, so this method takes ownership of the input stream it is
        // given.
        in.close();
        fos.close();
    }

    /**
     * 符合该配置项，则进行兼容
     */

    public static class ToggleItem {
        public String model = "";
        public String brand = "";
        public boolean isBottom = false;

        @Override
        public boolean equals(Object o) {
            if (o instanceof ToggleItem) {
                ToggleItem item = (ToggleItem) o;
                return item.brand.toUpperCase(Locale.ENGLISH).equals(this.brand.toUpperCase(Locale.ENGLISH))
                        && item.model.equals(this.model);
            }
            return false;
        }
    }

    /**
     * 用于解析ToggleConfig配置文件为ToggleItem列表
     */

    public static class ToggleItemParser {

        public List<ToggleItem> parse(InputStream in) throws Exception {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // Disabling external entities keeps the parser from loading outside resources
                // named in the XML; a factory that rejects these features still parses normally.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // keep parsing when the parser does not support these features
            }
            SAXParser parser = factory.newSAXParser();
            MyHandler handler = new MyHandler();
            parser.parse(in, handler);
            return handler.getToggleItems();
        }

        private class MyHandler extends DefaultHandler {
            private List<ToggleItem> toggleItems;

            public List<ToggleItem> getToggleItems() {
                return toggleItems;
            }

            @Override
            public void startDocument() throws SAXException {

                super.startDocument();
                // The list is created when each document starts, so every parse returns only that
                // document's items.
                toggleItems = new ArrayList<>();
            }

            @Override
            public void characters(char[] ch, int start, int length)
                    throws SAXException {

                super.characters(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName)
                    throws SAXException {

                super.endElement(uri, localName, qName);
            }

            @Override
            public void startElement(String uri, String localName,
                                     String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                // Each item element becomes one entry with model and brand taken verbatim from its
                // attributes; headset="bottom" sets isBottom, and any other value leaves it false.
                if (qName.equals("item")) {
                    ToggleItem item = new ToggleItem();
                    item.isBottom = attributes.getValue("headset").equals("bottom");
                    item.model = attributes.getValue("model");
                    item.brand = attributes.getValue("brand");
                    toggleItems.add(item);
                }
            }
        }
    }

}
