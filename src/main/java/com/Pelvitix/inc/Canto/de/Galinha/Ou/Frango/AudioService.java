/*
 * Keeps one MediaPlayer, recreated for each track, together with the prepared flag and the
 * playback state. Every change of state goes through setState, which also copies it into the
 * playlist and broadcasts it. Commands arrive through onStartCommand, and the player's callbacks
 * drive the rest: onPrepared starts playback unless a pause came first, onCompletion advances the
 * playlist, and onError or a failed setup ends in fail. Duration, position and seeking touch the
 * player only while prepared is true, because otherwise the player may be absent or not ready.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist it is given with one MediaPlayer: asset tracks (inside the playlist's
 * folder), local files, remote files and live streams. The screens bind to it (with the
 * audio.action.START intent) to read its state and hand it their playlist, and drive it with
 * the play, pause, stop, next and previous actions. Each change is broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED, POSITION_CHANGED, ERROR) so that the screens follow it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	/**
	 * Preparing covers the time between prepareAsync and onPrepared; Paused can also be set during
	 * that time.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PACKAGE = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango";
	static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
	static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
	static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
	static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
	static final String ACTION_PREV = PACKAGE + ".audio.action.PREV";
	static final String STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
	static final String POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
	static final String NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
	static final String ERROR = PACKAGE + ".broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
	static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
	static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

	/** Where (ms) the next prepared track starts; used once, then back to 0. */
	public int startPosition = 0;

	/**
	 * Set through setPlaylist; while it is null, play, next and previous do nothing and setState
	 * does not copy the state.
	 */
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only from onPrepared until the next releasePlayer; it guards every call that needs a
	 * prepared player.
	 */
	private boolean prepared;
	/**
	 * releasePlayer does not clear it, so fail and getCurrentItem can still name the last track.
	 */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Off by default; only setAutoPlay changes it.
	 */
	private boolean autoPlay;
	/**
	 * Updated from any command that carries EXTRA_PLAYER_TYPE, and sent with every STATE_CHANGED
	 * broadcast.
	 */
	private int playerType = PlayerType.STREAM.ordinal();

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without an action, only returns; START_NOT_STICKY asks the system
		// not to recreate the service after it is killed.
		String action = (intent != null) ? intent.getAction() : null;

		if (action != null) {
			// Read before the command runs, so the broadcasts sent while handling it already carry
			// the new player type; the last value is kept when the extra is absent.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

			if (ACTION_PLAY.equals(action)) {
				// Without a TRACK_INDEX extra the playlist's current index is used, so a plain
				// PLAY resumes or restarts the current track.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0));
			}
			else
			if (ACTION_PAUSE.equals(action)) {
				pause();
			}
			else
			if (ACTION_STOP.equals(action)) {
				stop();
			}
			else
			if (ACTION_NEXT.equals(action)) {
				if (playlist != null) {
					// The playlist chooses the next track by its own rules; if that leaves the
					// index at -1, playCurrent stops the service.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					playCurrent();
				}
			}
			else
			if (ACTION_PREV.equals(action)) {
				if (playlist != null) {
					playlist.previous();
					playCurrent();
				}
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Plays the track at index; a paused track that is asked for again resumes where it paused.
	 * An index outside the list starts the list from its first track.
	 */
	private void play(int index) {
		// With no playlist, or an empty one, the command is ignored and the state stays as it was.
		if ((playlist == null) || (playlist.size() == 0)) {
			return;
		}

		if (! playlist.isValidIndex(index)) {
			index = 0;
		}

		// Resuming needs both the Paused state and the same track (same uri and type); any other
		// index falls through and starts that track from the beginning.
		if ((state == PlaybackState.Paused) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			// A track paused while it was still preparing starts once prepared.
			if (prepared) {
				player.start();
			}
			// An unprepared track goes back to Preparing, so onPrepared no longer sees Paused and
			// starts it.
			setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
			return;
		}

		playlist.setCurrentIndex(index);
		playCurrent();
	}

	/** Prepares the playlist's current track, or stops when the list has none (its end). */
	private void playCurrent() {
		// An index of -1 ends playback instead of reading a track.
		if (playlist.getCurrentIndex() == -1) {
			stop();
			return;
		}

		// The old player is released before the new one is made, so two tracks never play at once,
		// and prepared goes back to false.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);

		try {
			if (currentItem.isAsset()) {
				// The asset descriptor is closed once setDataSource has returned; local paths and
				// http(s) uris go to setDataSource as strings instead.
				AssetFileDescriptor fd = getAssets().openFd(assetPath(playlist.folder, currentItem.uri));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else {
				player.setDataSource(currentItem.uri);
			}

			// The Preparing state and the track and text broadcasts go out before prepareAsync, so
			// screens show the new track while it loads; getNowPlayingText is non-empty here
			// because the state is no longer Stopped.
			setState(PlaybackState.Preparing);
			sendBroadcast(new Intent(TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
			sendBroadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			// Any failure while opening the asset or setting the source, unchecked ones included,
			// releases the player and reports the track.
			fail();
		}
	}

	/** Pauses the track, or keeps it from starting when it is still preparing. */
	private void pause() {
		// Pausing while Preparing only changes the state; onPrepared then sees Paused and leaves
		// the track unstarted. A paused or stopped service ignores the call.
		if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing)) {
			if (prepared) {
				player.pause();
			}
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// stopSelf ends the started service; screens that are still bound keep it alive until they
		// unbind.
		stopSelf();
	}

	/** The current track can't be played: playback stops and the screens get the message. */
	private void fail() {
		// Unlike stop, this does not call stopSelf, so the service stays available for the next
		// command.
		String title = titleOf(currentItem);
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendBroadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}

		// Cleared even when there was no player, so position, duration and seek calls stop
		// reaching the player.
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;

		if (playlist != null) {
			// The playlist carries the state too, so screens holding the playlist can read it
			// without asking the service.
			playlist.playbackState = newState;
		}

		sendBroadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	/** An asset's path: its name inside the playlist's folder, or the bare name without one. */
	static String assetPath(String folder, String name) {
		// Example: assetPath("music", "a.mp3") gives music/a.mp3, while a null or empty folder
		// gives a.mp3.
		return ((folder != null) && (folder.length() > 0)) ? folder + "/" + name : name;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;

		// The seek happens before start and applies to this track only; resetting startPosition
		// makes the next track start at 0.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}

		// A pause received during preparation wins: the track stays prepared but silent until a
		// later PLAY of the same track starts it.
		if (state == PlaybackState.Paused) {
			return;
		}

		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At a track's end the playlist moves on by its repeat and shuffle modes. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist == null) {
			stop();
			return;
		}

		// A resulting index of -1 stops the service through playCurrent.
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		playCurrent();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Sent after every completed seek, including the startPosition seek in onPrepared, with
		// the position the player then reports.
		sendBroadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist to play; with auto-play on, a stopped service starts its current track. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;

		// Auto-play starts only from Stopped; a playing or paused service keeps its current track
		// when the playlist is replaced.
		if (autoPlay && isStopped() && (playlist != null)) {
			play(playlist.getCurrentIndex());
		}
	}

	/** Whether a playlist handed over later starts playing by itself. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** The track being played, paused or prepared (the last one after a stop). */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the current track comes from the network: a remote file or a live stream. */
	public boolean isStreaming() {
		return (currentItem != null) && currentItem.isCacheable();
	}

	/** Whether a track is prepared, so that its duration and position can be read. */
	public boolean hasTrack() {
		return prepared;
	}

	/** The prepared track's length in ms, -1 without one (or for a live stream). */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** The prepared track's position in ms, -1 without one. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
		}
	}

	/** The current track's title (its uri when untitled); empty while stopped. */
	public String getNowPlayingText() {
		// Stopped gives an empty text even though currentItem is kept.
		return ((currentItem == null) || (state == PlaybackState.Stopped)) ? "" : titleOf(currentItem);
	}

	private static String titleOf(AudioItem item) {
		// A null or empty title falls back to the uri.
		return ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * These getters let screens build command intents without repeating the action strings.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}
}
