package com.brinerix.avdownloader.logic.url_history;

import java.util.Locale;

public class RecommendedSites {
	private static final String[] ruSites =
		{

		"http://baskino.com/",
		"http://ymka.tv/",
		"http://gidonline.club/",
		"http://www.hdkinoteatr.com/",
		"http://rutube.ru",
		"http://seasonvar.ru/",
		"http://kino-dom.org/"


		};
	
	/**
	 * Returns the built-in list only when the default locale's language is "ru". For other
	 * languages it returns null, which LastVisited treats as no sites.
	 */
	public static String[] getSites() {
		String[] sites = null;
		
		if(Locale.getDefault().getLanguage().equals("ru")){
			sites = ruSites;
		}
		
		return sites;
	}

}
