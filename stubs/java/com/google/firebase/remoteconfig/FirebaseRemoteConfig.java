/*
 * Stand-in for Firebase Remote Config (a service that can't run here). A fetch reads the values
 * of the local config file that the setting names: the Java system property
 * "firebase.remoteConfig.file" holds its path, a properties file of "key = value" lines. The
 * fetch completes with those values (successfully; unsuccessfully when the named file can't be
 * read; with no values when no file is named), and activateFetched() makes them the active
 * ones. A key with no active value reads as 0, false or "", as in Remote Config.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
	private static final String FILE_SETTING = "firebase.remoteConfig.file";
	private static FirebaseRemoteConfig instance;
	private Map<String, String> active = new HashMap<>();
	private Map<String, String> fetched;

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) instance = new FirebaseRemoteConfig();
		return instance;
	}

	/**
	 * Reads the config file on a worker thread; cacheExpirationSeconds does not matter here, the
	 * file is read on each fetch.
	 */
	public Task<Void> fetch(long cacheExpirationSeconds) {
		final Task<Void> task = new Task<>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> values = new HashMap<>();
				String path = System.getProperty(FILE_SETTING);
				if (path != null) {
					Properties properties = new Properties();
					try (InputStream in = new FileInputStream(path)) {
						properties.load(in);
					} catch (IOException e) {
						task.complete(false);
						return;
					}
					for (String key : properties.stringPropertyNames()) {
						values.put(key, properties.getProperty(key).trim());
					}
				}
				synchronized (FirebaseRemoteConfig.this) {
					fetched = values;
				}
				task.complete(true);
			}
		}, "FirebaseRemoteConfig.fetch").start();
		return task;
	}

	/**
	 * Makes the fetched values the active ones; false when nothing was fetched since.
	 */
	public synchronized boolean activateFetched() {
		if (fetched == null) return false;
		active = fetched;
		fetched = null;
		return true;
	}

	public synchronized String getString(String key) {
		String value = active.get(key);
		return value == null ? "" : value;
	}

	public synchronized long getLong(String key) {
		try {
			return Long.parseLong(getString(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public synchronized boolean getBoolean(String key) {
		String value = getString(key);
		// "t" and "y" read false here, unlike Remote Config, which takes them (in any case) as
		// true too.
		return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
	}
}
