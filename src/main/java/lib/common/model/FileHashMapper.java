/*
 * Maps a key to a file under root, in a numbered subfolder picked from the key's hash and named by
 * StringUtil.encrypt of the key's text.
 */
package lib.common.model;

import java.io.File;

import lib.common.util.StringUtil;

public class FileHashMapper {
	
	private File root;
	private int folderLimit;
	
	public FileHashMapper(File root, int folderLimit){
		this.root = root;
		this.folderLimit = folderLimit;
	}

	public File getFile(Object key, String subfix) {

		File file;
		
		// Remainder of hashCode: with folderLimit 10, hash 23 gives folder 3 and hash -23 gives
		// folder -3; a folderLimit of 0 throws ArithmeticException.
		int folderNum = key.hashCode() % folderLimit;
		File folder = new File(root, folderNum + "");
		folder.mkdirs();


		try {
			String fileName = StringUtil.encrypt(key.toString(), "UTF-8", "MD5");
			if (subfix != null && subfix.length() > 0) {
				fileName += "." + subfix;
			}
			file = new File(folder, fileName);
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		}

		return file;
	}
}
