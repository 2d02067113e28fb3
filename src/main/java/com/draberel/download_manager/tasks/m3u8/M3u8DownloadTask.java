/*
 * Downloads an HLS (m3u8) stream into a directory of fragment files plus a rewritten local
 * playlist, and reports progress on a fixed 0 to 1000 scale. run starts a chain that fetches the
 * main playlist, picks the best variant, fetches its sub list and then downloads each fragment,
 * with mode recording which stage the shared HttpDownloader is serving. Each HttpDownloader.start
 * is treated as blocking: its result is checked and its file is read right after. A sub list
 * without #EXT-X-ENDLIST is handled as live: after each batch the sub list is reloaded on a Timer,
 * and a pause or an error ends the download with the fragments gathered so far.
 */
package com.draberel.download_manager.tasks.m3u8;

import com.draberel.download_manager.downloaders.Downloader;
import com.draberel.download_manager.downloaders.HttpDownloader;
import com.draberel.download_manager.tasks.DownloadTask;
import com.draberel.android_tools.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class M3u8DownloadTask extends DownloadTask {

    /**
     * Name of the playlist written into dstDir at the end; it lists local fragment file names in
     * place of their URLs.
     */
    public static final String DOWNLOADED_PLAYLIST_FILENAME = "video.m3u8";

    /**
     * Directory at filePath that holds the fragments, the temporary "playlist" download and the
     * final playlist; run clears it on a fresh start and cancel deletes it.
     */
    private File dstDir;

    /**
     * Pending sub list reload for live streams; it is replaced each time a reload is scheduled and
     * cancelled by stopLoading.
     */
    private Timer waitSubListTimer = null;

    /**
     * Stage of the download, which decides how downloaderDidFinish treats the file just fetched
     * and how getDownloadedSize computes progress; the parse methods also set DOWNLOADED to flag
     * an unusable playlist before an error is reported.
     */
    private enum DownloadMode {
        INIT,
        MAIN_LIST,
        SUB_LIST,
        WAIT_SUB_LIST,
        VIDEO_FRAGMENT,
        DOWNLOADED
    }

    private String mainListUrl;
    private String subListUrl;
    private String header;
    /**
     * Media sequence of the last live sub list taken; it is -1 until one is parsed, and an
     * unchanged value on reload means there is nothing new to fetch.
     */
    private int liveStreamPrevSequence;
    /**
     * Fragments that end up in the final playlist: the whole list for a finished stream, or, for a
     * live stream, each fragment once it has been downloaded.
     */
    private ArrayList<SubListInfoItem> allFragments;
    /**
     * Fragments of the latest sub list still to be fetched, walked by downloadingIndex; on a live
     * reload it holds only those with no file on disk.
     */
    private ArrayList<SubListInfoItem> curFragments;
    private int downloadingIndex;

    /**
     * Sum of the sizes of completed fragment files; getDownloadedSizeInBytes adds the running
     * fragment when it reads this.
     */
    private int allDownloadedBytes;
    /**
     * Progress units (out of 1000) credited to finished playlist loads, 10 per playlist; the
     * fragments share whatever is left.
     */
    private int curDownloadedProgress;

    /**
     * Downloader for the request in progress; it is set to null once a fragment is counted, so its
     * bytes are not added twice.
     */
    private HttpDownloader httpDownloader = null;

    private DownloadMode mode = DownloadMode.INIT;

    /**
     * The stream starts as STREAM_NOT_LIVE; parseSubList decides the real type from the first sub
     * list.
     */
    public M3u8DownloadTask(String url, String filePath) {
        super(url, filePath);
        type = Type.STREAM_NOT_LIVE;
        dstDir = new File(filePath);
    }

    /**
     * Creates dstDir if needed and deletes its entries, so a fresh run never reuses fragments from
     * an earlier one; the isDirectory check keeps list() from returning null.
     */
    private void initDstDir() {
        dstDir.mkdir();
        if (dstDir.isDirectory()) {
            String[] children = dstDir.list();
            for (String file : children) {
                new File(dstDir, file).delete();
            }
        }
    }

    /**
     * list() returns null when dstDir doesn't exist or isn't a directory, and then nothing is
     * removed; otherwise the files go first, because File.delete cannot remove a non-empty
     * directory.
     */
    private void deleteDstDir() {
        String[] children = dstDir.list();
        if (children != null) {
            for (String file : children) {
                new File(dstDir, file).delete();
            }
            dstDir.delete();
        }
    }

    /**
     * Downloads curFragments from downloadingIndex onward, one blocking request each, until the
     * list ends or state leaves DOWNLOADING; an index already past the end goes straight to the
     * finish step.
     */
    private void downloadAllFragments() {
        int count;
        if (curFragments != null) {
            count = curFragments.size();
        } else {
            count = 0;
        }

        if (downloadingIndex < 0 || downloadingIndex >= count) {
            downloadAllFragmentsDidFinish();
            return;
        }

        while (downloadingIndex < count && state == State.DOWNLOADING) {
            final SubListInfoItem fragment = curFragments.get(downloadingIndex);

            File file = fragmentFile(fragment.getFileName());
            File fileNext;

            if (downloadingIndex + 1 >= count) {
                fileNext = null;
            } else {
                fileNext = fragmentFile(curFragments.get(downloadingIndex + 1).getFileName());
            }

            // Resume rule: a fragment counts as complete only when the next fragment's file
            // exists, so the last file on disk, which may be partial, is fetched again. For
            // example, if files 0 to 3 exist when resuming at index 0, fragments 0, 1 and 2 are
            // skipped and 3 is downloaded again. Skipped fragments add nothing to
            // allDownloadedBytes.
            boolean goToNext = fileNext != null && fileNext.exists();

            if (!goToNext) {
                boolean res = sendHttpRequest(fragment.getUrl(), fragment.getFileName());
                // A failed fragment's partial file is removed before the error handling runs.
                if (!res) {
                    file.delete();
                    downloaderDidError(httpDownloader);
                    return;
                }

                // The task was paused or cancelled during the request, so the partial file is
                // removed and a resume starts this fragment over.
                if (state != State.DOWNLOADING) {
                    file.delete();
                    return;
                }

                allDownloadedBytes += file.length();
                // Cleared after the bytes are added, so getDownloadedSizeInBytes doesn't count
                // this file twice.
                httpDownloader = null;

                // A live stream's final playlist grows one fragment at a time; a finished stream's
                // playlist was filled in parseSubList.
                if (type == Type.STREAM_LIVE) {
                    allFragments.add(curFragments.get(downloadingIndex));
                }
            }

            ++downloadingIndex;
        }
        if (state == State.DOWNLOADING) {
            downloadAllFragmentsDidFinish();
        }
    }

    /**
     * A live stream polls again: loadSubList runs on a Timer thread after 1 ms, so this call
     * returns instead of recursing. Otherwise the playlist is written and the task completes.
     */
    private void downloadAllFragmentsDidFinish() {
        if (type == Type.STREAM_LIVE) {
            // Kept in waitSubListTimer so that stopLoading can cancel it.
            if (waitSubListTimer != null) {
                waitSubListTimer.cancel();
            }
            waitSubListTimer = new Timer();
            waitSubListTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    loadSubList();
                }
            }, 1);
        } else {
            finishLoadingFragments();
        }
    }

    /**
     * Writes the header plus allFragments as video.m3u8 and marks the task complete; this serves
     * both a normal end and a live stream that ends early.
     */
    private void finishLoadingFragments() {
        String subList = M3u8Parser.createSubList(header, allFragments);
        File file = fragmentFile(DOWNLOADED_PLAYLIST_FILENAME);
        FileTools.saveTextFile(file, subList);

        mode = DownloadMode.DOWNLOADED;
        complete();
    }

    /**
     * Resets the state gathered across live reloads before the first sub list is parsed.
     */
    private void initParsingMainList() {
        liveStreamPrevSequence = -1;
        allFragments = new ArrayList<>();
    }

    /**
     * Picks the best variant and points subListUrl at it; an empty variant list sets DOWNLOADED,
     * which the caller reports as an error. A variant with no URL falls back to mainListUrl.
     */
    private void parseMainList(String playlist) {
        ArrayList<MainListInfoItem> list = M3u8Parser.getMainListInfo(playlist, mainListUrl);

        if (list.size() == 0) {
            mode = DownloadMode.DOWNLOADED;
        } else {
            MainListInfoItem theBestItem = M3u8Parser.getTheBestMainListInfoItem(list);

            String url = theBestItem.getUrl();
            if (url != null && url.length() > 0) {
                subListUrl = url;
            } else {
                subListUrl = mainListUrl;
            }

            initParsingMainList();
        }
    }

    /**
     * Each live reload restarts progress at 0, so progress covers only the current batch.
     */
    private void loadSubList() {
        // A paused or cancelled stream is not reloaded.
        if (state != State.DOWNLOADING) {
            return;
        }
        mode = DownloadMode.SUB_LIST;

        if (type == Type.STREAM_LIVE) {
            curDownloadedProgress = 0;
        }

        loadPlayList(subListUrl);
    }

    /**
     * Downloads url into a temporary file named "playlist" in dstDir and passes it on;
     * downloaderDidFinish reads that file and deletes it.
     */
    private void loadPlayList(String url) {
        boolean res = sendHttpRequest(url, "playlist");

        if (res) {
            downloaderDidFinish(httpDownloader);
        } else {
            downloaderDidError(httpDownloader);
        }
    }

    /**
     * Turns a sub list into curFragments and sets mode to DOWNLOADED (unusable), WAIT_SUB_LIST
     * (nothing new), or leaves it at SUB_LIST (fragments to fetch). The first parse runs while
     * type is still STREAM_NOT_LIVE and settles the type; later live reloads take the live branch.
     */
    private void parseSubList(String playlist) {
        if (curFragments == null) {
            curFragments = new ArrayList<>();
        } else {
            curFragments.clear();
        }

        SubListInfo subListInfo = M3u8Parser.getSubListInfo(playlist, subListUrl);

        if (subListInfo == null) {
            mode = DownloadMode.DOWNLOADED;

        } else if (type == Type.STREAM_LIVE) {
            int seq = subListInfo.getSequence();
            // The media sequence is the same as last time, so the list hasn't moved: wait and
            // reload.
            if (seq == liveStreamPrevSequence) {
                mode = DownloadMode.WAIT_SUB_LIST;
            } else {
                liveStreamPrevSequence = seq;

                ArrayList<SubListInfoItem> fragments = subListInfo.getFragments();

                for (int i = 0; i < fragments.size(); ++i) {
                    // Fragments whose file is already present were fetched in an earlier batch and
                    // are left out.
                    if (!fragmentFile(fragments.get(i).getFileName()).exists()) {
                        curFragments.add(fragments.get(i));
                    }
                }

                if (curFragments.size() == 0) {
                    mode = DownloadMode.WAIT_SUB_LIST;
                }
            }
        } else {
            // No #EXT-X-ENDLIST means the list will keep growing, so the stream is treated as
            // live.
            type = subListInfo.getListEndExists() ? Type.STREAM_NOT_LIVE : Type.STREAM_LIVE;
            header = subListInfo.getHeader();
            // This replaces curFragments with the parser's own list, which a later parseSubList
            // call clears in place.
            curFragments = subListInfo.getFragments();
            liveStreamPrevSequence = subListInfo.getSequence();

            if (curFragments.size() == 0) {
                mode = DownloadMode.DOWNLOADED;
            } else if (type == Type.STREAM_NOT_LIVE) {
                // A finished stream's final playlist lists every fragment up front, as a separate
                // copy of curFragments.
                allFragments = new ArrayList<>(curFragments);
            }
        }
    }

    private File fragmentFile(String fileName) {
        return new File(dstDir, fileName);
    }

    /**
     * Starts a fresh downloader into dstDir/fileName and returns its start() result; the
     * downloader stays in httpDownloader so that progress readers and stopLoading can reach it.
     */
    private boolean sendHttpRequest(String url, String fileName) {
        File file = fragmentFile(fileName);

        httpDownloader = new HttpDownloader(url, file.getAbsolutePath());
        return httpDownloader.start();
    }

    /**
     * Stops the request in progress; for a live stream it also drops any pending reload and ends
     * the task with what has been downloaded.
     */
    private void stopLoading() {
        if (httpDownloader != null) {
            httpDownloader.stop();
        }

        if (type == Type.STREAM_LIVE) {
            if (waitSubListTimer != null) {
                waitSubListTimer.cancel();
                waitSubListTimer = null;
            }
            finishLoadingFragments();
        }
    }

    /// Public API

    @Override
    public void run() {
        // Resuming from PAUSE or ERROR keeps dstDir; a task already in DOWNLOADING is a fresh
        // start and clears it.
        if (state == State.PAUSE || state == State.ERROR) {
            state = State.DOWNLOADING;
        } else if (state == State.DOWNLOADING) {
            initDstDir();
        }

        if (state == State.DOWNLOADING) {
            // Only a stop during fragment download resumes in place; any earlier stage restarts
            // from the main playlist with the counters reset.
            if (mode == DownloadMode.VIDEO_FRAGMENT) {
                downloadAllFragments();
            } else {
                allDownloadedBytes = 0;
                curDownloadedProgress = 0;

                mode = DownloadMode.MAIN_LIST;
                mainListUrl = getUrl();
                loadPlayList(mainListUrl);
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
        stopLoading();
    }

    @Override
    public void cancel() {
        super.cancel();
        stopLoading();
        deleteDstDir();
    }

    @Override
    public synchronized int getDownloadedSizeInBytes() {
        int size = allDownloadedBytes;
        // The running fragment's bytes count only while fragments are downloading. The worker
        // may clear the field meanwhile, so it is read once.
        HttpDownloader downloader = httpDownloader;
        if (mode == DownloadMode.VIDEO_FRAGMENT && downloader != null) {
            size += downloader.getDownloadedSize();
        }
        return size;
    }


    @Override
    public synchronized int getDownloadedSize() {
        // Returns progress in units of 1000 (see getAllSize), not bytes. For example, in MAIN_LIST
        // with curDownloadedProgress 0 and 512 of 1024 bytes read, the result is 0 + 512*10/1024 =
        // 5.
        int allSize = 0;
        int downloadedSize = 0;

        HttpDownloader downloader = httpDownloader;
        if (downloader != null) {
            allSize = downloader.getAllSize();
            downloadedSize = downloader.getDownloadedSize();
        }

        int progress;
        switch (mode) {
            case MAIN_LIST:
            case SUB_LIST:
                if (allSize == 0) {
                    progress = curDownloadedProgress;
                } else {
                    progress = curDownloadedProgress + downloadedSize * 10 / allSize;
                }
                break;
            case VIDEO_FRAGMENT: {
                if (curFragments.size() == 0) {
                    progress = curDownloadedProgress;
                } else {
                    // The units left after the playlists are split evenly over curFragments. For
                    // example, curDownloadedProgress 20 and 5 fragments give 196 each; at index 2
                    // with half its bytes read, progress is 20 + 2*196 + 98 = 510.
                    double fragmentSize = (1000.0 - curDownloadedProgress) / curFragments.size();
                    double size = curDownloadedProgress + downloadingIndex * fragmentSize;

                    // The last fragment takes whatever remains up to 1000, so progress ends
                    // exactly at 1000 regardless of rounding.
                    if (downloadingIndex == curFragments.size() - 1) {
                        fragmentSize = 1000.0 - size;
                    }

                    if (allSize == 0) {
                        progress = (int) size;
                    } else {
                        progress = (int) (size + downloadedSize * fragmentSize / allSize);
                    }
                }
                break;
            }
            default: {
                progress = curDownloadedProgress;
                break;
            }
        }
        return progress;
    }

    @Override
    public int getAllSize() {
        // Fixed scale for getDownloadedSize, whose values run from 0 to 1000.
        return 1000;
    }

    /**
     * Handles a finished playlist download according to mode. A main URL that turns out to be a
     * sub list switches to SUB_LIST in place, so it is parsed below without a second request.
     */
    private void downloaderDidFinish(Downloader downloader) {
        File file = new File(downloader.getFilePath());
        String playlist = FileTools.loadTextFile(file);
        file.delete();

        if (mode == DownloadMode.MAIN_LIST) {
            M3u8Parser.M3u8Type type = M3u8Parser.getListType(playlist);

            if (type == M3u8Parser.M3u8Type.SUB_LIST) {
                mode = DownloadMode.SUB_LIST;
                subListUrl = mainListUrl;
                initParsingMainList();

            } else if (type == M3u8Parser.M3u8Type.UNKNOWN) {
                downloaderDidError(downloader);
                return;
            }
        }

        if (mode == DownloadMode.MAIN_LIST) {
            parseMainList(playlist);
            if (mode == DownloadMode.DOWNLOADED) {
                downloaderDidError(downloader);
            } else {
                // 10 progress units go to the main playlist here, and another 10 to the sub list
                // below.
                curDownloadedProgress += 10;
                loadSubList();
            }

        } else if (mode == DownloadMode.SUB_LIST) {
            parseSubList(playlist);
            if (mode == DownloadMode.DOWNLOADED) {
                downloaderDidError(downloader);

            } else if (mode == DownloadMode.WAIT_SUB_LIST) {
                // The timer that ran this reload ends here; a new one waits for the next.
                if (waitSubListTimer != null) {
                    waitSubListTimer.cancel();
                }
                waitSubListTimer = new Timer();
                waitSubListTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        loadSubList();
                    }
                }, 1000); // reload the sub list after one second

            } else {
                // Each new batch starts from index 0.
                downloadingIndex = 0;
                mode = DownloadMode.VIDEO_FRAGMENT;
                curDownloadedProgress += 10;
                downloadAllFragments();
            }
        }
    }

    /**
     * A live stream ends with what it has instead of failing; a finished stream reports the
     * downloader's last error.
     */
    private void downloaderDidError(Downloader downloader) {
        if (type == Type.STREAM_LIVE) {
            finishLoadingFragments();
        } else {
            error(downloader.getLastError());
        }
    }
}
