/*
 * Reads the bundled VideoBeautifyConfig.xml asset with a pull parser and returns the items whose
 * type code matches a requested category. loadThemes maps the category name to a code and builds a
 * VideoBeautifyTheme from each item element's child tags. It filters at the closing item tag,
 * decodes the item's icon from assets, and collects the matches. The class is reached through a
 * singleton created lazily in getInstance.
 */
package cn.lanrabex.social.video.beautify.util;

import android.graphics.BitmapFactory;
import android.util.Xml;

import cn.lanrabex.social.video.beautify.model.VideoBeautifyContext;
import cn.lanrabex.social.video.beautify.model.VideoBeautifyTheme;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;

public class VideoBeautifyInit {
    private static VideoBeautifyInit instance;
    /**
     * These are status texts looked up by index, where index 0 means success.
     */
    public static final String[] resultMessages = new String[]{
            "初始化成功",
            "没有外部存储卡",
            "外部存储不足",
            "未知原因初始化失败",
            "资源文件复制失败"
    };
    //默认assets目录资源
    public static String[] defaultAssetPaths = new String[]{
            "VideoBeautifyConfig.xml",
            "filter/",
    };
    public static String version = "2.3";
    private static int retryCount = 3;

    private static long spareTimeC = 0;

    private static long spareTimeD = 0;


    /**
     * 获单例
     */
    public static VideoBeautifyInit getInstance() {

        // The instance is created on the first call and reused afterwards.
        if (instance == null) {
            instance = new VideoBeautifyInit();
        }
        return instance;
    }

    Executor executor = Executors.newCachedThreadPool();

    public List<VideoBeautifyTheme> loadThemes(String type, String version) {
        // Any name not listed keeps code "1"; for example, "music" gives "3" and "cartoon" gives
        // "8". A null type throws here, because equals is called on it.
        String flag = "1";
        if (type.equals("filter")) {
            flag = "2";
        }
        if (type.equals("frame")) {
            flag = "4";
        }
        if (type.equals("bubble")) {
            flag = "5";
        }
        if (type.equals("font")) {
            flag = "6";
        }
        //卡通
        if (type.equals("cartoon")) {
            flag = "8";
        }
        if (type.equals("music")) {
            flag = "3";
        }
        if (type.equals("sound")) {
            flag = "10";
        }

        // The list stays null if the asset cannot be opened. It is created on the START_DOCUMENT
        // event, which is the parser's first event.
        List<VideoBeautifyTheme> list = null;
        VideoBeautifyTheme item = null;
        InputStream ins = null;

        try {
            String themeDir = InitUtil.getBeautifyDir() + "VideoBeautifyConfig.xml";
            // The config is read from the APK assets, not from external storage.
            ins = VideoBeautifyContext.getInstance().getContext()
                    .getAssets().open("VideoBeautifyConfig.xml");
            XmlPullParser xmlParser = Xml.newPullParser();

            xmlParser.setInput(ins, "UTF-8");
            int evtType = xmlParser.getEventType();
            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                    case XmlPullParser.START_DOCUMENT:
                        list = new ArrayList<VideoBeautifyTheme>();
                        break;
                    case XmlPullParser.START_TAG:
                        // The child tags below are valid only inside an item element, since item
                        // is null outside one.
                        if (xmlParser.getName().equals("item")) {
                            item = new VideoBeautifyTheme();
                        } else if (xmlParser.getName().equals("id")) {
                            // next() moves to the tag's text event so getText returns its content.
                            // The loop's own next() then skips past it.
                            xmlParser.next();
                            item.setId(xmlParser.getText());
                        } else if (xmlParser.getName().equals("name")) {
                            xmlParser.next();
                            item.setName(xmlParser.getText());
                        } else if (xmlParser.getName().equals("type")) {
                            xmlParser.next();
                            item.setType(xmlParser.getText());
                        } else if (xmlParser.getName().equals("image")) {
                            xmlParser.next();
                            item.setImagepath(xmlParser.getText());
                        } else if (xmlParser.getName().equals("download")) {
                            xmlParser.next();
                            item.setDownload(xmlParser.getText());
                        }

                        break;
                    case XmlPullParser.END_TAG:

                        // Filtering waits for the closing tag so every child field has been set.
                        // An item without a type tag throws here, and the outer catch then stops
                        // parsing and returns the items collected so far.
                        if (xmlParser.getName().equals("item")) {
                            if (item.getType().equals(flag)) {
                                String imageUrl = item.getImagepath();
                                if (imageUrl != "" && imageUrl != null) {
                                    try {
                                        // The icon path is built from the category, id and image
                                        // name. For example, "filter", "7" and "icon.png" give
                                        // "filter/7/icon.png".
                                        InputStream iconIns = VideoBeautifyContext.getInstance().getContext()
                                                .getAssets().open(type + "/" + item.getId()
                                                        + "/" + imageUrl);
                                        try {
                                            item.setImage(BitmapFactory.decodeStream(iconIns));
                                        } finally {
                                            iconIns.close();
                                        }
                                    } catch (Exception e) {
                                        // An icon failure is logged and the item is still added,
                                        // just without an image.
                                        e.printStackTrace();
                                    }
                                }
                                list.add(item);
                            }
                            // Item is reset so that fields from one item never leak into the next.
                            item = null;
                        }
                        break;
                    default:
                        break;
                }
                evtType = xmlParser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The config stream is closed on every path, including after a parse failure.
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
}
