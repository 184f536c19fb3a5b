/*
 * Deletes the file at the first path on a background thread and hands File.delete's result to the
 * callback on the main thread; any further paths are ignored.
 */
package com.zenvitia.newoff;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports back on it. */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	protected void onPostExecute(Boolean success)
	{
		callback.onComplete(success);
	}
}
