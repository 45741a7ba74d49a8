/*
 * Plain holder filled through its setters while a feed is read; date, category and guid have
 * setters only and are read back only by toString.
 */
package com.zentaro.ui.widgets;

/**
 * One &lt;item&gt; of an RSS feed.
 */
public class RSSItem {

	private String title;
	private String date;
	private String category;
	private String description;
	private String guid;
	private String link;
	private String thumbnail;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	@Override
	public String toString() {
		// Unset fields print as "null", e.g. a title "News" with nothing else set gives "News
		// (null, null, null)".
		return title + " (" + date + ", " + category + ", " + guid + ")";
	}
}
