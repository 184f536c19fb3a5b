/*
 * Exercises AudioCacheService and AudioCacheMap directly with external storage mounted: item state
 * set through the binder, the DELETE action, least-recently-used eviction, merging, clash-free
 * naming and rejecting a foreign file. Broadcasts are captured with host.listen and checked by
 * action and by extras named with the B and X prefixes.
 */
package com.zenvitia.newoff;

import static com.zenvitia.newoff.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	static final String B = "com.zenvitia.newoff.AudioCache.broadcast.", X = "com.zenvitia.newoff.extra.", K = "http://h/a.mp3";
	Host host = new Host();
	AudioCacheService svc;

	@Before
	public void setUp()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		svc = host.service(AudioCacheService.class);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void itemCallsThroughBinder() throws Exception
	{
		AudioCacheService s = ((ServiceBinder<AudioCacheService>)svc.onBind(new Intent())).getService();
		List<Intent> got = host.listen(B+"STATUS_CHANGE");
		s.setItemPinned(K,true);
		s.setItemStatus(K,QUEUED);
		s.setItemProgress(K,5);
		assertEquals(5,s.getItem(K).progress);
		s.setItemProgressAndStatus(K,9,DOWNLOADING);
		s.setItemStatus(K,DOWNLOADING);
		s.cache.setFileName(K,"a.mp3");
		host.deliver();
		assertTrue(s.isCached(K) && s.hasItem(K) && !s.hasItem("b"));
		assertEquals(9,s.getItem(K).progress);
		assertEquals(DOWNLOADING,s.getItem(K).status);
		assertEquals("a.mp3",s.getItemName(K));
		// Item paths are the public Downloads directory joined with the stored name.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),s.getCacheDirectory());
		assertEquals(s.getCacheDirectory()+"/a.mp3",s.getItemPath(K));
		// Three status sets were made but only two STATUS_CHANGE broadcasts are expected, the
		// later one naming DOWNLOADING and the item URL.
		assertEquals(2,got.size());
		assertEquals("DOWNLOADING",got.get(1).getStringExtra(X+"STATUS"));
		assertEquals(K,got.get(1).getStringExtra(X+"FILE"));
	}

	@Test
	public void deleteAction() throws Exception
	{
		File f = new File(svc.getCacheDirectory(),"a.mp3");
		f.getParentFile().mkdirs();
		f.createNewFile();
		svc.setItemPinned(K,true);
		svc.setItemStatus(K,DOWNLOADED);
		svc.cache.setFileName(K,"a.mp3");
		List<Intent> got = host.listen(B+"DELETED");
		host.app.startService(new Intent(host.app,AudioCacheService.class)
			.setAction("com.zenvitia.newoff.AudioCache.action.DELETE").putExtra(X+"FROM_URI",K));
		assertTrue(host.runUntil(() -> !got.isEmpty()));
		assertEquals(f.getPath(),got.get(0).getStringExtra(X+"TO_PATH"));
		assertFalse(f.exists() || svc.isCached(K));
		assertEquals(READY,svc.getItem(K).status);
		// Once deleted and back to READY, a second deleteItem returns false because the item is no
		// longer cached.
		assertFalse(svc.deleteItem(K));
		f.createNewFile();
		AudioCacheMap m = svc.cache;
		m.setCached(K,true);
		assertTrue(svc.deleteItem(K));
		// Marking it cached again lets deleteItem succeed; its DELETED broadcast is still expected
		// after onDestroy, with the file removed.
		svc.onDestroy();
		assertTrue(host.runUntil(() -> got.size() == 2));
		assertFalse(f.exists() || m.isCached(K));
	}

	@Test
	public void evictionDeletesLeastRecentlyUsed() throws Exception
	{
		AudioCacheMap m = new AudioCacheMap(2,svc.cache.deleteListener);
		File a = new File(m.getDirectory(),"a"), b = new File(m.getDirectory(),"b");
		// a directory with a file in it cannot be deleted:
		new File(b,"x").mkdirs();
		a.createNewFile();
		for(String k : new String[]{"a","b"})
		{
			m.setCached(k,true);
			m.setFileName(k,k);
		}
		m.getItem("a");
		List<Intent> got = host.listen(B+"DELETED",B+"ERROR");
		// getItem touched a, so b is least recently used: adding c evicts b, whose non-empty
		// directory cannot be deleted, giving ERROR first; adding d then evicts a, giving DELETED
		// with a's path.
		m.setProgress("c",0);
		m.setProgress("d",0);
		host.deliver();
		assertEquals("Unable to delete "+b,got.get(0).getStringExtra(X+"ERROR_MESSAGE"));
		assertEquals(a.getPath(),got.get(1).getStringExtra(X+"TO_PATH"));
		// Both keys leave the map even though b's directory remained.
		assertFalse(a.exists() || m.contains("a") || m.contains("b"));
		assertTrue(m.contains("c"));
	}

	@Test
	public void mergeAddsMissingAndCachedWins()
	{
		AudioCacheMap m = new AudioCacheMap(9,null), o = new AudioCacheMap(9,null);
		m.setFileName("x","m");
		m.setCached("z",true);
		o.setCached("x",true);
		o.setFileName("x","o");
		o.setFileName("y","y");
		o.setFileName("z","o");
		// x is cached in o, so o's name wins; y exists only in o and is added; z is cached in m,
		// so m keeps its entry and empty name.
		m.merge(o);
		assertTrue(m.isCached("x"));
		assertEquals("o",m.getName("x"));
		assertEquals("y",m.getName("y"));
		assertEquals("",m.getName("z"));
	}

	@Test
	public void fileNamesDoNotClash() throws IOException
	{
		AudioCacheMap m = new AudioCacheMap(9,null);
		new File(m.getDirectory()).mkdirs();
		new File(m.getDirectory(),"t.mp3").createNewFile();
		new File(m.getDirectory(),"t-1.mp3").createNewFile();
		// The name comes from the last path segment with the query ignored, even one holding a
		// slash; t and t-1 already exist, so -2 is appended.
		assertEquals("t-2.mp3",m.createFileName("http://h/p/t.mp3?q=a/b"));
	}

	@Test(expected = IOException.class)
	public void otherFileIsNoCacheFile() throws IOException
	{
		try(FileOutputStream out = host.app.openFileOutput("junk",0))
		{
			out.write("junk\n".getBytes());
		}
		// A file not written by AudioCacheMap makes read throw IOException.
		AudioCacheMap.read(host.app,"junk");
	}
}
