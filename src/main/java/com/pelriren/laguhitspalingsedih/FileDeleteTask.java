package com.pelriren.laguhitspalingsedih;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback whether all of them were deleted
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(final Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		boolean ok = true;
		for (String path : paths) {
			ok &= new File(path).delete();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(final Boolean ok)
	{
		callback.onResult(ok);
	}
}
