/*
 * Plain stand-in for Google Analytics (a service that can't run here): builds the hit's fields;
 * nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/**
	 * A screen view hit.
	 */
	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> fields = new HashMap<>();
			fields.put("hitType", "screenview");
			return fields;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> fields = new HashMap<>();

		public EventBuilder setCategory(String category) {
			fields.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			fields.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			fields.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return fields;
		}
	}
}
