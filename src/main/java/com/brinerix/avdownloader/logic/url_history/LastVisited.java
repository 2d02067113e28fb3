/*
 * Keeps a most-recent-first list of visited URLs in a shared instance, loaded from and saved to a
 * file in internal storage. init must run first, because saving and loading need its Context.
 * Searches run over this list, but an empty filter yields the recommended sites instead.
 */
package com.brinerix.avdownloader.logic.url_history;

import android.content.Context;

import com.draberel.android_tools.FileTools;

import java.util.ArrayList;
import java.util.List;

public class LastVisited {
	
	private static final String FILENAME = "last_visited.dat";

	private static LastVisited instance = null;
	private ArrayList<Item> list = new ArrayList<Item>();
	private Context context = null;
	
	public static synchronized LastVisited getInstance() {
		if (instance == null)
		{
			instance = new LastVisited();
		}
		return instance;
	}
	
	public void init(Context ctx) {
		context = ctx;
		
		load();
	}
	
	public void addItem(String url, String title)
	{
		Item item = new Item(url, title);
		
		// An equal item (by Item.equals) is removed, so a revisited URL moves to the front instead
		// of appearing twice.
		if(list.contains(item))
		{			
			list.remove(item);
		}
		list.add(0, item);
		
		// Every addition rewrites the whole file.
		save();
	}
	
	public List<Item> getFilteredList(String filter, int maxCount)
	{
		List<Item> result;
		if(filter == null || filter.length() == 0)
		{
			// maxCount does not limit this list.
			return getRecommendedSitesList();
		}	
		
		result = new ArrayList<Item>();
		
		for(Item item : list) 
		{
			if(item.contains(filter))
			{
				result.add(item);
				// A maxCount below 1 is never reached, so every match is returned.
				if(result.size() == maxCount)
				{
					break;
				}
			}
		}
				
		return result;
	}
	
	private List<Item> getRecommendedSitesList()
	{
		ArrayList<Item> resultList = new ArrayList<Item>();
		
		
		String[] sites = RecommendedSites.getSites();
		
		if(sites != null && sites.length > 0)
		{
			for(String url : sites) 
			{
				Item item = new Item(url, "");
				resultList.add(item);
			}			
		}
		
		return resultList;
	}

	private void save() {
		
		FileTools.saveObjectToInternalStorage(FILENAME, list, context);

	}

	private void load() {
		
		Object obj = FileTools.loadObjectFromInternalStorage(FILENAME, context);
		
		// If nothing was loaded, the empty list created with the instance is kept.
		if(obj != null)
		{
			list = (ArrayList<Item>)obj;
		}

	}
}
