package com.draberel.media_webbrowser;

import com.draberel.media_webbrowser.modules.MediaWebViewModule;
import com.draberel.media_webbrowser.modules.MediaWebViewModuleFactory;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;
import com.draberel.android_tools.UrlTools;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaWebViewParsing
{
    /**
     * Gives siteUrl to every item that has no restore URL, and names the items whose name is empty
     * after mediaTitle. For example, one empty item becomes "Title", while three become "Title
     * (1)", "Title (2)" and "Title (3)". Items that already have a name keep it and are not
     * counted in the numbering.
     */
    public static void fixMediaItemsName(ArrayList<MediaDetectorItem> items, String siteUrl, String mediaTitle)
    {
        ArrayList<MediaDetectorItem> emptyItems = new ArrayList<>();
        for(MediaDetectorItem item : items){
            if(item.getRestoreURL() == null){
                item.setRestoreURL(siteUrl);
            }
            if(item.getName().length() == 0){
                emptyItems.add(item);
            }
        }
        // With no empty items the else branch runs, but its loop does nothing.
        if(emptyItems.size() == 1){
            emptyItems.get(0).setName(mediaTitle);
        }else{
            for(int i = 0; i < emptyItems.size(); i++){
                String name = String.format("%s (%d)", mediaTitle, i + 1);
                emptyItems.get(i).setName(name);
            }
        }
    }

    /**
     * Expects a JSONObject whose keys media, playlist, link and image are each optional. Each key
     * is read in its own try block, so a missing or malformed key drops only that section. Results
     * come in the order media items, playlist items, link, image.
     */
    public static ArrayList<MediaDetectorItem> parseMedia(MediaWebViewJsInfo jsInfo, String siteUrl)
    {
        if(!(jsInfo.getInfo() instanceof JSONObject)){
            return null;
        }
        JSONObject info = (JSONObject)jsInfo.getInfo();
        ArrayList<MediaDetectorItem> resultList = new ArrayList<>();
        try{
            JSONArray jsMedia = info.getJSONArray("media");
            ArrayList<MediaDetectorItem> items = parseMediaItems(jsMedia, MediaDetectorItem.ContentType.MEDIA, siteUrl);
            resultList.addAll(items);
        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            JSONArray jsPlaylist = info.getJSONArray("playlist");
            ArrayList<MediaDetectorItem> items = parseMediaItems(jsPlaylist, MediaDetectorItem.ContentType.PLAYLIST, siteUrl);
            resultList.addAll(items);
        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            // A link or image becomes a single item built from one URL, with no quality list.
            String jsLink = info.getString("link");
            String linkUrl = fixUrl(siteUrl, jsLink);
            if(linkUrl != null) {
                MediaDetectorItem item = new MediaDetectorItem(MediaDetectorItem.ContentType.LINK, linkUrl);
                resultList.add(item);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            String jsImage = info.getString("image");
            String imageUrl = fixUrl(siteUrl, jsImage);
            if(imageUrl != null) {
                MediaDetectorItem item = new MediaDetectorItem(MediaDetectorItem.ContentType.IMAGE, imageUrl);
                resultList.add(item);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Expects a JSONArray of URL strings. Entries that fixUrl rejects are left out, as is any URL
     * equal to siteUrl after resolution. A bad entry is skipped and the loop goes on.
     */
    public static ArrayList<String> parseFrames(MediaWebViewJsInfo jsInfo, String siteUrl)
    {
        if(!(jsInfo.getInfo() instanceof JSONArray)){
            return null;
        }
        JSONArray frameList = (JSONArray)jsInfo.getInfo();
        ArrayList<String> frameUrlList = new ArrayList<>();
        for(int i = 0; i < frameList.length(); i++){
            try{
                String frameUrl = frameList.getString(i);
                String fixedFrameUrl = fixUrl(siteUrl, frameUrl);
                if(fixedFrameUrl != null && !fixedFrameUrl.equals(siteUrl)){
                    frameUrlList.add(fixedFrameUrl);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return frameUrlList;
    }

    /**
     * A single frame URL, resolved like the entries in parseFrames; null for a non-string value or
     * a missing URL.
     */
    public static String parseFrame(MediaWebViewJsInfo jsInfo, String siteUrl)
    {
        if(!(jsInfo.getInfo() instanceof String)){
            return null;
        }
        String frameUrl = (String)jsInfo.getInfo();
        return fixUrl(siteUrl, frameUrl);
    }

    /**
     * Needs both the module and mediaInfo keys; the raw mediaInfo value, whatever its JSON type,
     * goes to the factory with the name. Returns null for a non-object value or a missing key.
     */
    public static MediaWebViewModule parseModule(MediaWebViewJsInfo jsInfo)
    {
        MediaWebViewModule module = null;
        if(jsInfo.getInfo() instanceof JSONObject){
            JSONObject info = (JSONObject)jsInfo.getInfo();
            try{
                String moduleName = info.getString("module");
                Object mediaInfo = info.get("mediaInfo");
                module = MediaWebViewModuleFactory.moduleWithName(moduleName,  mediaInfo);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return module;
    }

    /**
     * The URL is returned exactly as reported, without resolving it against any base.
     */
    public static String parseAjaxUrlChanged(MediaWebViewJsInfo jsInfo)
    {
        if(!(jsInfo.getInfo() instanceof String)){
            return null;
        }
        return (String)jsInfo.getInfo();
    }

    public static String parseMediaUrlInText(String text)
    {
        // Joins the configured formats into a regex alternation; for example {"mp4","m3u8"} gives
        // "mp4|m3u8".
        StringBuilder extensions = new StringBuilder();
        for(int i = 0; i < Config.mediaFormats.length; i++){
            if(i != 0){
                extensions.append("|");
            }
            extensions.append(Config.mediaFormats[i]);
        }
        // Group 1 is a path containing at least one slash, then a file name ending in one of the
        // extensions, then an optional query that stops at a space, quote, ?, } or line break. One
        // following character that is not a dot, slash, letter or digit is required, so a URL at
        // the very end of the text is not matched. Extensions match case-sensitively.
        String patternStr = "([a-zA-Z0-9._~!$%*+,=:@/\\\\-]*/[a-zA-Z0-9._~!$%*+,=:@-]+\\.(" + extensions.toString() + ")(\\?[^ '\"?\\}\\r\\n]+)?)[^./a-zA-Z0-9]";
        Pattern  pattern = Pattern.compile(patternStr);
        Matcher m = pattern.matcher(text);
        // Only the first match is returned.
        if(m.find()){
            return m.group(1);
        }
        return null;
    }

    // Treats empty, "null" and "false" values coming from JS as missing
    private static String fixUrl(String baseUrl, String url)
    {
        if(url == null || url.length() == 0 || url.equals("null") || url.equals("false")){
            return null;
        }
        return UrlTools.getUrlWithRelativeUrl(baseUrl, url);
    }

    /**
     * Each entry needs a name and a quality array. A quality whose URL fixUrl rejects is skipped,
     * and an entry left with no qualities is dropped. A JSONException anywhere inside an entry
     * discards the whole entry, including qualities already collected for it.
     */
    private static ArrayList<MediaDetectorItem> parseMediaItems(JSONArray items, MediaDetectorItem.ContentType type, String siteUrl)
    {
        ArrayList<MediaDetectorItem> resultItems = new ArrayList<>();
        for(int i = 0; i < items.length(); i++){
            try{
                JSONObject item = items.getJSONObject(i);
                String itemName = item.getString("name");
                JSONArray qualityList = item.getJSONArray("quality");
                ArrayList<MediaDetectorQualityItem> resultQualityList = new ArrayList<>();
                for(int j = 0; j < qualityList.length(); j++){
                    JSONObject qualityItem = qualityList.getJSONObject(j);
                    // Trimming makes a whitespace-only name count as empty, so it is replaced by
                    // the URL's file name below.
                    String qualityName = qualityItem.getString("name").trim();
                    String qualityUrl = qualityItem.getString("url");
                    String fixedQualityUrl = fixUrl(siteUrl, qualityUrl);
                    if(fixedQualityUrl != null){
                        if(qualityName.isEmpty()){
                            qualityName = UrlTools.getFileNameFromUrl(fixedQualityUrl);
                        }
                        MediaDetectorQualityItem resultQualityItem = new MediaDetectorQualityItem(fixedQualityUrl, qualityName);
                        resultQualityList.add(resultQualityItem);
                    }
                }
                if(resultQualityList.size() > 0){
                    MediaDetectorItem resultItem = new MediaDetectorItem(type, resultQualityList, itemName);
                    resultItem.setRestoreURL(siteUrl);
                    resultItems.add(resultItem);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return resultItems;
    }

}
