/*
 * Keeps one shared list of banned hosts, read from an XML resource and each paired with a message,
 * and answers which message applies to a URL. init must be called with a Context before checkUrl,
 * which returns null for every URL until then. Calling init again rebuilds the list from scratch.
 */
package com.brinerix.avdownloader.logic;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.brinerix.avdownloader.R;
import com.draberel.android_tools.UrlTools;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CheckBannedHosts {

	private static CheckBannedHosts instance = null;
	private Context context;
	private ArrayList<BannedHost> hostList = null;

	public static synchronized CheckBannedHosts getInstance(){
		if (instance == null){			
			instance = new CheckBannedHosts();
		}
		return instance;
	}

	public void init(Context ctx)
	{
		context = ctx;

		parseXml();
	}

	public String checkUrl(String url)
	{
		// Null means no message: the list was never loaded, no host could be taken from the URL,
		// or no entry matched. The first matching entry wins.
		String msg = null;

		if(hostList != null)
		{
			String host = UrlTools.getShortHostName(url);
			if(host != null)
			{
				for (BannedHost bannedHost : hostList) {
					if(host.equals(bannedHost.getHost()))
					{
						msg = bannedHost.getMsg();
						break;
					}
				}
			}
		}

		return msg;
	}

	private void parseXml() {

		// The list is replaced before parsing, so a failure midway keeps only the entries read
		// before it.
		hostList = new ArrayList<BannedHost>();

		XmlResourceParser xpp = context.getResources().getXml(R.xml.banned_media_hosts);
		try {
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("host")) {

						String host = xpp.getAttributeValue(null, "name");
						String msgStringResName = xpp.getAttributeValue(null, "msg");

						// The msg attribute names a string resource, and entries whose name
						// resolves to no resource (id 0) are skipped.
						int resId = context.getResources().getIdentifier(msgStringResName, "string", context.getPackageName());
						if(resId != 0)
						{
							String msg = context.getString(resId);
							BannedHost bannedHost = new BannedHost(host, msg);
							hostList.add(bannedHost);
						}
					}
					break;
				default:
					break;
				}
				xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The parser is closed on every path, including after a parse or I/O error.
			xpp.close();
		}
	}

	private class BannedHost{
		private String host;
		private String msg;

		public BannedHost(String host, String msg) {
			this.host = host;
			this.msg = msg;
		}

		public String getHost() {
			return host;
		}

		public String getMsg() {
			return msg;
		}		
	}
}
