/*
 * Parses m3u8 text with regular expressions. It classifies a playlist as a main (variant) list or
 * a sub (fragment) list, extracts variants or fragments with URLs resolved against the playlist's
 * own URL, picks the best variant, and writes a sub list back out with local file names. All
 * methods are static and keep no state.
 */
package com.draberel.download_manager.tasks.m3u8;

import com.draberel.android_tools.UrlTools;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3u8Parser {

  public enum M3u8Type {
      MAIN_LIST,
      SUB_LIST,
      UNKNOWN
  }

  /**
   * Both patterns must match the whole text: #EXTM3U after optional whitespace, then the tag
   * somewhere later. The main-list test runs first, so text holding both tags counts as MAIN_LIST.
   */
  public static M3u8Type getListType(String playlist) {
    if (playlist == null) {
      return M3u8Type.UNKNOWN;
    }

    if (playlist.matches("^\\s*#EXTM3U[\\S\\s]+#EXT-X-STREAM-INF[\\S\\s]+$")) {
      return M3u8Type.MAIN_LIST;
    }

    if (playlist.matches("^\\s*#EXTM3U[\\S\\s]+#EXTINF[\\S\\s]+$")) {
      return M3u8Type.SUB_LIST;
    }

    return M3u8Type.UNKNOWN;
  }

  public static ArrayList<MainListInfoItem> getMainListInfo(String playlist, String mainListUrl) {
    ArrayList<MainListInfoItem> list = new ArrayList<>();

    if (playlist == null) {
      return list;
    }

    // Group 1 is the attribute text after the colon on the #EXT-X-STREAM-INF line, and group 2 is
    // the next line, the variant's URL.
    Pattern rx = Pattern.compile("#EXT-X-STREAM-INF:(.+?)[\\r\\n\\t]+(.+?)([\\r\\n]|$)");

    Matcher matcher = rx.matcher(playlist);

    while(matcher.find()) {
        String paramsStr = matcher.group(1);
        String url = matcher.group(2);

        String fullUrl = UrlTools.getUrlWithRelativeUrl(mainListUrl, url);
        MainListInfoItem item = new MainListInfoItem(paramsStr, fullUrl);
        list.add(item);
    }

    return list;
  }

  /**
   * Scores each variant by width times height when RESOLUTION is present, and by BANDWIDTH
   * otherwise; the highest score wins, ties keep the first, and an empty list gives null. For
   * example, 1280x720 scores 921600, but a variant with only BANDWIDTH=3000000 beats it.
   */
  public static MainListInfoItem getTheBestMainListInfoItem(ArrayList<MainListInfoItem> list) {
     MainListInfoItem theBestItem = null;
     int theBestValue = -1;

     for (MainListInfoItem item : list) {
         int value;

         if (item.getResolution() != null) {
             value = item.getResolutionWidth() * item.getResolutionHeight();
         } else {
             value = item.getBandwidth();
         }

         if (value > theBestValue) {
            theBestValue = value;
            theBestItem = item;
         }
     }

     return theBestItem;
  }

  public static SubListInfo getSubListInfo(String playlist, String subListUrl) {
    SubListInfo info;

    if (playlist == null) {
      info = null;
    } else {
      String header = null;
      Pattern rx;
      Matcher matcher;

      // The header is everything from #EXTM3U up to the first #EXTINF, trimmed; with no #EXTINF
      // there is no header and the result is null.
      rx = Pattern.compile("(#EXTM3U[\\s\\S]+?)#EXTINF");
      matcher = rx.matcher(playlist);

      if (matcher.find()) {
        header = matcher.group(1).trim();
      }

      if (header == null) {
        info = null;
      } else {
        ArrayList<SubListInfoItem> fragments = new ArrayList<>();

        // The description is the whole #EXTINF line, title included; the URL is the next line.
        rx = Pattern.compile("(#EXTINF *:.*\\s+)(.+?)(\\s|$)");
        matcher = rx.matcher(playlist);

        int i = 0;

        while(matcher.find()) {
          String description = matcher.group(1).trim();
          String url = matcher.group(2).trim();
          String fullUrl = UrlTools.getUrlWithRelativeUrl(subListUrl, url);
          // The index prefix keeps local names distinct when several URLs end in the same file
          // name; for example, the fourth fragment becomes "3_" followed by that name.
          String fileName = String.format("%d_%s", i, UrlTools.getFileNameFromUrl(url));
          fragments.add(new SubListInfoItem(fullUrl, fileName, description));
          ++i;
        }

        boolean listEndExists = playlist.indexOf("#EXT-X-ENDLIST") != -1;

        // Stays 0 if the list has no #EXT-X-MEDIA-SEQUENCE tag.
        int sequence = 0;

        rx = Pattern.compile("#EXT-X-MEDIA-SEQUENCE *: *([0-9]+)");
        matcher = rx.matcher(playlist);

        if (matcher.find()) {
          sequence = Integer.parseInt(matcher.group(1));
        }

        info = new SubListInfo(header, sequence, fragments, listEndExists);
      }
    }

    return info;
  }

  /**
   * Writes the header unchanged, then each fragment's #EXTINF line followed by its local file name
   * in place of its URL, and closes with #EXT-X-ENDLIST so the copy reads as a finished list.
   */
  public static String createSubList(String header, ArrayList<SubListInfoItem> fragments) {
    StringBuilder playlist = new StringBuilder();
    playlist.append(header);
    playlist.append("\n");

    for (int i = 0; i < fragments.size(); ++i) {
        playlist.append(fragments.get(i).getDescription());
        playlist.append("\n");
        playlist.append(fragments.get(i).getFileName());
        playlist.append("\n");
    }

    playlist.append("#EXT-X-ENDLIST");

    return playlist.toString();
  }
}
