/*
 * Holds one tile's image bytes together with its parameters, a load state and the time it was
 * loaded. The two-argument constructor marks the tile as loaded, and the three-argument one takes
 * an explicit state.
 */
package yo.lib.radar.tile.repository;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import yo.lib.radar.tile.TileParams;

public class TileData {
	public static final int STATE_DEFAULT = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_LOADED  = 2;
	public static final int STATE_ERROR   = 3;

	public byte[] data;
	public TileParams tileParams;
	//when data loaded
	public long timestamp;
	/**
	 * Edge length in pixels; ZoomTileGeneratorImpl scales its output to the source's value.
	 */
	public int size = 256;
	@TileState
	public int tileState = STATE_DEFAULT;

	public TileData(TileParams tileParams, byte[] data) {
		this(tileParams, STATE_LOADED, data);
	}

	public TileData(TileParams tileParams, @TileState int tileState, byte[] data) {
		this.tileParams = tileParams;
		this.data = data;
		this.tileState = tileState;
	}

	@Override
	public String toString() {
		return String.format("param=%s,state=%d,size=%d", tileParams, tileState, data.length);
	}

	/**
	 * SOURCE retention means the restriction to these four constants is checked only by tools at
	 * build time, not at runtime.
	 */
	@IntDef({STATE_DEFAULT, STATE_LOADING, STATE_LOADED, STATE_ERROR})
	@Retention(RetentionPolicy.SOURCE)
	public @interface TileState {}
}
