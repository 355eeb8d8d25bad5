/*
 * Reads three speaker display flags (sharing, mugshot and related sessions) from JSON under the
 * "speakers" key.
 */
package com.allerio.android.config;

import org.json.JSONObject;

/**
 * Config object for controlling the speakers.
 */
public class SpeakerConfig extends BaseConfig {
	private boolean enableSharing;
	private boolean showMugshot;
	private boolean showRelatedSessions;

	public SpeakerConfig(JSONObject json) {
		super("speakers", json);
		fromJSON(json);
	}

	@Override
	public void fromJSON(JSONObject json) {
		// A missing or non-boolean key leaves each flag false.
		this.enableSharing = json.optBoolean("enableSharing");
		this.showMugshot = json.optBoolean("showMugshot");
		this.showRelatedSessions = json.optBoolean("showRelatedSessions");
	}

	public boolean enableSharing() {
		return enableSharing;
	}

	public boolean showMugshot() {
		return showMugshot;
	}

	public boolean showRelatedSessions() {
		return showRelatedSessions;
	}
}
