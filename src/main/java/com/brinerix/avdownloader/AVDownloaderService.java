/*
 * Subclasses the library's DownloadService without adding or overriding any behavior.
 */
package com.brinerix.avdownloader;

import com.draberel.download_manager.DownloadService;

public class AVDownloaderService extends DownloadService {
}
