/*
 * Stores a project as a tree of files under the root directory projLoc. Each accessor builds its
 * path by appending a fixed segment from pathParts to projLoc, and reads or creates that location
 * on demand. Byte readers turn an IOException into null, and directory creation ignores failures.
 * Writes go straight to disk, so persist has nothing to do. pathParts is filled once, when the
 * class loads, by passing each entry through decode.
 */
package cn.fenverel.phone.project.impl.storage;

import cn.fenverel.phone.api.ApiPersistentMgr;
import cn.fenverel.phone.project.PersistentType;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.DirectoryScanner;

class DirectoryPersistent extends ProjectPersistent {
	/**
	 * Path segments indexed by position and filled by the static block; reordering the array
	 * changes which location each method uses.
	 */
	private static final String[] pathParts;

	/**
	 * 
	 * @param rootLoc
	 *            project root path
	 */
	DirectoryPersistent(final String rootLoc) {
		super(rootLoc);
		File fl = new File(rootLoc);
		// Runs only when the root already exists as a directory; a missing root is left alone
		// here.
		if ((fl.exists()) && (fl.isDirectory())) {
			createDirectory(this.projLoc + pathParts[5]);
		}
	}

	@Override
	public ApiPersistentMgr getApiPersistentMgr(String apiId) {
		// Each API gets its own manager rooted at projLoc + segment + apiId; nothing is created on
		// disk by this call.
		return new DirApiPersistentMgr(this.projLoc + pathParts[13] + apiId);
	}

	@Override
	public byte[] getApixDesriptionData() {
		try {
			return FileUtils.readFileToByteArray(new File(this.projLoc
					+ pathParts[4]));
		} catch (IOException e) {
			// A missing or unreadable file yields null instead of an exception, so callers must
			// handle null.
			return null;
		}
	}

	@Override
	public byte[] getProjectEntityData() {
		try {
			return FileUtils.readFileToByteArray(new File(this.projLoc
					+ pathParts[15]));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public byte[] getResource(final String name) {
		try {
			createDirectory(this.projLoc + pathParts[10]);
			File resource = new File(this.projLoc + pathParts[11] + name);
			// isWithin compares canonical paths, so a name such as "../x" that resolves outside
			// the resource base returns null and nothing is read.
			if (!FilePersistent.isWithin(new File(this.projLoc + pathParts[11]), resource)) {
				return null;
			}
			return FileUtils.readFileToByteArray(resource);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public Map getJavaSources() {
		Map map = new ConcurrentHashMap();

		DirectoryScanner ds = new DirectoryScanner();
		// A single include pattern, matched case-insensitively because of the setCaseSensitive
		// call below.
		ds.setIncludes(new String[] { pathParts[3] });

		// Both the class output and source directories are created before scanning, so even a new
		// project scans an existing base.
		new File(getUserLogicClazzBinLoc()).mkdirs();
		File basedir = new File(getUserLogicJavaSrcLoc());
		basedir.mkdirs();
		ds.setBasedir(basedir);
		ds.setCaseSensitive(false);

		ds.scan();

		for (String path : ds.getIncludedFiles()) {
			try {
				File fl = new File(getUserLogicJavaSrcLoc(), path);
				// Keys are absolute paths; a file that fails to read is skipped, so the map can
				// hold fewer entries than the scan found.
				map.put(fl.getAbsolutePath(), FileUtils.readFileToByteArray(fl));
			} catch (IOException e) {
			}
		}
		return map;
	}

	@Override
	public String getUserLogicJavaSrcLoc() {
		return this.projLoc + pathParts[6];
	}

	@Override
	public String getUserLogicClazzBinLoc() {
		return this.projLoc + pathParts[16];
	}

	@Override
	public PersistentType getPersitentType() {
		return PersistentType.DIR;
	}

	@Override
	public void persist() {
	}

	@Override
	public void selfCheck() {
		if (StringUtils.isBlank(this.projLoc)) {
			// A null, empty or whitespace-only location fails; sneakyThrow lets the checked
			// Exception escape undeclared.
			throw sneakyThrow(new Exception(pathParts[1]));
		}
		File fl = new File(this.projLoc);
		// A location that does not exist yet passes; only an existing non-directory fails.
		if ((fl.exists()) && (!fl.isDirectory())) {
			throw sneakyThrow(new Exception(pathParts[2]));
		}
	}

	@Override
	public String getProjectMediaLoc(String projectId) {
		String loc;
		// If the system property is unset or blank, media goes under the project root and
		// projectId is unused; otherwise it goes under the property value, keyed by projectId.
		if (!StringUtils.isNotBlank(loc = System.getProperty(pathParts[9]))) {
			return this.projLoc + pathParts[7];
		}

		return loc + projectId + pathParts[8];
	}

	private void createDirectory(String path) {
		File file = new File(path);
		try {
			// forceMkdir also creates parents; a failure is ignored, so it surfaces only when a
			// later read or write fails.
			FileUtils.forceMkdir(file);
		} catch (IOException e) {
		}
	}

	@Override
	public boolean storeProjectEntityData(byte[] projectData) {
		// Ensures the root exists first; any IOException from the write is reported as false.
		createDirectory(this.projLoc);
		try {
			FileUtils.writeByteArrayToFile(new File(this.projLoc
					+ pathParts[12]), projectData);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public String getSessionFileLoc(String projectId) {
		// projectId is ignored, so the session file location depends only on the project root.
		return this.projLoc + pathParts[14];
	}

	@Override
	public String getThirdPartyLibsLoc() {
		String libRoot = this.projLoc + pathParts[0];
		// 目录生成
		createDirectory(libRoot);
		return libRoot;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original exception is thrown unchanged; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

	// each char is xored with a key chosen by its index
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Keys cycle through five values by index; for example, index 7 gives 7 % 5 = 2 and so
			// key 21.
			switch (i % 5) {
			case 0:
				key = 48;
				break;
			case 1:
				key = 65;
				break;
			case 2:
				key = 21;
				break;
			case 3:
				key = 90;
				break;
			default:
				key = 82;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "" };
		String[] builder = new String[17];
		// Runs over encoded.length, so the 17 slots in builder must match the number of encoded
		// entries.
		for (int i = 0; i < encoded.length; i++) {
			builder[i] = decode(encoded[i]);
		}
		pathParts = builder;
	}
}
