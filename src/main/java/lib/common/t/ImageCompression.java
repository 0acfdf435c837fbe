/*
 * Interactive console tool that reads a folder of 3x images, then keeps asking for a ratio and
 * writes a resized copy of every .png and .jpg in that folder into an Android output folder and an
 * iOS output folder beneath it. Each Android file is written first and then byte-copied under the
 * iOS naming pattern, so both outputs hold the same image data. Typing exit at either prompt
 * closes the scanner and ends the program.
 */
package lib.common.t;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Scanner;

import net.coobird.thumbnailator.Thumbnails;

/**
 * 图片压缩成android和ios不同倍数相关文件夹。
 */
public class ImageCompression {
	public static void main(String[] args) {
		System.out.println("输入exit退出程序。");
		System.out.println();
		System.out.println("请输入3x图片目录（当前路径直接按回车）：");
		final Scanner scanner = new Scanner(System.in);
		String input;
		if (!(input = scanner.nextLine()).equals("exit")) {
			// An empty line resolves to the working directory once made absolute.
			File root = new File(input).getAbsoluteFile();
			System.out.println("资源路径：" + root.getAbsolutePath());
			while (true) {
				System.out.println();
				System.out.println("请输入生成倍数：");
				if ((input = scanner.nextLine()).equals("exit")) {
					System.out.println("bye!");
					scanner.close();
					break;
				}
				float ratio = Float.parseFloat(input);
				File androidRoot = new File(root, "android@" + ratio);
				File iosRoot = new File(root, "ios@" + ratio + "x");
				androidRoot.mkdir();
				iosRoot.mkdir();
				for (File src : root.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".png") || name.endsWith(".jpg");
					}
				})) {
					try {
						System.out.println("compressing " + src.getName());
						File androidFile = new File(androidRoot, src.getName());
						// Opening with append false overwrites files left by an earlier run at the
						// same ratio.
						FileOutputStream androidFileOutputStream = new FileOutputStream(androidFile, false);
						// source images are 3x, so anything below 3x is scaled down
						if (ratio < 3) {
							// Ratio 2 scales by 2/3, so a 300-pixel-wide source becomes 200 wide;
							// ratios of 3 or more copy the source unscaled.
							Thumbnails.of(src).scale(ratio / 3.0).toOutputStream(androidFileOutputStream);
							androidFileOutputStream.close();
						} else {
							Files.copy(src.toPath(), androidFileOutputStream);
							androidFileOutputStream.close();
						}
						int lastIndexOfDot = src.getName().lastIndexOf(".");
						File iosFile = new File(iosRoot, String.format("%s@%sx%s", src.getName().substring(0, lastIndexOfDot), (int) ratio, src.getName().substring(lastIndexOfDot, src.getName().length())));
						FileOutputStream iosFileOutputStream = new FileOutputStream(iosFile, false);
						// Copying the Android output avoids scaling a second time.
						Files.copy(androidFile.toPath(), iosFileOutputStream);
						iosFileOutputStream.close();
					} catch (IOException e) {
						// A failed image is reported and the loop moves on to the next one.
						e.printStackTrace();
					}
				}
			}
		} else {
			System.out.println("bye!");
			scanner.close();
		}
	}
}
