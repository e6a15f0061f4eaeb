/*
 * Callback that receives capabilities data once a capabilities request finishes.
 */
package yo.lib.radar.tile.repository;

import yo.lib.radar.foreca.model.CapabilitiesData;

public interface CapabilitiesLoadListener {
	void onLoadingFinished(CapabilitiesData data);
}
