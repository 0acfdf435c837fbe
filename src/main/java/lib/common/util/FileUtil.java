/*
 * Renames a file or folder inside its own parent folder, refusing and reporting on the console
 * when the name is unchanged, the source is missing or the target already exists.
 */
package lib.common.util;

import java.io.File;

public class FileUtil {
	/**
	 * 重命名文件
	 *
	 * @param file       	要重命名的文件或者文件夹
	 * @param newName	要重命名成什么名称
	 * @return 	重命名是否成功
	 */
	public static boolean rename(File file, String newName) {
		boolean bSucceed = false;
		if (!file.getName().equals(newName)) {
			if (!file.exists()) {
				ConsoleUtil.error(FileUtil.class, "文件不存在！");
			} else {
				// newName is resolved against the parent, so it must be a bare name.
				File renameFile = new File(file.getParentFile(), newName);
				if (renameFile.exists()) {
					System.out.println(renameFile.getAbsolutePath() + "已经存在！");
				} else {
					bSucceed = file.renameTo(renameFile);
				}
			}
		} else {
			ConsoleUtil.error(FileUtil.class, "新文件名和旧文件名相同...");
		}
		return bSucceed;
	}
}
