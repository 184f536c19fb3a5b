/*
 * Reports true only when external storage is MEDIA_MOUNTED, so read-only mounts count as
 * unavailable.
 */
package com.zenvitia.newoff;

import android.os.Environment;

/** Tells whether the downloads can be stored. */
final class StorageUtils
{
	static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
