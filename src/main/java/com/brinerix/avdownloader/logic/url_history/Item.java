/*
 * A URL-history entry holding a URL and a title, serializable so lists of entries can be stored;
 * equality is mainly by URL.
 */
package com.brinerix.avdownloader.logic.url_history;

import java.io.Serializable;

public class Item implements Serializable
{
	private String title;
	private String url;
	
	public Item(String url, String title) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * Matches case-insensitively against the url and the title.
	 */
	public boolean contains(String str)
	{
		boolean result = false;
		
		// With both fields null nothing matches. str must not be null.
		if(url == null && title == null)
		{
			return result;
		}
		
		String lowStr = str.toLowerCase();
		if(url == null)
		{
			result = title.toLowerCase().contains(lowStr);
		}
		else if(title == null)
		{
			result = url.toLowerCase().contains(lowStr);
		}
		else
		{
			result = url.toLowerCase().contains(lowStr) || title.toLowerCase().contains(lowStr);
		}
		return result;
	}

	@Override
	public boolean equals(Object object) {
		boolean sameSame = true;

		// Items with non-null URLs are equal when the URLs match, whatever their titles. With a
		// null URL the titles decide, and when both fields are null, any item whose URL is null
		// counts as equal.
		if (this != object) {
			if (!(object instanceof Item))
				sameSame = false;
			else
			{
				Item item = (Item) object;

				if(url == null)
				{
					if(title != null)
						sameSame = title.equals(item.title);
					else
						sameSame = item.url == null;
				}
				else
				{
					sameSame = url.equals(item.url);
				}
			}
		}
		return sameSame;
	}

}
