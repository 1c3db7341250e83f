/*
 * Holds metadata for a downloadable schedule: its id, format, version, validity range, download
 * url and size, and whether it has groups. Only url and bytes can change after construction.
 */
package com.evvaria.android.model;

import com.google.common.base.Preconditions;
import com.evvaria.android.core.TimeUtils;

import java.io.Serializable;

public class BasicSchedule implements Serializable {

	private final String id;
	private final float format;
	private final int version;
	private final long from;
	private final long to;
	private String url;
	private int bytes;
	private final boolean hasGroups;

	public BasicSchedule(String id, float format, int version, long from, long to, String url, int bytes, boolean hasGroups) {
		// Guava throws NullPointerException for a null id or url, and IllegalArgumentException
		// unless from > 0 and to > from.
		Preconditions.checkNotNull(id);
		Preconditions.checkArgument(from > 0);
		Preconditions.checkArgument(to > from);
		Preconditions.checkNotNull(url);
		this.id = id;
		this.format = format;
		this.version = version;
		// The checks above run on the raw from value; only from passes through TimeUtils.onlyDate,
		// while to is stored unchanged.
		this.from = TimeUtils.onlyDate(from);
		this.to = to;
		this.url = url;
		this.bytes = bytes;
		this.hasGroups = hasGroups;
	}
	
	public String getId() {
		return id;
	}

	public float getFormat() {
		return format;
	}

	public int getVersion() {
		return version;
	}

	public long getFrom() {
		return from;
	}

	public long getTo() {
		return to;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getBytes() {
		return bytes;
	}

	public void setBytes(int bytes) {
		this.bytes = bytes;
	}

	public boolean hasGroups() {
		return hasGroups;
	}

}
