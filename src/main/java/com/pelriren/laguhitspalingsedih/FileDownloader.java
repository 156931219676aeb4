/*
 * Runs downloads requested by start intents on one background thread, so they happen one after
 * another in arrival order. A plain request (no action) fetches FROM_URI over HTTP into TO_PATH
 * through a ".part" file and broadcasts its progress. A CANCEL request marks the URI in a shared
 * set that the copy loop checks between chunks. Each queued task calls stopSelf with its own start
 * id, so the service ends only after the last request is handled.
 */
package com.pelriren.laguhitspalingsedih;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one at a time, in order, and broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or
 * ERROR. The CANCEL action stops the download of its URI.
 */
public class FileDownloader extends Service
{
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Holds the URIs to cancel; the main thread adds them and the worker removes them.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String fromUri = intent.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI");

		if ("com.pelriren.laguhitspalingsedih.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.add(fromUri);
		} else {
			// A new request clears any old cancel mark for the same URI, so it is not cancelled at
			// once.
			cancelled.remove(fromUri);
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Cancel requests also pass through the queue, only to call stopSelf in order.
				if (intent.getAction() == null) {
					download(intent);
				}
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	private void download(final Intent request)
	{
		final String fromUri = request.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI");
		final String toPath = request.getStringExtra("com.pelriren.laguhitspalingsedih.extra.TO_PATH");
		final File file = new File(toPath);
		final File part = new File(toPath + ".part");

		// An existing file counts as done, with no network use, unless OVERWRITE is set.
		if (file.exists() && !request.getBooleanExtra("com.pelriren.laguhitspalingsedih.extra.OVERWRITE", false)) {
			broadcast("DOWNLOADED", request, null);
			return;
		}

		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			try {
				connection.setRequestProperty("Accept", request.getStringExtra("com.pelriren.laguhitspalingsedih.extra.ACCEPT_HEADER"));
				// Any final status of 300 or more is an error; for example, 404 gives "HTTP 404".
				if (connection.getResponseCode() >= 300) {
					broadcast("ERROR", request, "HTTP " + connection.getResponseCode());
					return;
				}

				final String type = connection.getContentType();
				final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.pelriren.laguhitspalingsedih.extra.UNACCEPTABLE_MIME_TYPES");
				if (type != null && unacceptable != null) {
					for (String mime : unacceptable) {
						// This is a prefix match, so "text/html" also rejects "text/html;
						// charset=utf-8".
						if (type.startsWith(mime)) {
							broadcast("ERROR", request, "Unacceptable MIME type " + type);
							return;
						}
					}
				}

				broadcast("DOWNLOADING", request, null);

				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(part);
				try {
					final byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						// The mark is checked once per chunk of up to 8192 bytes, and remove()
						// also clears it.
						if (cancelled.remove(fromUri)) {
							out.close();
							part.delete();
							broadcast("CANCELLED", request, null);
							return;
						}
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}

			// Data goes into the ".part" file first, so TO_PATH only ever gets a completed
			// download.
			if (!part.renameTo(file)) {
				throw new IOException("Cannot rename " + part + " to " + file);
			}
			broadcast("DOWNLOADED", request, null);
		} catch (Exception e) {
			// Any failure, including the rename, deletes the partial file.
			part.delete();
			broadcast("ERROR", request, e.toString());
		}
	}

	private void broadcast(final String name, final Intent request, final String error)
	{
		final Intent intent = new Intent("com.pelriren.laguhitspalingsedih.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI", request.getStringExtra("com.pelriren.laguhitspalingsedih.extra.FROM_URI"));
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.TO_PATH", request.getStringExtra("com.pelriren.laguhitspalingsedih.extra.TO_PATH"));
		// FROM_URI, TO_PATH and AUTOPLAY are copied from the request so receivers can tell which
		// download this is; the error text is null except for ERROR.
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", request.getBooleanExtra("com.pelriren.laguhitspalingsedih.extra.AUTOPLAY", false));
		intent.putExtra("com.pelriren.laguhitspalingsedih.extra.ERROR_MESSAGE", error);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy()
	{
		executor.shutdown();
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return null;
	}
}
