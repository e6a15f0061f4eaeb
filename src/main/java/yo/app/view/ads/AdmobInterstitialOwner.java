package yo.app.view.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import rs.lib.Logger;
import yo.host.Host;

/**
 * Holds the app's AdMob interstitial, made for the free edition: it asks AdMob for an ad at
 * once. The AdMob stand-in never loads one, so no interstitial is ever ready or shown.
 */
public class AdmobInterstitialOwner {
	private static final String AD_UNIT_ID = "interstitial";
	private final InterstitialAd ad;

	public AdmobInterstitialOwner(Host host) {
		ad = new InterstitialAd(host);
		ad.setAdUnitId(AD_UNIT_ID);
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failed load is only logged; no new load is asked for, so the owner holds no ad
				// after it.
				Logger.log("AdmobInterstitialOwner, no ad loaded, errorCode=" + errorCode);
			}
		});
		// One load, asked for as the owner is made.
		ad.loadAd(new AdRequest.Builder().build());
	}
}
