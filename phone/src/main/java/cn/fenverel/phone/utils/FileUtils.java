package cn.fenverel.phone.utils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * File helpers shared by the project storage and the reactor entry.
 */
public class FileUtils {
	/** the temporary folder, ending with a separator */
	public static final String TMP_DIR = StringUtils.appendIfMissing(System.getProperty("java.io.tmpdir"), File.separator);

	private FileUtils() {
	}

	public static boolean isDirectory(String path) {
		return StringUtils.isNotBlank(path) && new File(path).isDirectory();
	}
}
