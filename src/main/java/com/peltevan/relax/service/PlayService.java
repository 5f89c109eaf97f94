/*
 * Keeps one looping MediaPlayer per raw sound id in a map, so several can play at once. Each start
 * command may create and start a player, set a player's level, or remove and release one.
 * onDestroy releases whatever is still in the map.
 */
package com.peltevan.relax.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.peltevan.relax.view.util.PrefsUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the chosen sounds, each looping in its own MediaPlayer, so several play at once.
 * "soundId" starts a sound (and "voice" sets its level, 0 to 100); "stopSound" stops one.
 */
public class PlayService extends Service {

	/**
	 * Keyed by raw resource id, which is also the PrefsUtil key for that sound's saved level.
	 */
	private Map<Integer, MediaPlayer> players = new HashMap<Integer, MediaPlayer>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.hasExtra("soundId")) {
			int soundId = intent.getIntExtra("soundId", 0);
			// -1 marks "no level given".
			int level = intent.getIntExtra("voice", -1);
			MediaPlayer player = players.get(soundId);
			if (player == null) {
				player = MediaPlayer.create(this, soundId);
				player.setLooping(true);
				player.start();
				players.put(soundId, player);
				// The saved level is read only for a new player, and PrefsUtil gives 0 when none
				// is saved; an existing player without "voice" keeps its volume.
				if (level < 0) {
					level = PrefsUtil.getInt(this, String.valueOf(soundId));
				}
			}
			if (level >= 0) {
				// Example: level 40 gives 40 / 100f = 0.4f on both channels.
				player.setVolume(level / 100f, level / 100f);
			}
		}
		if (intent.hasExtra("stopSound")) {
			// remove gives null for an id that is not playing, and release skips null.
			release(players.remove(intent.getIntExtra("stopSound", 0)));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (MediaPlayer player : players.values()) {
			release(player);
		}
		// Drops the released players so the map holds no dead entries.
		players.clear();
		super.onDestroy();
	}

	private void release(MediaPlayer player) {
		if (player != null) {
			player.stop();
			player.release();
		}
	}
}
