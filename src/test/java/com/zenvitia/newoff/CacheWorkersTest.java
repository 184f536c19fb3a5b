/*
 * Drives the cache service's download, cancel, save, load and merge paths end to end against a
 * local HttpServer. Paths ending in .mp3 get 100000 bytes with a declared length, paused midstream
 * on gate; .html gets an empty text/html reply; anything else is 404. hits counts requests so
 * tests can show that cached or rejected files are not fetched again. tearDown opens the gate
 * before stopping the server so no handler stays blocked.
 */
package com.zenvitia.newoff;

import static com.zenvitia.newoff.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CacheWorkersTest
{
	static final String A = "com.zenvitia.newoff.AudioCache.", X = "com.zenvitia.newoff.extra.", F = "com.zenvitia.newoff.FileDownloader.";
	static final byte[] DATA = new byte[100000];
	Host host = new Host();
	Application app = host.app;
	AudioCacheService svc;
	HttpServer server;
	// the server sends 1000 bytes, then the rest once the gate opens
	CountDownLatch gate = new CountDownLatch(1);
	AtomicInteger hits = new AtomicInteger();

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		svc = host.service(AudioCacheService.class);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		// A thread pool lets other requests be served while one handler waits on the gate.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/",x ->
		{
			hits.incrementAndGet();
			String p = x.getRequestURI().getPath();
			boolean mp3 = p.endsWith(".mp3"), html = p.endsWith(".html");
			x.getResponseHeaders().add("Content-Type",html ? "text/html; charset=utf-8" : "audio/mpeg");
			// Only .mp3 declares a body length; -1 sends the .html and 404 replies with no body at
			// all.
			x.sendResponseHeaders(mp3 || html ? 200 : 404,mp3 ? DATA.length : -1);
			try(OutputStream o = x.getResponseBody())
			{
				if(mp3)
				{
					o.write(DATA,0,1000);
					o.flush();
					// The timed wait keeps a handler from hanging past ten seconds if a test never
					// opens the gate; an interrupt just ends the reply.
					gate.await(10,TimeUnit.SECONDS);
					o.write(DATA,1000,DATA.length-1000);
				}
			}
			catch(InterruptedException e)
			{
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		gate.countDown();
		server.stop(0);
	}

	String url(String path)
	{
		return "http://127.0.0.1:"+server.getAddress().getPort()+path;
	}

	/**
	 * Builds a service command from the action suffix and one string extra.
	 */
	Intent cmd(String action, String extra, String value)
	{
		return new Intent(app,AudioCacheService.class).setAction(A+"action."+action).putExtra(X+extra,value);
	}

	@Test
	public void download() throws Exception
	{
		String k = url("/s.mp3");
		PendingIntent play = PendingIntent.getBroadcast(app,0,new Intent("play"),PendingIntent.FLAG_IMMUTABLE);
		List<Intent> got = host.listen(A+"broadcast.DOWNLOADING",A+"broadcast.DOWNLOADED",A+"broadcast.ALREADY_IN_CACHE");
		// The play PendingIntent is expected to be sent once the download completes, as checked
		// further down.
		app.startService(cmd("DOWNLOAD","FROM_URI",k).putExtra(X+"AUTOPLAY",true).putExtra(X+"AUTOPLAY_INTENT",play));
		ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
		// With the gate shut the transfer stalls partway, so the notification already names the
		// file and shows nonzero progress against the full 100000 maximum.
		assertTrue(host.runUntil(() -> "s.mp3".equals(String.valueOf(
			nm.getNotification(R.id.audio_download_notification).extras.getCharSequence(Notification.EXTRA_TEXT)))));
		Bundle n = nm.getNotification(R.id.audio_download_notification).extras;
		assertEquals(DATA.length,n.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(n.getInt(Notification.EXTRA_PROGRESS) > 0);
		gate.countDown();
		// Opening the gate lets the transfer finish; the second of the two broadcasts is
		// DOWNLOADED.
		assertTrue(host.runUntil(() -> got.size() == 2));
		File f = new File(svc.getCacheDirectory(),"s.mp3");
		assertEquals(A+"broadcast.DOWNLOADED",got.get(1).getAction());
		assertEquals(f.getPath(),got.get(1).getStringExtra(X+"TO_PATH"));
		assertEquals(DATA.length,f.length());
		assertTrue(svc.isCached(k));
		assertEquals("play",shadowOf(app).getBroadcastIntents().get(0).getAction());
		// Asking again for a cached URI yields ALREADY_IN_CACHE, foreground is stopped, and hits
		// stays 1, so the server is not contacted again.
		app.startService(cmd("DOWNLOAD","FROM_URI",k));
		assertTrue(host.runUntil(() -> got.size() == 3));
		assertEquals(A+"broadcast.ALREADY_IN_CACHE",got.get(2).getAction());
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertEquals(1,hits.get());
	}

	@Test
	public void cancelDownload() throws Exception
	{
		String k = url("/c.mp3");
		List<Intent> progress = host.listen(F+"broadcast.PROGRESS");
		app.startService(cmd("DOWNLOAD","FROM_URI",k));
		assertTrue(host.runUntil(() -> !progress.isEmpty()));
		// Cancel goes to FileDownloader after the first PROGRESS broadcast; the gate opens
		// afterwards so the server handler can end, and the item ends CANCELLED with no file.
		app.startService(new Intent(app,FileDownloader.class).setAction(F+"action.CANCEL"));
		host.deliver();
		gate.countDown();
		assertTrue(host.runUntil(() -> svc.getItem(k).status == CANCELLED));
		assertFalse(new File(svc.getItemPath(k)).exists());
	}

	@Test
	public void saveAndLoad() throws Exception
	{
		svc.setItemPinned("k",true);
		svc.setItemProgressAndStatus("k",7,DOWNLOADED);
		svc.cache.setFileName("k","k.mp3");
		List<Intent> got = host.listen(A+"broadcast.SAVED",A+"broadcast.ERROR",A+"broadcast.LOADED");
		app.startService(cmd("SAVE_CACHE","FILENAME","sl"));
		assertTrue(host.runUntil(() -> got.size() == 1));
		// A repeat save with ONLY_IF_CHANGED and nothing changed is called directly and must start
		// no service.
		svc.onStartCommand(cmd("SAVE_CACHE","FILENAME","sl").putExtra(X+"ONLY_IF_CHANGED",true),0,0);
		assertNull(shadowOf(app).peekNextStartedService());
		// A second, freshly created service first fails on a missing file with ERROR, then loads
		// sl and matches the original item's path, progress and status.
		AudioCacheService s = Robolectric.buildService(AudioCacheService.class).create().get();
		s.onStartCommand(cmd("LOAD_CACHE","FILENAME","none"),0,0);
		assertTrue(host.runUntil(() -> got.size() == 2));
		s.onStartCommand(cmd("LOAD_CACHE","FILENAME","sl"),0,0);
		assertTrue(host.runUntil(() -> got.size() == 3));
		assertEquals(A+"broadcast.ERROR",got.get(1).getAction());
		assertEquals(A+"broadcast.LOADED",got.get(2).getAction());
		assertTrue(s.isCached("k"));
		assertEquals(svc.getItemPath("k"),s.getItemPath("k"));
		assertEquals(7,s.getItem("k").progress);
		assertEquals(DOWNLOADED,s.getItem("k").status);
	}

	@Test
	public void mergeSegment() throws Exception
	{
		AudioCacheMap seg = new AudioCacheMap(9,null);
		seg.setCached("m",true);
		seg.write(app,"seg");
		List<Intent> got = host.listen(A+"broadcast.LOADED",A+"broadcast.ERROR");
		// AudioCacheLoader with MERGE_AND_DELETE merges the segment into the running service's
		// cache and removes the file, after which wasNotFound reports it; a later LOAD_CACHE of a
		// rewritten seg is expected to give ERROR.
		app.startService(new Intent(app,AudioCacheLoader.class).putExtra(X+"FILENAME","seg").putExtra(X+"MERGE_AND_DELETE",true));
		assertTrue(host.runUntil(() -> !got.isEmpty() && !app.getFileStreamPath("seg").exists()));
		assertTrue(svc.isCached("m") && AudioCacheService.wasNotFound(app,"seg"));
		seg.write(app,"seg");
		app.startService(cmd("LOAD_CACHE","FILENAME","seg"));
		assertTrue(host.runUntil(() -> got.size() == 2));
		assertEquals(A+"broadcast.ERROR",got.get(1).getAction());
	}

	@Test
	public void downloadForOtherCacheFile() throws Exception
	{
		// Opened up front so the transfer never pauses.
		gate.countDown();
		String k = url("/u.mp3"), to = svc.getCacheDirectory()+"/u.mp3";
		new File(svc.getCacheDirectory()).mkdirs();
		new AudioCacheMap(9,null).write(app,"other");
		List<Intent> got = host.listen(A+"broadcast.DOWNLOADED");
		app.startService(new Intent(app,FileDownloader.class).putExtra(X+"FROM_URI",k).putExtra(X+"TO_PATH",to)
			.putExtra(X+"AUDIO_CACHE_FILENAME","other"));
		assertTrue(host.runUntil(() -> !got.isEmpty()));
		AudioCacheMap m = AudioCacheMap.read(app,"other");
		assertTrue(m.isCached(k));
		assertEquals(to,m.getPath(k));
		assertEquals(DOWNLOADED,m.getItem(k).status);
	}

	@Test
	public void downloaderRules() throws Exception
	{
		gate.countDown();
		// an unacceptable type, then an HTTP error:
		for(String k : new String[]{url("/p.html"),url("/gone")})
		{
			app.startService(cmd("DOWNLOAD","FROM_URI",k));
			// Both the HTML type and the 404 leave the item in ERROR with no file.
			assertTrue(host.runUntil(() -> svc.getItem(k).status == ERROR));
			assertFalse(new File(svc.getItemPath(k)).exists());
		}
		File old = new File(svc.getCacheDirectory(),"o.mp3");
		old.createNewFile();
		List<Intent> got = host.listen(F+"broadcast.ERROR");
		app.startService(new Intent(app,FileDownloader.class).putExtra(X+"FROM_URI",url("/o.mp3")).putExtra(X+"TO_PATH",old.getPath()));
		assertTrue(host.runUntil(() -> !got.isEmpty()));
		assertTrue(old.exists());
		// The existing target file is left in place with an ERROR broadcast, and hits of 2 show
		// o.mp3 was never requested.
		assertEquals(2,hits.get());
	}
}
