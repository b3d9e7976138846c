/*
 * Serializable record for one page of a book, holding the page and book ids, an item count, and
 * image and voice strings. VoiceBookBase holds a list of these. Because it is Serializable, a page
 * can be put into an Intent extra or a Bundle.
 */
package com.renvevik.android.entry;

import java.io.Serializable;

public class DianXPage implements Serializable {
	private int PAGE_ID, BOOK_ID, ITEM_COUNT;
	private String PAGE_IMAGE, PAGE_VOICE;

	public int getPAGE_ID() {
		return PAGE_ID;
	}

	public void setPAGE_ID(int pAGE_ID) {
		PAGE_ID = pAGE_ID;
	}

	public String getPAGE_IMAGE() {
		return PAGE_IMAGE;
	}

	public void setPAGE_IMAGE(String pAGE_IMAGE) {
		PAGE_IMAGE = pAGE_IMAGE;
	}

	public int getBOOK_ID() {
		return BOOK_ID;
	}

	public void setBOOK_ID(int bOOK_ID) {
		BOOK_ID = bOOK_ID;
	}

	public int getITEM_COUNT() {
		return ITEM_COUNT;
	}

	public void setITEM_COUNT(int iTEM_COUNT) {
		ITEM_COUNT = iTEM_COUNT;
	}

	public String getPAGE_VOICE() {
		return PAGE_VOICE;
	}

	public void setPAGE_VOICE(String pAGE_VOICE) {
		PAGE_VOICE = pAGE_VOICE;
	}

}
