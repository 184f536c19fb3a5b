/*
 * Downloads one URL per request into a target file on the worker thread and reports through local
 * broadcasts that carry the request's extras: DOWNLOADING, throttled PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. An existing target is refused unless OVERWRITE is set. A CANCEL start sets a
 * flag that stops the copy loop, after which the partial file is deleted.
 */
package com.zenvitia.newoff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** Downloads a URL to a file, reporting its progress and result. */
public class FileDownloader extends IntentService
{
	/**
	 * Once set it is never cleared, so every later request in this instance still connects but
	 * stops before copying and ends as CANCELLED.
	 */
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && "com.zenvitia.newoff.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}

	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || "com.zenvitia.newoff.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;

		File file = new File(intent.getStringExtra("com.zenvitia.newoff.extra.TO_PATH"));
		// An existing file without OVERWRITE ends the request at once with an ERROR naming the
		// path; nothing is connected or written.
		if(file.exists() && !intent.getBooleanExtra("com.zenvitia.newoff.extra.OVERWRITE",false))
		{
			broadcast(new Intent("com.zenvitia.newoff.FileDownloader.broadcast.ERROR")
				.putExtra("com.zenvitia.newoff.extra.ERROR_MESSAGE",file.getPath()+" already exists"),intent);
			return;
		}

		broadcast(new Intent("com.zenvitia.newoff.FileDownloader.broadcast.DOWNLOADING"),intent);
		boolean writing = false;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(intent.getStringExtra("com.zenvitia.newoff.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.zenvitia.newoff.extra.ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept",accept);
			int code = connection.getResponseCode();
			// A status of 400 or above becomes an IOException, reported as ERROR with "HTTP" plus
			// the code and message.
			if(code >= 400)
				throw new IOException("HTTP "+code+" "+connection.getResponseMessage());
			// Drops parameters, so "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing type
			// becomes the string "null".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> unacceptable
				= intent.getStringArrayListExtra("com.zenvitia.newoff.extra.UNACCEPTABLE_MIME_TYPES");
			if(unacceptable != null && unacceptable.contains(type))
				throw new IOException("Unacceptable content type "+type);

			// An unknown length (-1) is reported as a total of 0.
			long total = Math.max(connection.getContentLengthLong(),0);
			long done = 0;
			// Starting at 0 makes the first chunk always report; after that there is at most one
			// PROGRESS every 500 ms.
			long reported = 0;
			// From here on the target may already be overwritten, so a failure deletes it;
			// failures before this point leave an existing file untouched.
			writing = true;
			try(InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked between reads, so a blocked read delays it until data or
				// the end of the stream arrives.
				while(!cancelled && (count = in.read(buffer)) >= 0)
				{
					out.write(buffer,0,count);
					done += count;
					if(System.currentTimeMillis()-reported >= 500)
					{
						reported = System.currentTimeMillis();
						broadcast(new Intent("com.zenvitia.newoff.FileDownloader.broadcast.PROGRESS")
							.putExtra("com.zenvitia.newoff.extra.PROGRESS_BYTES",done)
							.putExtra("com.zenvitia.newoff.extra.TOTAL_BYTES",total),intent);
					}
				}
			}
			if(cancelled)
			{
				file.delete();
				broadcast(new Intent("com.zenvitia.newoff.FileDownloader.broadcast.CANCELLED"),intent);
			}
			else
				broadcast(new Intent("com.zenvitia.newoff.FileDownloader.broadcast.DOWNLOADED"),intent);
		}
		catch(IOException ex)
		{
			if(writing)
				file.delete();
			broadcast(new Intent("com.zenvitia.newoff.FileDownloader.broadcast.ERROR")
				.putExtra("com.zenvitia.newoff.extra.ERROR_MESSAGE",ex.getMessage()),intent);
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}

	private void broadcast(Intent broadcast, Intent intent)
	{
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies the request's extras so receivers can match results to requests.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
