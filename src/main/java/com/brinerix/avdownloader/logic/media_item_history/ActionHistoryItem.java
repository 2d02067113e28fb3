/*
 * Adds actions to a download history entry: converting its content type to and from the web
 * browser's media detector type, building a detector item from it, and opening the media in
 * another app. An entry with a file path is local and opens from storage, while one without is
 * remote and opens from its media URL. open dispatches to openLocal or openRemote, and both end in
 * openWithUri, where the content type picks the viewer.
 */
package com.brinerix.avdownloader.logic.media_item_history;

import android.content.Context;
import android.net.Uri;

import com.brinerix.avdownloader.dialogs.HistoryDialog;
import com.draberel.android_tools.MediaTools;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.tasks.m3u8.M3u8DownloadTask;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;

import java.io.File;

public class ActionHistoryItem extends HistoryItem {
	public static ActionHistoryItem create(HistoryItem item)
	{
		// Copies every field of the plain entry, so the actions here work on items read back from
		// history.
		return new ActionHistoryItem(item.getFilePath(), item.getMediaName(), item.getRestoreUrl(), item.getMediaUrl(), item.getContentType());
	}

	public ActionHistoryItem(String filePath, String mediaName,
			String restoreUrl, String mediaUrl, ContentType contentType) {
		super(filePath, mediaName, restoreUrl, mediaUrl, contentType);
	}

	public ActionHistoryItem(String filePath, String mediaName,
			String restoreUrl, String mediaUrl, int contentType) {
		super(filePath, mediaName, restoreUrl, mediaUrl, contentType);
	}

	public MediaDetectorItem.ContentType getMediaDetectorContentType()
	{
		MediaDetectorItem.ContentType mediaContentType;

		switch (getContentType()) {
		case MEDIA:
			mediaContentType = MediaDetectorItem.ContentType.MEDIA;
			break;
		case IMAGE:
			mediaContentType = MediaDetectorItem.ContentType.IMAGE;
			break;
		case LINK:
			mediaContentType = MediaDetectorItem.ContentType.LINK;
			break;
		case PLAYLIST:
			mediaContentType = MediaDetectorItem.ContentType.PLAYLIST;
			break;
		default:
			// Any type outside the four shared ones maps to UNKNOWN, and the reverse mapping below
			// does the same.
			mediaContentType = MediaDetectorItem.ContentType.UNKNOWN;
			break;
		}

		return mediaContentType;
	}

	public static ContentType getContentTypeFromMediaContentType(MediaDetectorItem.ContentType mediaContentType)
	{
		ContentType contentType;

		switch (mediaContentType) {
		case MEDIA:
			contentType = ContentType.MEDIA;
			break;
		case IMAGE:
			contentType = ContentType.IMAGE;
			break;
		case LINK:
			contentType = ContentType.LINK;
			break;
		case PLAYLIST:
			contentType = ContentType.PLAYLIST;
			break;
		default:
			contentType = ContentType.UNKNOWN;
			break;
		}
		return contentType;
	}
	
	public MediaDetectorItem getMediaDetectorItem()
	{		
		MediaDetectorItem mediaDetectorItem = new MediaDetectorItem(getMediaDetectorContentType(), getMediaUrl(), getMediaName());
		// The restore URL is not a constructor argument, so it is set separately.
		mediaDetectorItem.setRestoreURL(getRestoreUrl());		
		return mediaDetectorItem;
	}

	public boolean isLocal()
	{
		// Only the path decides locality; the file itself may be gone, which isMediaFileExists
		// checks.
		return getFilePath() != null;
	}

	public boolean isMediaFileExists()
	{
		return isLocal() && getMediaFile().exists();
	}

	public boolean open(Context context)
	{
		// res stays true for remote items, since openRemote reports no result.
		boolean res = true;
		if(isLocal())
		{
			res = openLocal(context);
		}
		else
		{
			openRemote(context);
		}

		return res;
	}

	public boolean openLocal(Context context)
	{
		// Returns false when the item has no path or its file is missing, and in the latter case
		// the user is shown a message first.
		boolean result = false;
		if(isLocal())
		{
			File file = getMediaFile();
			if (!file.exists()) {

				HistoryDialog.showNotExistsMediaFileMessage(context);

			} else {
				Uri uri = Uri.fromFile(file);
				openWithUri(uri, context);
				result = true;
			}	
		}

		return result;
	}

	public void openRemote(Context context)
	{
		if(getMediaUrl() != null)
		{
			// The item is recorded in history only when a download manager instance exists, but
			// the URL opens either way.
			if(DownloadManagerInstance.getInstance() != null)
			{
				DownloadManagerInstance.getInstance().addHistoryItem(this);
			}
			Uri uri = Uri.parse(getMediaUrl());            
			openWithUri(uri, context);
		}

	}

	// A directory holds an HLS download; its playlist is the file to open
	private File getMediaFile() {

		File file = new File(getFilePath());		
		if(file.isDirectory())
		{			
			file = new File(file, M3u8DownloadTask.DOWNLOADED_PLAYLIST_FILENAME);
		}

		return file;
	}

	private void openWithUri(Uri uri, Context ctx)
	{
		if(uri != null)
		{
			// Only MEDIA and IMAGE are handed to another app; other types open nothing.
			switch (getContentType()) {
			case MEDIA:
				MediaTools.playVideoWithOtherApp(uri, ctx);
				break;
			case IMAGE:
				MediaTools.openImageWithOtherApp(uri, ctx);
				break;
			default:
				break;
			}
		}
	}
}
