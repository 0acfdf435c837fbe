/*
 * Checks that `FileUtil.rename` fails when the new name is the same name, is already taken, or the
 * source is missing, and otherwise moves the file.
 */
package lib.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileUtilTest
{
	@Test
	public void renamesOnlyToAFreeNewName() throws Exception
	{
		File dir = Files.createTempDirectory("rename").toFile();
		File a = new File(dir, "a.txt"), b = new File(dir, "b.txt");
		a.createNewFile();
		b.createNewFile();
		// All three cases fail: the same name, a taken name and a missing source. Only the free
		// name "c.txt" succeeds, after which "a" is gone and "b" is untouched.
		assertFalse(FileUtil.rename(a, "a.txt"));
		assertFalse(FileUtil.rename(a, "b.txt"));
		assertFalse(FileUtil.rename(new File(dir, "none.txt"), "c.txt"));
		assertTrue(FileUtil.rename(a, "c.txt"));
		assertTrue(new File(dir, "c.txt").exists() && !a.exists() && b.exists());
	}
}
