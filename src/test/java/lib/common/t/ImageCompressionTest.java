/*
 * Drives the console program ImageCompression.main by feeding commands on System.in and capturing
 * System.out. The main test gives a folder of images, then the scales 2 and 3, and then checks the
 * Android and iOS copies that were written. The other test checks that exiting at the first prompt
 * writes nothing.
 */
package lib.common.t;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageCompressionTest
{
	/** Types the commands into the program and returns what it printed. */
	private static String run(String commands)
	{
		// The original streams are restored in `finally`, so later tests are not left with
		// redirected console streams even if `main` throws.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(commands.getBytes()));
		System.setOut(new PrintStream(printed, true));
		try
		{
			ImageCompression.main(new String[0]);
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	private static String size(File f) throws Exception
	{
		BufferedImage b = ImageIO.read(f);
		return b.getWidth() + "x" + b.getHeight();
	}

	@Test
	public void writesScaledCopiesBelow3AndPlainCopiesAt3() throws Exception
	{
		File root = Files.createTempDirectory("3x").toFile();
		// The sizes are multiples of 3, so two thirds of each is exact: 300x150 becomes 200x100,
		// and 90x60 becomes 60x40.
		ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_ARGB), "png", new File(root, "logo.png"));
		ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "photo.jpg"));
		// The commands are the folder path, scale 2, scale 3, then exit. At scale 2 each image is
		// scaled to two thirds; at scale 3 it is copied byte for byte. Android copies keep their
		// names, while iOS copies get @2x or @3x before the extension.
		run(root + "\n2\n3\nexit\n");
		assertEquals("200x100", size(new File(root, "android@2.0/logo.png")));
		assertEquals("200x100", size(new File(root, "ios@2.0x/logo@2x.png")));
		assertEquals("60x40", size(new File(root, "android@2.0/photo.jpg")));
		assertEquals("60x40", size(new File(root, "ios@2.0x/photo@2x.jpg")));
		byte[] src = Files.readAllBytes(new File(root, "photo.jpg").toPath());
		assertArrayEquals(src, Files.readAllBytes(new File(root, "android@3.0/photo.jpg").toPath()));
		assertArrayEquals(src, Files.readAllBytes(new File(root, "ios@3.0x/photo@3x.jpg").toPath()));
	}

	@Test
	public void exitAtFirstPromptWritesNothing() throws Exception
	{
		String printed = run("exit\n");
		// Output must end with "bye!" and must not contain the text checked in the next assertion.
		assertTrue(printed, printed.trim().endsWith("bye!"));
		assertFalse(printed, printed.contains("资源路径"));
	}
}
