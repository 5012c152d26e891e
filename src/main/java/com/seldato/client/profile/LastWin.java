/*
 * Plain holder that pairs an icon value with a title string.
 */
package com.seldato.client.profile;

public class LastWin {
	public LastWin() {}
	
	public LastWin(int aIcon, String aTitle) {
		icon = aIcon;
		title = aTitle;
	};
	public int icon;
	public String title;
};
