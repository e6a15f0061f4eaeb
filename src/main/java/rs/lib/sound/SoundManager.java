package rs.lib.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import rs.lib.Logger;

/**
 * Plays the short sounds kept in the assets under a root folder (ROOT/NAME.wav), at the volume
 * set for all of them (0 mutes).
 */
public class SoundManager {
	private final Context context;
	private final String root;
	private final SoundPool pool;
	private final Map<String, Integer> ids = new HashMap<>();
	private float volume = 1;

	public SoundManager(Context context, String root) {
		this.context = context;
		this.root = root;
		pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
	}

	public void setVolume(float value) {
		volume = value;
	}

	public float getVolume() {
		return volume;
	}

	/**
	 * Plays the sound at volume (times the volume of all sounds), pan -1 (left) to 1 (right).
	 */
	public void play(String name, float volume, float pan) {
		float v = Math.min(1, Math.max(0, volume * this.volume));
		if (v == 0) return;
		Integer id = ids.get(name);
		if (id == null) {
			String path = root + "/" + name + ".wav";
			try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
				id = pool.load(fd, 1);
			} catch (IOException e) {
				Logger.warn("SoundManager: no sound " + path);
				return;
			}
			ids.put(name, id);
		}
		float p = Math.min(1, Math.max(-1, pan));
		pool.play(id, v * Math.min(1, 1 - p), v * Math.min(1, 1 + p), 1, 0, 1);
	}

	public void dispose() {
		pool.release();
		ids.clear();
	}
}
