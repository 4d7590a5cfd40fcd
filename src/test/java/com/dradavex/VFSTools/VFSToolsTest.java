/*
 * Checks that VFSTools reports the sizes of the data partition and, when passed true, external
 * storage, from StatFs in whole megabytes. It also checks that VFSTools returns the app's files
 * directory and the public documents directory.
 */
package com.dradavex.VFSTools;

import android.os.Environment;

import com.dradavex.host.StartApp;
import com.dradavex.unitygame.MasterPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VFSToolsTest {

	@Test
	public void diskSpaceIsInWholeMegabytesForEachStorageAndDirsAreTheApps() {
		MasterPlayerActivity activity = StartApp.launch().get();
		// the device's two partitions, in 4096-byte blocks
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 600000, 500000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000000, 3000000, 2000000);

		// 1,000,000 blocks of 4096 bytes are 4,096,000,000 bytes, or 3906.25 MiB, truncated to
		// 3906. Free space uses the 500,000 available blocks, not the 600,000 free ones, giving
		// 1953.
		assertEquals(3906, VFSTools.totalDiskSpace(false));
		assertEquals(1953, VFSTools.freeDiskSpace(false));
		assertEquals(15625, VFSTools.totalDiskSpace(true));
		assertEquals(7812, VFSTools.freeDiskSpace(true));
		assertEquals(activity.getFilesDir().toString(), VFSTools.getSaveDir(activity, true));
		assertTrue(VFSTools.getPublicDir().endsWith("/" + Environment.DIRECTORY_DOCUMENTS));
	}
}
