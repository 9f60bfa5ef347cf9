/*
 * Runs playlist load, expand and save work on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every status change goes through setStatus, which also writes
 * it to shared preferences, so other components can poll it through the static is* helpers without
 * binding to the service. onHandleIntent dispatches on the action, while CANCEL is also seen in
 * onStartCommand on the main thread, where it sets flags the worker checks between steps. The
 * static currentPlaylist carries the result of a load or expand to later EXPAND and SAVE requests.
 */
package com.calsavia.simi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.calsavia.simi.Playlist.PlaylistExpander;
import com.calsavia.simi.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.calsavia.simi.Playlist.PlaylistLoader;
import com.calsavia.simi.Playlist.PlaylistLoader.PlaylistLoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539063_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Never reset, so after one CANCEL every later request handled by this service instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance; set only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	
	public Audio539063_PlaylistManager() {
		super("Audio539063_PlaylistManager");
	}

	/**
	 * Builds a LOAD request; the caller still has to start the service with it.
	 */
	static Intent createLoadIntent(Context parent, String filename) {
		Intent toLoad = new Intent("com.calsavia.simi.Audio539063.PlaylistManager.action.LOAD", null, parent, Audio539063_PlaylistManager.class);
		toLoad.putExtra("com.calsavia.simi.PlaylistManager.extra.FILENAME", filename);
		// Max age 0 - not conditional load
		toLoad.putExtra("com.calsavia.simi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return toLoad;
	}
	
	/**
	 * Returns null for a stale file, a cancel or any failure, leaving the reason in status; a
	 * maxAgeMS of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMS) {
		Playlist loadedPlaylist = null;
		try {
			loader = new PlaylistLoader();
			if (loader != null) {
				// Taken before loading so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled or failed load returns null. A cancel leaves the status at LOADING
				// for the caller to report, a failure ends as ERROR_LOADING.
				if (loader.isCancelled() || loader.state == PlaylistLoaderState.FAILED) {
					if (loader.state == PlaylistLoaderState.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Check TTL
					boolean fresh = false;
					// A timestamp later than now gives a negative age, which counts as stale.
					// Example: max age one day, file saved two days earlier, result STALE.
					long age = now - loader.timestamp;
					if (maxAgeMS > 0) {
						fresh = (age >= 0 && age <= maxAgeMS);
					}
					else {
						fresh = true;
					}
					if (fresh) {
						loadedPlaylist = new Playlist(loader);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else {
						loadedPlaylist = null;
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it works while the service is stopped; UNKNOWN if no status
	 * was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper parent) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = parent.getSharedPreferences("com.calsavia.simi.Audio539063.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.calsavia.simi.Audio539063.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Writes through a PlaylistLoader into an app-private file, then broadcasts PLAYLIST_SAVED, or
	 * ERROR with status ERROR_SAVING on bad input or any IOException.
	 */
	private void savePlaylist(Playlist plist, String filename) {
		if (plist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(plist);
		if (loader != null) {
			try {
				loader.state = PlaylistLoaderState.RUNNING;
				DataOutputStream os = null;
				try {
					os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					loader.save(os);
					loader.state = PlaylistLoaderState.DONE;
				} catch (IOException e) {
					loader.state = PlaylistLoaderState.FAILED;
					// Rethrown so the outer catch sets ERROR_SAVING and broadcasts; the finally
					// block still closes the stream first.
					throw e;
				} finally {
					// An IOException from flush or close also reaches the outer catch and ends as
					// ERROR_SAVING. The stream is closed even when flush fails.
					if (os != null) {
						try {
							os.flush();
						} finally {
							os.close();
						}
						os = null;
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.calsavia.simi.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the new status is in preferences before any broadcast that
	 * follows is sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.calsavia.simi.Audio539063.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edited = prefs.edit();
			if (edited != null) {
				edited.putString("STATUS", newStatus.name());
				edited.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the current status, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.calsavia.simi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.calsavia.simi.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcast.putExtra("com.calsavia.simi.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper parent) {
		return readStatus(parent) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Counts EXPANDING as loading too; like all these helpers it reads the persisted status, which
	 * stays until the next write.
	 */
	static boolean isLoading(ContextWrapper parent) {
		PlaylistStatus status = readStatus(parent);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaved(ContextWrapper parent) {
		return readStatus(parent) == PlaylistStatus.SAVED;
	}
	static boolean isSavingOrExpanding(ContextWrapper parent) {
		PlaylistStatus status = readStatus(parent);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Initialization of the service */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is running, an unfinished loader is marked cancelled; an unfinished
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.state == PlaylistLoaderState.NEW || loader.state == PlaylistLoaderState.RUNNING)) {
				loader.state = PlaylistLoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.state == PlaylistExpanderState.NEW || expander.state == PlaylistExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent runs one intent at a time, so a queued CANCEL
			// would only arrive after the work it targets had finished.
			if ("com.calsavia.simi.Audio539063.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The intent, CANCEL included, is still queued; onHandleIntent later ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			String action = intent.getAction();
			if ("com.calsavia.simi.Audio539063.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.calsavia.simi.PlaylistManager.extra.FILENAME");
				// One day is the default when the extra is absent; createLoadIntent always sends
				// 0.
				long maxAgeMS = intent.getLongExtra("com.calsavia.simi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) { // load error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMS);
				// Checked after loading because a cancel can arrive while the load runs on this
				// thread.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Reaching here without a cancel leaves status at STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.calsavia.simi.PlaylistManager.extra.STATUS", status.name()); // Different handling based on this
					broadcast.putExtra("com.calsavia.simi.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				}
				else {
					// Broadcast status change
					Intent broadcast = new Intent();
					broadcast.setAction("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.calsavia.simi.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.calsavia.simi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else if ("com.calsavia.simi.Audio539063.PlaylistManager.action.EXPAND".equals(action)) {
				playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistID = oldPlaylist.id;
				int playlistResID = intent.getIntExtra("com.calsavia.simi.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("com.calsavia.simi.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descrsResID = intent.getIntExtra("com.calsavia.simi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResID = intent.getIntExtra("com.calsavia.simi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.calsavia.simi.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean needSave = !"".equals(filename) && intent.getBooleanExtra("com.calsavia.simi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else {
					Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String [] filesArray = res.getStringArray(playlistResID);
							String [] titlesArray = res.getStringArray(titlesResID);
							String [] descrsArray = res.getStringArray(descrsResID);
							String [] typesArray = res.getStringArray(typesResID);
							// Copies the old playlist's settings so the expanded playlist keeps
							// them.
							expander.format = oldPlaylist.format;
							expander.category = oldPlaylist.category;
							expander.basePath = oldPlaylist.basePath;
							expander.options = oldPlaylist.options;
							playlist = expander.expand(filesArray, titlesArray, descrsArray, typesArray).getPlaylist(); // Get expanded playlist
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
				}
				else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service about the playlist that was expanded
						AudioService.onPlaylistExpanded(oldPlaylist);
						// Broadcast new playlist and request save if it is required to save playlist
						Intent broadcast = new Intent();
						broadcast.setAction("com.calsavia.simi.Audio539063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.calsavia.simi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcast);
						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (needSave) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistID);
					}
				}
			}
			else if ("com.calsavia.simi.Audio539063.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist or no filename, savePlaylist ends in ERROR_SAVING and
				// broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.calsavia.simi.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.calsavia.simi.Audio539063.PlaylistManager.action.CANCEL".equals(action)) {
				// ignore
			}
		}
	}
}
