/*
 * Holds what M3u8Parser.getSubListInfo reads from one sub playlist: the header text, the media
 * sequence, the fragments and whether #EXT-X-ENDLIST appeared. The fragment list is stored and
 * returned as the same object, which M3u8DownloadTask later clears in place.
 */
package com.draberel.download_manager.tasks.m3u8;

import java.util.ArrayList;

public class SubListInfo {

    private String header;
    private int sequence;
    private ArrayList<SubListInfoItem> fragments;
    private boolean listEndExists;

    public SubListInfo(String header, int sequence, ArrayList<SubListInfoItem> fragments, boolean listEndExists) {
        this.header = header;
        this.sequence = sequence;
        this.fragments = fragments;
        this.listEndExists = listEndExists;
    }

    public String getHeader() {
        return header;
    }

    public int getSequence() {
        return sequence;
    }

    public ArrayList<SubListInfoItem> getFragments() {
        return fragments;
    }

    public boolean getListEndExists() {
        return listEndExists;
    }
}
