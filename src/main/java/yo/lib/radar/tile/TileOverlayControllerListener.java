/*
 * Callbacks for radar playback: preparation start and progress, playback start and stop, and each
 * frame change with its period, count and index.
 */
package yo.lib.radar.tile;

public interface TileOverlayControllerListener {

	void onOnPlaybackPreparingStarted();

	void onOnPlaybackPreparingProgress(int percentage);

	void onPlayBackStarted();

	void onPlayBackStopped();

	void onPlaybackTimeChange(TimePeriod timePeriod, int count, int index);
}
