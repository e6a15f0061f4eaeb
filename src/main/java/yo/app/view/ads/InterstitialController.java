/*
 * Holds the app controller and a visibility flag for interstitial ads, and routes app start and
 * stop and native UI open and close events into update(). The delay and skip-count constants are
 * picked by the compile-time DEBUG flag.
 */
package yo.app.view.ads;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.AppController;

public class InterstitialController {
	private static boolean FORCE_ADMOB = true;
	private static final boolean DEBUG = false;
	/**
	 * With DEBUG false this is 5*60*1000 = 300000 ms, five minutes; with DEBUG true it is 30000
	 * ms.
	 */
	private static final long WAIT_DELAY = DEBUG ? 30 * 1000 : 5*60*1000;
	/**
	 * Both branches give 4, so DEBUG does not change this count; FIRST_SKIP_COUNT below is
	 * likewise 1 either way.
	 */
	private static final int NEXT_SKIP_COUNT = DEBUG ? 4 : 4;
	private static final int FIRST_SKIP_COUNT = DEBUG ? 1 : 1;
	private EventListener onRemoteConfigChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
		}

	};
	/**
	 * Start, stop, native UI open and native UI close all funnel into update(), so visibility is
	 * recomputed in one place.
	 */
	private EventListener onStop = new EventListener() {

		@Override
		public void onEvent(Event e) {
			update();

		}

	};
	private EventListener onStart = new EventListener() {

		@Override
		public void onEvent(Event e) {
			update();

		}

	};
	private EventListener onNativeUiOpen = new EventListener() {

		@Override
		public void onEvent(Event e) {
			update();

		}

	};
	private EventListener onNativeUiClose = new EventListener() {

		@Override
		public void onEvent(Event e) {
			update();

		}

	};
	
	private EventListener onAdReadyChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			
		}
		
	};
	
	private EventListener onAdClosed = new EventListener() {

		@Override
		public void onEvent(Event e) {
			
		}
		
	};
	private EventListener onLicenseChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			
		}
		
	};
	
	private EventListener tickWait = new EventListener() {

		@Override
		public void onEvent(Event event) {
			
		}
		
	};
	private AppController myApp;
	/**
	 * Starts false and is read through getVisible().
	 */
	private boolean myIsVisible = false;
	
	public InterstitialController(AppController app) {
		myApp = app;
	}
	
	public AppController getApp() {
		return myApp;
	}
	
	
	public void start() {
	}
	
	public void show() {
	}
	
	public void dispose() {
	}
	
	
	public boolean getVisible() {
		return myIsVisible;
	}

	
	public void requestShow() {
		
	}
	
	public void update() {
	}
}
