/*
 * Owns one MediaPlayer at a time and drives it from commands sent with startService, while bound
 * screens share the Playlist object. play either resumes the loaded item or calls load. load
 * releases the old player, updates the playlist's index, announces the track and prepares a new
 * player asynchronously. onPrepared then applies a pending seek or pause and starts playback.
 * Every state change goes through setState, which mirrors it into the playlist, broadcasts it and
 * moves the service into or out of the foreground with a notification. Completion advances through
 * the playlist, and errors stop playback and broadcast a message.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: bundled assets, files on the device, downloaded
 * copies from the audio cache, remote files and live streams. Screens bind to it (START) to share
 * their Playlist object with it, and send PLAY, PAUSE, STOP, NEXT and PREVIOUS with startService;
 * it answers with broadcasts (STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, ERROR) and shows a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/** State of the player, stored by name with a playlist. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PKG = "ixnolor.muammar.murottal.muammar.za.ixnolor.";
	private static final String ACTION_PLAY = PKG + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PKG + "audio.action.PAUSE";
	private static final String ACTION_STOP = PKG + "audio.action.STOP";
	private static final String ACTION_NEXT = PKG + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PKG + "audio.action.PREVIOUS";
	private static final String CHANNEL_ID = "playback";
	/**
	 * A fixed id, so each startForeground replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** Who owns playback: 0 for the Audio screens, 2 for the Podcast screens (the PLAYER_TYPE extra). */
	public int playerType;
	/** Index in the playlist of the loaded item, -1 if none. */
	public int currentTrack = -1;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem = AudioItem.empty();
	/**
	 * True only when setDataSource fell through to the network address. release clears it.
	 */
	private boolean streaming;
	/** Position to seek to once prepared, -1 for none. */
	private int pendingSeek = -1;
	/** PAUSE came while preparing: stay paused once prepared. */
	private boolean pauseWhenPrepared;
	/**
	 * setDataSource prefers a downloaded copy only while this is on and the cache service is
	 * connected.
	 */
	private boolean cacheEnabled;
	/**
	 * Remembers a successful bind, so binding happens once and onDestroy unbinds only what was
	 * bound.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is reached through the reference that its binder carries, and its
			// methods are called directly.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Null again makes setDataSource stream remote items instead of using downloads.
			cacheService = null;
		}
	};

	/** The playlist object that the screens share with the service, or null. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/** Replaces the playlist; playback goes on until the next command. */
	public void setPlaylist(Playlist playlist) {
		// The player is not touched, so currentTrack may point into the new list until the next
		// load.
		this.playlist = playlist;
	}

	/** The loaded item, never null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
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

	/** The current item plays from the network. */
	public boolean isStreaming() {
		// Both this and isPlayingLocal are false while stopped, whatever the last source was.
		return state != PlaybackState.Stopped && streaming;
	}

	/** The current item plays from an asset, a file or a downloaded copy. */
	public boolean isPlayingLocal() {
		return state != PlaybackState.Stopped && !streaming;
	}

	/** A track is loaded: its duration and position are known. */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** In milliseconds, -1 when unknown. */
	public int getCurrentPosition() {
		// Preparing and Stopped return -1, because the player then has no position yet or has been
		// released.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds, -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			// Broadcasts the requested target so that the screens update without polling.
			sendPosition(millis);
		} else if (state == PlaybackState.Preparing) {
			// Kept until onPrepared. In the Stopped state the request is dropped.
			pendingSeek = millis;
		}
	}

	/** The title shown on the screens and in the notification; no_track when nothing is loaded. */
	public String getNowPlayingText() {
		if (currentItem == AudioItem.empty()) {
			return getString(R.string.no_track);
		}
		// Falls back to the uri when the item has no title.
		return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
	}

	public int getPlayerType() {
		return playerType;
	}

	/** When on, an item that the audio cache holds is played from its downloaded file. */
	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
		if (enabled && !cacheBound) {
			// Binding is attempted only while no bind has succeeded, and the result records
			// whether an unbind is owed later. Turning caching off keeps the binding; only the
			// flag stops downloads from being used.
			cacheBound = bindService(new Intent(PKG + "AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Default for when no screen has shared a playlist yet.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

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

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist from API 26 on, and a notification posted without one is not
		// shown there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a binder through which the screen reaches this service object.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as no command.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// The owner type persists until another PLAY changes it, and a PLAY without the extra
			// keeps the last one.
			playerType = intent.getIntExtra(PKG + "extra.PLAYER_TYPE", playerType);
			// -1 for either extra means the selected track and no seek.
			play(intent.getIntExtra(PKG + "extra.TRACK_INDEX", -1), intent.getIntExtra(PKG + "extra.SEEK_TO", -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			load(playlist.getCurrentIndex(), -1);
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0) {
			// Whatever index previous leaves is reloaded, so the item restarts from the beginning
			// even when the index did not move.
			playlist.previous();
			load(playlist.getCurrentIndex(), -1);
		}
		// Not sticky, so the system does not restart the service on its own after the process is
		// killed.
		return START_NOT_STICKY;
	}

	/** Plays the playlist's item at index (-1: the selected one), or resumes it when it is paused. */
	private void play(int index, int seekTo) {
		if (playlist == null) {
			return;
		}
		if (index < 0) {
			// A current index below 0 becomes 0, the first item.
			index = Math.max(0, playlist.getCurrentIndex());
		}
		AudioItem item = playlist.getItem(index);
		// A null item from getItem leaves playback unchanged.
		if (item == null) {
			return;
		}
		// For the same index and item with a player that is loaded or preparing, this resumes
		// instead of reloading, and the seek argument is ignored. While Preparing, it only cancels
		// a pending pause; while Playing, nothing happens.
		if (index == currentTrack && item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
			pauseWhenPrepared = false;
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		} else {
			load(index, seekTo);
		}
	}

	/** Loads the item at index into a new player and prepares it; it starts once prepared. */
	private void load(int index, int seekTo) {
		// The previous player is freed first, so two players never play at once.
		release();
		// Compared before currentTrack is overwritten, so reloading the same index sends no
		// TRACK_CHANGED.
		boolean trackChanged = index != currentTrack;
		currentTrack = index;
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// A seek is never applied to a live stream.
		pendingSeek = currentItem.isLiveStream() ? -1 : seekTo;
		pauseWhenPrepared = false;
		if (trackChanged) {
			broadcast(new Intent(PKG + "broadcast.TRACK_CHANGED").putExtra(PKG + "extra.TRACK_INDEX", index));
		}
		broadcast(new Intent(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PKG + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Keeps the CPU running during playback with the screen off. This needs the WAKE_LOCK
		// permission.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(currentItem);
			// The state becomes Preparing only after the source is accepted. A failing source goes
			// straight to fail, with no Preparing broadcast.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A missing asset or a bad path ends in Stopped and an ERROR broadcast.
			fail();
		}
	}

	/** Asset, local file, downloaded copy (with caching on) or the network address. */
	private void setDataSource(AudioItem item) throws IOException {
		// Reset so that every branch below starts as local; only the network branch sets it.
		streaming = false;
		if (item.isAsset()) {
			String folder = playlist.folder;
			// Assets are looked up under the playlist's folder when it has one. For example,
			// folder audio and uri 1.mp3 open audio/1.mp3.
			AssetFileDescriptor fd = getAssets().openFd(!TextUtils.isEmpty(folder) ? folder + "/" + item.uri : item.uri);
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// MediaPlayer lets the caller close the descriptor as soon as setDataSource returns.
			fd.close();
		} else if (item.isLocalFile()) {
			player.setDataSource(item.uri);
		} else if (cacheEnabled && cacheService != null && cacheService.isDownloaded(item.uri)
				&& new File(cacheService.getFilePath(item.uri)).exists()) {
			// A downloaded copy is used only if the cache records it as downloaded and the file
			// still exists.
			player.setDataSource(cacheService.getFilePath(item.uri));
		} else {
			streaming = true;
			player.setDataSource(item.uri);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A value of 0 or -1 means no seek, since the track starts at its beginning anyway.
		if (pendingSeek > 0) {
			mp.seekTo(pendingSeek);
		}
		pendingSeek = -1;
		// PAUSE arrived during preparation, so the item is ready but does not start.
		if (pauseWhenPrepared) {
			setState(PlaybackState.Paused);
		} else {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	/** At the end of a track: the next one per repeat mode, or stop after the last. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When advance returns false, playback stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			load(playlist.getCurrentIndex(), -1);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			// Reports where playback halted, so the screens can show it.
			sendPosition(player.getCurrentPosition());
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			// There is nothing to pause yet; onPrepared honours the flag.
			pauseWhenPrepared = true;
		}
	}

	private void stop() {
		if (isPrepared()) {
			// The position is read before release, while the player still exists.
			sendPosition(player.getCurrentPosition());
		}
		release();
		setState(PlaybackState.Stopped);
	}

	/** Stopped, then ERROR, so that the message stays on the screens that blank the title on stop. */
	private void fail() {
		release();
		setState(PlaybackState.Stopped);
		// currentItem is kept, so getNowPlayingText still names the item that failed.
		broadcast(new Intent(PKG + "broadcast.ERROR").putExtra(PKG + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText())));
	}

	private void release() {
		if (player != null) {
			player.release();
			// Nulled so that a second release does nothing.
			player = null;
		}
		streaming = false;
	}

	/** Records the state in the shared playlist, tells the screens and updates the notification. */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Written into the shared playlist, so bound screens can read the state without
			// waiting for a broadcast.
			playlist.playbackState = newState;
		}
		broadcast(new Intent(PKG + "broadcast.STATE_CHANGED").putExtra(PKG + "extra.STATE", newState.name())
				.putExtra(PKG + "extra.PLAYER_TYPE", playerType).putExtra(PKG + "extra.CURRENT_ITEM", currentItem));
		if (newState == PlaybackState.Stopped) {
			// Passing true also removes the notification.
			stopForeground(true);
		} else {
			// Each state other than Stopped reposts the notification with matching text.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private android.app.Notification buildNotification() {
		// Preparing is the fallback text. Stopped never reaches here, because setState removes the
		// notification instead.
		int text = state == PlaybackState.Playing ? R.string.notification_playing
				: state == PlaybackState.Paused ? R.string.notification_paused : R.string.notification_preparing;
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(text))
				.setOngoing(true)
				.build();
	}

	private void sendPosition(int millis) {
		// The uri tells the screens which item the position belongs to.
		broadcast(new Intent(PKG + "broadcast.POSITION_CHANGED").putExtra(PKG + "extra.SEEK_POSITION", millis)
				.putExtra(PKG + "extra.FILE", currentItem.uri));
	}

	private void broadcast(Intent intent) {
		// Receivers that filter on the default category get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// The player is released before unbinding, so it does not outlive the service.
		release();
		stopForeground(true);
		if (cacheBound) {
			// Unbinds only when bindService succeeded, because unbinding a connection that was
			// never bound throws.
			unbindService(cacheConnection);
		}
		super.onDestroy();
	}
}
