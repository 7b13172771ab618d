/*
 * Checks two pieces of log housekeeping. First, the file logger writes each line with its tag in
 * front and appends to one file until a size limit forces it to start the file over. Second, the
 * log cleaner handles a folder of old logs. It removes a log once the upload callback returns true
 * and keeps the one whose upload failed.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileLoggerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void appendsThenStartsOverPast50K() throws Exception {
		File dir = new File(tmp.getRoot(), "logs");
		FileLogger.configure(dir.getPath(), "app.log", "tag");
		FileLogger.log("one");
		FileLogger.log("two");
		String file = new File(dir, "app.log").getPath();
		assertEquals("tag, one\ntag, two\n", FileUtil.read(file));

		char[] big = new char[30000];
		Arrays.fill(big, 'x');
		FileLogger.log(new String(big));
		// The first two lines are "tag, one\n" and "tag, two\n", 18 chars in all. The long line
		// adds "tag, " (5) plus 30000 x's plus "\n" (1), which is 30006, so the file holds 30024
		// chars.
		assertEquals(18 + 30006, FileUtil.read(file).length());
		FileLogger.log(new String(big));
		// One more 30006-char line would take the file past 50K chars, so the file restarts and
		// holds only that newest line.
		assertEquals("tag, " + new String(big) + "\n", FileUtil.read(file));
	}

	@Test
	public void cleanerKeepsOnlyTheLogItCouldNotUpload() throws Exception {
		File dir = tmp.newFolder("old");
		for (String name : new String[]{"b.log", "a.log", "c.log"}) {
			assertTrue(new File(dir, name).createNewFile());
		}
		final List<String> uploads = new ArrayList<>();
		// The callback records the JSON it is given and then reports failure, because the && with
		// false always yields false.
		new LogCleaner(dir.getPath(), json -> uploads.add(json) && false).cleanup();
		assertTrue(uploads.get(0).contains("c.log"));
		// The files were created in the order b, a, c. The first upload names c.log, and after the
		// failed upload only c.log is left, so a.log and b.log are gone.
		assertArrayEquals(new String[]{"c.log"}, dir.list());

		// With every upload succeeding, the one kept log is removed as well.
		new LogCleaner(dir.getPath(), json -> true).cleanup();
		assertEquals(0, dir.list().length);
	}
}
