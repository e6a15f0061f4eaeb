/*
 * Stand-in for Google Play services (which can't run here): the client of the location
 * stand-in. connect() connects at once where Android's location manager is there and tells the
 * callbacks on the main thread, as Play services does; else it tells the failure.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	private final Context context;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;
	private boolean connecting;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		connectionCallbacks = builder.connectionCallbacks;
		failedListeners = builder.failedListeners;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		if (connected || connecting) return;
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) return;
				connecting = false;
				int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
				if (status != ConnectionResult.SUCCESS) {
					for (OnConnectionFailedListener listener : failedListeners) {
						listener.onConnectionFailed(new ConnectionResult(status));
					}
					return;
				}
				connected = true;
				for (ConnectionCallbacks callbacks : connectionCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		/**
		 * The API is ignored here, whereas the Play services builder records each added API for
		 * the client to connect to.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
