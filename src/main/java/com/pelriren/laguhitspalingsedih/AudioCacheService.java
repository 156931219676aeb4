/*
 * Keeps a map of audio cache items keyed by source URI and serves it to bound clients through the
 * MetadataTask methods, most of which just forward to the map. Work is handed to three helper
 * services (downloader, cache saver, cache loader) with startService intents. Their results come
 * back as app-only broadcasts caught by three inner receivers, which update the map and send
 * AudioCache.broadcast.* actions to the rest of the app. The loadedFileName, loadingFileName,
 * savingFileName and pendingFileName fields track which cache file is current or in flight.
 * Switching files saves the current one first and loads the new one only after the saver reports
 * back.
 */
package com.pelriren.laguhitspalingsedih;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that manages the audio file cache and its downloads
 */
public class AudioCacheService extends Service implements MetadataTask
{
	/**
	 * Created and registered in onCreate, unregistered and nulled in onDestroy; the null checks in
	 * onCreate keep each from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * The active map. The loader receiver replaces the whole object on LOADED, and onDestroy sets
	 * it to null, which is why nearly every method checks it for null first.
	 */
	private MetadataTask cache = new AudioCacheMap();
	/**
	 * The bound client's listener. The map's own listener forwards to it after broadcasting, so it
	 * keeps working when a loaded map replaces the current one.
	 */
	private MetadataTask.Listener listener;

	/**
	 * File the current map was loaded from, empty until a load succeeds; switchCacheFile compares
	 * against it and onDestroy saves back to it.
	 */
	private String loadedFileName = "";
	/**
	 * Name of the load in flight, empty otherwise; loader broadcasts naming any other file are
	 * ignored, and loadCache drops a repeat request for this name.
	 */
	private String loadingFileName;

	/**
	 * File to load once the current save finishes; set by switchCacheFile and consumed by each
	 * outcome in the saver receiver.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the save in flight, empty otherwise; saver broadcasts are matched against it.
	 */
	private String savingFileName;

	/**
	 * Set and cleared together with loadingFileName and savingFileName respectively.
	 */
	private boolean loading;
	private boolean saving;

	private final Handler handler = new Handler();

	@Override
	public void onCreate()
	{
		// NetworkState gets its context here, before download can call NetworkState.isConnected.
		NetworkState.context = getApplicationContext();
		// The initializer has already built a map, so this replaces it only when it is null or the
		// shared EMPTY instance; the listener below is then attached to this service's own map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// Register the listener
		cache.setListener(new MetadataTask.Listener() {
			// Broadcasts the change first, then passes it to the client listener if one is bound;
			// the loader receiver attaches an identical listener to each newly loaded map.
			@Override public final void onStatusChanged(final String filename, final CacheItem.CacheState status) {
				broadcastStatus(filename, status);

				if (listener != null) {
					listener.onStatusChanged(filename, status);
				}
			}
		});

		if (downloaderReceiver == null) {
			// Create and register a broadcast receiver for various file downloader actions
			final IntentFilter intentFilterDownload = new IntentFilter("com.pelriren.laguhitspalingsedih.FileDownloader.broadcast.DOWNLOADED");
			intentFilterDownload.addAction("com.pelriren.laguhitspalingsedih.FileDownloader.broadcast.DOWNLOADING");
			intentFilterDownload.addAction("com.pelriren.laguhitspalingsedih.FileDownloader.broadcast.CANCELLED");
			intentFilterDownload.addAction("com.pelriren.laguhitspalingsedih.FileDownloader.broadcast.ERROR");
			intentFilterDownload.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilterDownload);
			}
		}

		if (saverReceiver == null) {
			// Create and register a broadcast receiver for various file saver actions
			final IntentFilter intentFilterSave = new IntentFilter("com.pelriren.laguhitspalingsedih.AudioCacheSaver.broadcast.SAVED");
			intentFilterSave.addAction("com.pelriren.laguhitspalingsedih.AudioCacheSaver.broadcast.CANCELLED");
			intentFilterSave.addAction("com.pelriren.laguhitspalingsedih.AudioCacheSaver.broadcast.ERROR");
			intentFilterSave.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilterSave);
				// A freshly registered saver receiver has no save to wait for, so the in-flight
				// state starts cleared.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			// Create and register a broadcast receiver for various file loader actions
			final IntentFilter intentFilterSave = new IntentFilter("com.pelriren.laguhitspalingsedih.AudioCacheLoader.broadcast.LOADED");
			intentFilterSave.addAction("com.pelriren.laguhitspalingsedih.AudioCacheLoader.broadcast.CANCELLED");
			intentFilterSave.addAction("com.pelriren.laguhitspalingsedih.AudioCacheLoader.broadcast.ERROR");
			intentFilterSave.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilterSave);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Register a receiver for broadcasts sent from within this application
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		// From API 33 the receiver is registered as not exported, so only broadcasts from within
		// the app reach it; older versions lack that flag and use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Class to receive downloader broadcast
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Each branch acts only when FROM_URI names an item already in the map, so broadcasts for
		 * URIs not in the current map, for example after a cache file switch, are ignored.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action;

			action = intent.getAction();

			// This branch has no return, but the following checks compare the same action and
			// cannot also match.
			if ("com.pelriren.laguhitspalingsedih.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					// Update service status
					final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.TO_PATH");

					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

					broadcastDownloading(fromUri, filename);
				}
			}

			if ("com.pelriren.laguhitspalingsedih.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					// Update service status
					final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.TO_PATH");

					// The item is marked cached before its status becomes DOWNLOADED, so code
					// reacting to that status finds the cached flag already set.
					cache.setCached(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

					// download put AUTOPLAY on the request to FileDownloader; this reads it back
					// from the result broadcast and passes it on with DOWNLOADED.
					final boolean autoPlay = intent.getBooleanExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false);

					broadcastDownloaded(fromUri, filename, autoPlay);
				}
				return;
			}

			if ("com.pelriren.laguhitspalingsedih.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					// Update service status
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}
				return;
			}

			// The message, when non-empty, goes to broadcastError(String); otherwise the
			// no-argument form sends an empty FILE extra.
			if ("com.pelriren.laguhitspalingsedih.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					// Update service status
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

					// Get error message
					final String error = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE");

					if (error != null && error.length() > 0) {
						broadcastError(error);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Class to receive saving broadcast
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Acts only when FILENAME matches savingFileName. SAVED, CANCELLED and ERROR each end the
		 * save and then start any pending load, so a switch goes ahead even when the save failed.
		 * Example: with a.dat loaded, switchCacheFile("b.dat") sets pending to b.dat and saves
		 * a.dat; SAVED for a.dat then calls loadCache("b.dat").
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action;

			action = intent.getAction();

			if ("com.pelriren.laguhitspalingsedih.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName)) {
					broadcastSaved(filename);
					saving = false;
					savingFileName = "";

					// loadCache also clears pendingFileName when the names match; clearing it here
					// as well guarantees the switch runs at most once.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}

				return;
			}

			if ("com.pelriren.laguhitspalingsedih.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}

				return;
			}

			if ("com.pelriren.laguhitspalingsedih.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Class to receive loading broadcast
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * Acts only when FILENAME matches loadingFileName. CANCELLED and ERROR leave the current
		 * map and loadedFileName unchanged.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action;

			action = intent.getAction();

			if ("com.pelriren.laguhitspalingsedih.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME");

				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					// The map arrives as a Parcelable extra and replaces the current object, so
					// items and statuses held only in the old map are gone.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.pelriren.laguhitspalingsedih.extra.AUDIO_CACHE");

					// The load that switchCacheFile waited for has arrived, so nothing is left
					// pending.
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}

					// Register the listener to the new object
					cache.setListener(new MetadataTask.Listener() {
						@Override public final void onStatusChanged(final String filename, final CacheItem.CacheState status) {
							broadcastStatus(filename, status);

							if (listener != null) {
								listener.onStatusChanged(filename, status);
							}
						}
					});

					broadcastLoaded(filename);

					loading = false;
					loadingFileName = "";
				}
				return;
			}

			if ("com.pelriren.laguhitspalingsedih.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME");

				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
				return;
			}

			if ("com.pelriren.laguhitspalingsedih.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME");

				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Dispatches on the intent action. Every path returns START_NOT_STICKY, so the system does not
	 * recreate the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Get action
		final String action = intent.getAction();

		// START and SET_ITEM only get the service running; no further work is done for them.
		if (action.equals("com.pelriren.laguhitspalingsedih.AudioCache.action.START")) {
			return Service.START_NOT_STICKY;
		}

		if (action.equals("com.pelriren.laguhitspalingsedih.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME");

			// A missing or empty FILENAME falls back to the default cache file name; LOAD_CACHE
			// below does the same.
			if (filename == null || filename.length() == 0) {
				filename = "com.pelriren.laguhitspalingsedih_cache.dat";
			}

			saveCache(filename);
			return Service.START_NOT_STICKY;
		}

		if (action.equals("com.pelriren.laguhitspalingsedih.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME");

			if (filename == null || filename.length() == 0) {
				filename = "com.pelriren.laguhitspalingsedih_cache.dat";
			}

			loadCache(filename);
			return Service.START_NOT_STICKY;
		}

		if (action.equals("com.pelriren.laguhitspalingsedih.AudioCache.action.SET_ITEM")) {
			return Service.START_NOT_STICKY;
		}

		// The boolean from download is dropped; a client using this action learns the outcome only
		// from the broadcasts.
		if (action.equals("com.pelriren.laguhitspalingsedih.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.pelriren.laguhitspalingsedih.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false);

			download(fromUri, overwrite, autoPlay);
			return Service.START_NOT_STICKY;
		}

		// DELETE falls through to the final return; the result of deleteCachedFile is dropped as
		// well.
		if (action.equals("com.pelriren.laguhitspalingsedih.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Save the cache object to a permanent file
	 * 
	 * @param filename name of the file to save
	 */
	private void saveCache(final String filename)
	{
		// Returns early for an empty name, a null map, or a second save of the name already in
		// flight. A save of a different name overwrites savingFileName, so results for the earlier
		// save are then ignored by the saver receiver.
		if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFileName)) {
			return;
		}

		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		// The map is sent to AudioCacheSaver as a Parcelable extra, which needs the concrete
		// AudioCacheMap type.
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME", filename);

		// The in-flight name is recorded before the saver starts, so its result broadcast can be
		// matched against it.
		saving = true;
		savingFileName = filename;
		startService(intent);
	}

	/**
	 * Load the cache object from a permanent file
	 * 
	 * @param filename name of the file to load
	 */
	final void loadCache(final String filename)
	{
		// Same guards as saveCache. The null-map check also blocks loads once onDestroy has
		// cleared the map.
		if (filename == null || filename.length() == 0 || cache == null || filename.equals(loadingFileName)) {
			return;
		}

		Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME", filename);

		loading = true;
		loadingFileName = filename;
		startService(intent);

		// A direct load of the pending file settles the switch, so the next save result will not
		// start it again.
		if (filename.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * Change cache file
	 * 
	 * @param filename name of the file to load
	 */
	public final void switchCacheFile(final String filename)
	{
		// An empty name does nothing. With no file loaded yet, the new file loads at once. With
		// another file loaded, the current one is saved first and the load waits in
		// pendingFileName until the saver receiver sees the result. Naming the file already loaded
		// cancels any pending switch. If a save of loadedFileName is already running, saveCache
		// returns early and that save's result starts the pending load.
		if (filename.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFileName)) {
				pendingFileName = filename;
				saveCache(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Function to download a file
	 * 
	 * @param fromUri Internet URI of the file
	 * @param overwrite Overwrite the file if it exists
	 * @param autoPlay Automatically play the file when completed
	 * 
	 * @return True if the file download has been queued
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay)
	{
		// Returns true when the file is already on disk or a download was started, and false for a
		// null map, an empty URI, or no network connection.
		String toPath;

		if (cache == null || fromUri == null || fromUri.length() == 0) {
			return false;
		}

		// The cached flag counts only when the file still exists at its recorded path; a missing
		// file falls through to a fresh download.
		if (!overwrite && cache.isCached(fromUri)) {
			// Check does the file actually exists
			toPath = cache.getPath(fromUri);

			File file = new File(toPath);

			if (file.exists()) {
				// Update service status
				cache.setStatus(fromUri, CacheItem.CacheState.READY);

				broadcastAlreadyInCache(fromUri, toPath, autoPlay);
				return true;
			}
		}

		// When offline, the method returns false and leaves the item's status unchanged.
		if (NetworkState.isConnected()) {
			// Set status to QUEUED
			cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

			// Create destination directory if it does not exists
			File dstDir = new File(cache.getCacheDirectory());

			// The mkdirs result is not checked; the call also returns false when the directory
			// already exists.
			dstDir.mkdirs();

			// The generated path is stored in the map before the downloader starts, so the TO_PATH
			// sent to it matches what getPath returns later.
			toPath = cache.generatePath(fromUri);
			cache.setPath(fromUri, toPath);

			// Execute the file download
			Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
			intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", fromUri);
			intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TO_PATH", cache.getPath(fromUri));
			intent.putExtra("com.pelriren.laguhitspalingsedih.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", autoPlay);
			// The downloader always gets OVERWRITE false; the overwrite argument only decides
			// whether an existing cached file short-circuits the request above.
			intent.putExtra("com.pelriren.laguhitspalingsedih.extra.OVERWRITE", false);

			// Sent to the downloader together with the audio Accept header, as the
			// UNACCEPTABLE_MIME_TYPES extra.
			ArrayList<String> mime = new ArrayList<String>();
			mime.add("text/html");
			intent.putStringArrayListExtra("com.pelriren.laguhitspalingsedih.extra.UNACCEPTABLE_MIME_TYPES", mime);

			startService(intent);

			return true;
		}

		return false;
	}

	/**
	 * Function to cancel a download
	 * 
	 * @param fromUri Internet URI of the file
	 */
	public final void cancelDownload(final String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() == 0) {
			return;
		}

		// Only an item whose status is DOWNLOADING gets a CANCEL intent; QUEUED and all other
		// states are left alone. FileDownloader's CANCELLED broadcast then sets the status in the
		// downloader receiver.
		CacheItem.CacheState status = cache.getStatus(fromUri);

		if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
			// Halt the download
			Intent intent = new Intent("com.pelriren.laguhitspalingsedih.FileDownloader.action.CANCEL", null, getApplicationContext(),
					FileDownloader.class);

			intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", fromUri);
			startService(intent);
		}
	}

	/**
	 * Function to delete a cached audio file
	 * 
	 * @param fromUri Internet URI of the file
	 * 
	 * @return True if the file deletion has been queued
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		// Returns false for a null map, an empty URI or an item not marked cached, and true
		// otherwise, including when the path is empty and nothing is changed.
		if (cache == null || fromUri == null || fromUri.length() == 0) {
			return false;
		}

		if (!cache.isCached(fromUri)) {
			return false;
		}

		final String path = cache.getPath(fromUri);

		if (path != null && path.length() > 0) {
			File file = new File(path);

			// An existing file is deleted by a FileDeleteTask, so true here only means the
			// deletion started. The callback clears the cached flag, resets the item to READY and
			// broadcasts DELETED, or broadcasts ERROR with a message naming the path.
			if (file.exists()) {
				new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public void onResult(boolean success) {
						if (success) {
							cache.setCached(fromUri, false);
							cache.setStatus(fromUri, CacheItem.CacheState.READY);
							broadcastDeleted(fromUri, path);
						} else {
							Intent intent = new Intent();
							intent.setAction("com.pelriren.laguhitspalingsedih.AudioCache.broadcast.ERROR");
							intent.addCategory(Intent.CATEGORY_DEFAULT);

							intent.putExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, path));
							intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FILE", fromUri);

							sendBroadcast(intent);
						}
					}
				}).execute(path);
			} else {
				// The file is already gone, so only the map is corrected; no DELETED broadcast is
				// sent.
				cache.setCached(fromUri, false);
				cache.setStatus(fromUri, CacheItem.CacheState.READY);
			}
		}

		return true;
	}

	/**
	 * This and the proxies below forward to the map and return a neutral value (empty string,
	 * empty item, false or NONE) once onDestroy has nulled it.
	 */
	@Override
	public final String getCacheDirectory()
	{
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	// Proxy functions
	@Override
	public final CacheItem getItem(final String item)
	{
		if (cache != null) {
			return cache.getItem(item);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean contains(final String item)
	{
		if (cache != null) {
			return cache.contains(item);
		}
		return false;
	}

	@Override
	public final boolean isCached(final String item)
	{
		if (cache != null) {
			return cache.isCached(item);
		}
		return false;
	}

	@Override
	public final void setCached(final String item, final boolean cached)
	{
		if (cache != null) {
			cache.setCached(item, cached);
		}
	}

	@Override
	public final void setPriority(final String item, final int rank)
	{
		if (cache != null) {
			cache.setPriority(item, rank);
		}
	}

	@Override
	public final CacheItem.CacheState getStatus(final String item)
	{
		if (cache != null) {
			return cache.getStatus(item);
		}
		return CacheItem.CacheState.NONE;
	}

	@Override
	public final void setStatus(final String item, final CacheItem.CacheState state)
	{
		if (cache != null) {
			cache.setStatus(item, state);
		}
	}

	@Override
	public final void setStatusAt(final String item, int progress, CacheItem.CacheState state)
	{
		if (cache != null) {
			cache.setStatusAt(item, progress, state);
		}
	}

	@Override
	public final void setPath(final String item, final String path)
	{
		if (cache != null) {
			cache.setPath(item, path);
		}
	}

	@Override
	public final String getPath(final String item)
	{
		if (cache != null) {
			return cache.getPath(item);
		}
		return "";
	}

	@Override
	public final String getFileName(final String item)
	{
		if (cache != null) {
			return cache.getFileName(item);
		}
		return "";
	}

	@Override
	public final String generatePath(final String item)
	{
		if (cache != null) {
			return cache.generatePath(item);
		}
		return "";
	}

	/**
	 * Stores the client listener here rather than on the map, because the map's own listener slot
	 * holds the forwarding listener that also broadcasts.
	 */
	@Override
	public final void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so the result of the final save started below is never
		// handled by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// Automatically save
		saveCache(loadedFileName);

		if (cache != null) {
			// Detaches the forwarding listener so the map no longer calls back into this service.
			cache.setListener((MetadataTask.Listener) null);
		}
		cache = null;
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Bound clients receive this service through ServiceBinder and call the MetadataTask
		// methods on it directly.
		return new ServiceBinder<MetadataTask>(this);
	}

	/**
	 * Functions to perform specific action broadcast
	 */
	final void broadcastAlreadyInCache(final String fromUri, final String toPath, final boolean autoplay)
	{
		// Each broadcast helper sends an AudioCache.broadcast.* action with CATEGORY_DEFAULT and
		// only the extras a listener for that action reads.
		Intent intent = new Intent();
		intent.setAction("com.pelriren.laguhitspalingsedih.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TO_PATH", toPath);
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", autoplay);

		sendBroadcast(intent);
	}

	final void broadcastDownloading(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.pelriren.laguhitspalingsedih.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TO_PATH", toPath);

		sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.pelriren.laguhitspalingsedih.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TO_PATH", toPath);
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", autoplay);

		sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.pelriren.laguhitspalingsedih.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TO_PATH", path);

		sendBroadcast(intent);
	}

	final void broadcastStatus(final String filename, final CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.pelriren.laguhitspalingsedih.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is sent as the enum constant's name, so receivers must convert it back with
		// CacheItem.CacheState.valueOf.
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.STATUS", status.name());
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FILE", filename);

		sendBroadcast(intent);
	}

	final void broadcastSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.pelriren.laguhitspalingsedih.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME", filename);

		sendBroadcast(intent);
	}

	final void broadcastLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.pelriren.laguhitspalingsedih.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME", filename);

		sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.pelriren.laguhitspalingsedih.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FILENAME", filename);

		sendBroadcast(intent);
	}

	final void broadcastError(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.pelriren.laguhitspalingsedih.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FILE", filename);

		sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.pelriren.laguhitspalingsedih.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The FILE extra is empty so receivers can read it without a null check.
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FILE", "");

		sendBroadcast(intent);
	}
}
