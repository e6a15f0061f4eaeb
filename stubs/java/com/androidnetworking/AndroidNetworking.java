/*
 * Small working replacement of Fast Android Networking (not served): only what the app calls.
 * Requests run on OkHttp; download callbacks come on the main thread.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
	static OkHttpClient client = new OkHttpClient();

	public static void initialize(Context context, OkHttpClient okHttpClient) {
		client = okHttpClient;
	}

	public static OkHttpClient getClient() {
		return client;
	}

	public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
		return new ANRequest.DownloadBuilder(url, dirPath, fileName);
	}

	public static ANRequest.GetRequestBuilder get(String url) {
		return new ANRequest.GetRequestBuilder(url);
	}

	public static void cancelAll() {
		ANRequest.cancelAllRequests();
	}
}
