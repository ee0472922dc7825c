/*
 * Owns all game audio: one looping MediaPlayer for background music and a SoundPool of short
 * effects loaded once in the constructor. Every effect goes through playSound, which plays only
 * when the caller's enabled flag and ready are both true. ready becomes false if setup or a track
 * change throws, and that silences playMusic, pauseMusic and every effect. shuffleMusic replaces
 * the player, so callers call it before playMusic when restarting stopped music.
 */
package china.ppl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public final class SoundManager implements MediaPlayer.OnCompletionListener {
	MediaPlayer bgmPlayer;
	Context context;
	private int selectOkSound;
	private int oneDoneSound;
	private int timeOutSound;
	private int gameOverSound;
	private int combo1Sound;
	private int combo2Sound;
	private int combo3Sound;
	private int combo4Sound;
	private int combo5Sound;
	private int combo6Sound;
	private int combo7Sound;
	private int combo8Sound;
	private int gameWinSound;

	private int errorSound;
	float maxVolume;
	AudioManager audioManager;
	private SoundPool soundPool;
	boolean ready = false;

	public SoundManager(Context context) {
		this.context = context;
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		// Read from the system service once; nothing shown here uses it later.
		this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		try {
			// Music starts on track 009; shuffleMusic may replace it later.
			bgmPlayer = MediaPlayer.create(this.context, R.raw.back_music_009);
			// Up to 20 effects can sound at the same time. Each load() returns an ID immediately
			// while decoding continues in the background.
			soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
			selectOkSound = soundPool.load(this.context, R.raw.action_select_ok, 0);
			errorSound = soundPool.load(this.context, R.raw.action_select_error, 0);
			timeOutSound = soundPool.load(this.context, R.raw.action_time_out, 0);
			oneDoneSound = soundPool.load(this.context, R.raw.action_one_done, 0);
			gameOverSound = soundPool.load(this.context, R.raw.action_game_over, 0);
			gameWinSound = soundPool.load(this.context, R.raw.action_game_win, 0);
			combo1Sound = soundPool.load(this.context, R.raw.sound_combo1, 0);
			combo2Sound = soundPool.load(this.context, R.raw.sound_combo2, 0);
			combo3Sound = soundPool.load(this.context, R.raw.sound_combo3, 0);
			combo4Sound = soundPool.load(this.context, R.raw.sound_combo4, 0);
			combo5Sound = soundPool.load(this.context, R.raw.sound_combo5, 0);
			combo6Sound = soundPool.load(this.context, R.raw.sound_combo6, 0);
			combo7Sound = soundPool.load(this.context, R.raw.sound_combo7, 0);
			combo8Sound = soundPool.load(this.context, R.raw.sound_combo8, 0);
			bgmPlayer.setLooping(true);
			// Reached only if every load succeeded; any exception leaves ready false.
			ready = true;
		} catch (Exception e) {
			this.ready = false;
		}
	}

	/**
	 * Plays the effect once (loop 0) at normal speed (rate 1.0) and the lowest priority.
	 */
	private void playSound(boolean enabled, int sound) {
		if ((enabled) && (this.ready) && (this.soundPool != null))
			soundPool.play(sound, 2.0F, 2.0F, 0, 0, 1.0F);
	}

	/**
	 * Returns 1 when playback was started and -1 when audio is not ready.
	 */
	public final int playMusic() {
		if (this.ready) {
			bgmPlayer.start();
			return 1;
		} else {
			return -1;
		}
	}


	public final void playCombo(boolean enabled) {
		// Every combo plays the fifth combo sample.
		playSound(enabled, combo5Sound);
	}



	/**
	 * After stop() a MediaPlayer cannot start() again without being prepared, so resuming requires
	 * shuffleMusic to build a new player. The result is -1 in every case.
	 */
	public final int stopMusic() {
		try {
			bgmPlayer.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public final void playSelect(boolean enabled) {
		playSound(enabled, selectOkSound);
	}

	/**
	 * Pauses only a player that is playing. It returns 1 whenever audio is ready, whether or not
	 * anything was paused.
	 */
	public final int pauseMusic() {
		if (ready) {
			if (bgmPlayer.isPlaying())
				bgmPlayer.pause();
			return 1;
		}
		return -1;
	}

	public final void playDone(boolean enabled) {
		playSound(enabled, this.oneDoneSound);
	}

	@Override
	public final void onCompletion(MediaPlayer player) {
	}

	public final void shuffleMusic() {
		// Math.random() is below 1, so i falls in 0–8. For example, 0.95 gives 8.55, which
		// truncates to 8 and selects track 009.
		int i = (int) (Math.random() * 9.0D);
		try {
			// The current track is stopped only if it is playing, and then released. The new player
			// is not started here.
			if (this.bgmPlayer.isPlaying()) {
				this.bgmPlayer.pause();
				this.bgmPlayer.stop();
			}
			// The old player is released before a new one replaces it.
			this.bgmPlayer.release();
			if (i == 0)
				this.bgmPlayer = MediaPlayer.create(this.context, R.raw.back_music_001);
			if (i == 1)
				this.bgmPlayer = MediaPlayer.create(this.context, R.raw.back_music_002);
			if (i == 2)
				this.bgmPlayer = MediaPlayer.create(this.context, R.raw.back_music_003);
			if (i == 3)
				this.bgmPlayer = MediaPlayer.create(this.context, R.raw.back_music_004);
			if (i == 4)
				this.bgmPlayer = MediaPlayer.create(this.context, R.raw.back_music_005);
			if (i == 5)
				this.bgmPlayer = MediaPlayer.create(this.context, R.raw.back_music_006);
			if (i == 6)
				this.bgmPlayer = MediaPlayer.create(this.context, R.raw.back_music_007);
			if (i == 7)
				this.bgmPlayer = MediaPlayer.create(this.context, R.raw.back_music_008);
			if (i == 8)
				this.bgmPlayer = MediaPlayer.create(this.context, R.raw.back_music_009);

			// MediaPlayer.create returns null when it fails, so this call then throws, and the
			// catch turns audio off by setting ready to false.
			this.bgmPlayer.setLooping(true);
			return;
		} catch (Exception e) {
			this.ready = false;
		}
	}

	public final void playTimeOut(boolean enabled) {
		playSound(enabled, this.timeOutSound);
	}

	public final void playGameOver(boolean enabled) {
		playSound(enabled, this.gameOverSound);
	}

	public final void playGameWin(boolean enabled) {
		playSound(enabled, this.gameWinSound);
	}
}
