/*
 * Checks that UdidManager's id is 15 characters long and stays the same across calls and across
 * new managers once it is stored under the SDK's main directory. It also checks that a value
 * written into the stored .udid file is not taken as the id, and that a new 15-character id
 * replaces it.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UdidManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsOneIdAcrossCallsAndReplacesABadOne() throws Exception {
		OperateSdk.init(new OperateSdk.SdkOptions(RuntimeEnvironment.getApplication()).setIgnoreSslError(true));
		// The main directory is the JUnit temporary folder, so the .udid file starts absent and is
		// deleted after the test.
		OperateSdk.getOptions().setMainDir(tmp.getRoot().getPath());

		UdidManager manager = new UdidManager();
		String udid = manager.getUdid();
		assertEquals(15, udid.length());
		assertEquals(udid, manager.getUdid());
		assertEquals(udid, new UdidManager().getUdid());

		FileUtil.write(new File(tmp.getRoot(), ".udid").getPath(), "123456789012345");
		String fresh = new UdidManager().getUdid();
		assertNotEquals("123456789012345", fresh);
		assertEquals(15, fresh.length());
	}
}
