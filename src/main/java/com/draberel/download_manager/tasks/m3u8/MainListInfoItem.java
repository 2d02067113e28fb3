/*
 * Holds one variant of a main playlist: its full URL and its #EXT-X-STREAM-INF attributes, parsed
 * into a map keyed by lowercased name, from which resolution and bandwidth are read as numbers.
 */
package com.draberel.download_manager.tasks.m3u8;

import java.util.HashMap;

public class MainListInfoItem {

  private String url;
  private HashMap<String, String> params;

  MainListInfoItem(String paramsStr, String url) {
    this.params = new HashMap<>();
    this.url = url;

    // Splits on commas and keeps only pieces with exactly one '='; for example, "BANDWIDTH=800000,
    // RESOLUTION=640x360" yields bandwidth 800000 and resolution 640x360.
    String[] list = paramsStr.split(",");
    String[] keyValue;

    for (String s: list) {
      keyValue = s.split("=");

      if (keyValue.length == 2) {
        String key = keyValue[0].trim().toLowerCase();
        String value = keyValue[1].trim();
        params.put(key, value);
      }
    }
  }

  public String getUrl() {
    return url;
  }
  
  public String getResolution() {
    return params.get("resolution");
  }

  /**
   * Width is the part before the 'x', such as 1920 from 1920x1080; it is 0 when resolution is
   * absent or doesn't split into two parts.
   */
  public int getResolutionWidth() {
    int width = 0;
    String resolution = getResolution();

    if (resolution != null) {
      String[] resList = resolution.split("x");

      if (resList.length == 2) {
        width = Integer.parseInt(resList[0]);
      }
    }
    return width;
  }

  public int getResolutionHeight() {
    String resolution = getResolution();

    if (resolution != null) {
      String[] resList = resolution.split("x");

      if (resList.length == 2) {
        return Integer.parseInt(resList[1]);
      }
    }

    return 0;
  }

  public int getBandwidth() {
    String bandWidth = params.get("bandwidth");

    return bandWidth != null ? Integer.parseInt(bandWidth) : 0;
  }
}
