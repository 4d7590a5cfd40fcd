package com.dradavex.VFSTools;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class VFSTools
{
	// Get total disk space in megabytes.  External or not.
	public static long totalDiskSpace( boolean isExternal )
	{
		// Bytes are block count times block size, and dividing by 1048576 truncates to whole
		// megabytes. For example, 1,000,000 blocks of 4096 bytes give 3906.
		StatFs stats = getStats( isExternal );
		long blockCount = stats.getBlockCount();
		long blockSize = stats.getBlockSize();

		// Trying to prevent wrap.
		return (blockCount * blockSize) / 1048576;
	}
	
	// Get free disk space in megabytes.  External or not.
	public static long freeDiskSpace( boolean isExternal )
	{
		StatFs stats = getStats( isExternal );
		// Counts only the blocks available to apps, so this can be lower than the raw free space.
		long avail_blocks = stats.getAvailableBlocks();
		long blockSize = stats.getBlockSize();
		
		// Trying to prevent wrap.
		return (avail_blocks * blockSize) / 1048576;
	}
	
	// Get the File Stats associated with the given location.
	private static StatFs getStats( boolean isExternal )
	{
		File path;
		
		// True selects shared external storage, false the internal data partition.
		if ( isExternal )
		{
			path = Environment.getExternalStorageDirectory();
		}
		else
		{
			path = Environment.getDataDirectory();
		}
		
		return new StatFs( path.getPath() );
	}


	// Always the app's files directory; the flag is not used.
	public static String getSaveDir(Activity activity, boolean isPermanent)
	{
		return activity.getApplicationContext().getFilesDir().toString();
	}

	public static String getPublicDir()
	{
		return Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS ).getAbsolutePath();
	}
}
