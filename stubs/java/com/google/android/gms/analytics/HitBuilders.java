/*
 * Each builder returns its hit as a map under the keys "type", "category", "action" and "label",
 * which Tracker.send reads back.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics hit builders (stubs/): a hit is a map of its fields.
 */
public class HitBuilders {
	static final String TYPE = "type";
	static final String EVENT = "event";

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put(TYPE, "screenview");
			return hit;
		}
	}

	public static class EventBuilder {
		private Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder() {
			hit.put(TYPE, EVENT);
		}

		public EventBuilder setCategory(String category) {
			hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}
}
