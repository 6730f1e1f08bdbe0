/*
 * Keeps a whole project in an in-memory map from entry name to bytes. ProjectArchiver loads the
 * map from a single archive file at construction, and only persist writes it back. Getters look up
 * keys built from pathParts segments, and store methods only change the map, so changes are lost
 * unless persist runs. getThirdPartyLibsLoc also writes library entries to a per-process temp
 * directory and drops them from the map. isWithin is shared with DirectoryPersistent for path
 * containment checks.
 */
package cn.fenverel.phone.project.impl.storage;

import cn.fenverel.phone.api.ApiPersistentMgr;
import cn.fenverel.phone.project.PersistentType;
import cn.fenverel.phone.project.impl.ProjectArchiver;
import cn.fenverel.phone.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

class FilePersistent extends ProjectPersistent {
	/**
	 * Built from a prefix plus the JVM's RuntimeMXBean name, so each process extracts libraries
	 * into its own temp directory.
	 */
	private String processTag;
	/**
	 * Becomes true only after an extraction pass with no failures; after a failed pass, the next
	 * call tries again.
	 */
	private boolean thirdPartyExtracted = false;

	private Map projectData;

	private static final String[] pathParts;

	FilePersistent(String projectLoc) {
		super(projectLoc);

		try {
			this.projectData = ProjectArchiver
					.loadProjectRawData(projectLoc);
		} catch (Exception e) {
			// A load failure is rethrown only when the file has content; File.length returns 0 for
			// a missing or empty file, and such a project starts empty.
			if (new File(projectLoc).length() > 0) {
				throw sneakyThrow(e);
			}
		}
		// Also covers a loader that returns null.
		if (this.projectData == null) {
			this.projectData = new ConcurrentHashMap();
		}
		this.processTag = (pathParts[11] + ManagementFactory
				.getRuntimeMXBean().getName());
		try {
			this.processTag = this.processTag.split("")[0];
		} catch (Exception e) {
		}
	}

	@Override
	public ApiPersistentMgr getApiPersistentMgr(String apiId) {
		// API data shares the project map under keys prefixed by segment + apiId, so persist saves
		// it along with the project.
		return new MapApiPersistentMgr(this.projectData, pathParts[10] + apiId + "");
	}

	@Override
	public byte[] getApixDesriptionData() {
		try {
			// A value that is not a byte[] throws ClassCastException, which is caught and reported
			// as null, the same as a missing key.
			return (byte[]) this.projectData.get(pathParts[4]);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public byte[] getProjectEntityData() {
		try {
			return (byte[]) this.projectData.get(pathParts[5]);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public byte[] getResource(String name) {
		try {
			return (byte[]) this.projectData.get(pathParts[9] + name);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public Map getJavaSources() {
		Map map = new ConcurrentHashMap();
		for (String keyString : (Set<String>) this.projectData.keySet()) {
			// Keys are archive entry names matched by the inherited javaFilter, not absolute file
			// paths as in DirectoryPersistent.
			if (this.javaFilter.match(keyString)) {
				map.put(keyString, this.projectData.get(keyString));
			}
		}
		return map;
	}

	@Override
	public String getUserLogicJavaSrcLoc() {
		// This mode has no on-disk source or class directories, so callers get null.
		return null;
	}

	@Override
	public String getUserLogicClazzBinLoc() {
		return null;
	}

	@Override
	public PersistentType getPersitentType() {
		return PersistentType.FILE;
	}

	@Override
	public void persist() {
		try {
			File fl = new File(this.projLoc);
			fl.getParentFile().mkdirs();
			// The parent directories and the file are created before the archiver writes; any
			// failure is rethrown unchecked.
			fl.createNewFile();
			ProjectArchiver.storeProjectRawData(this.projLoc, this.projectData);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void selfCheck() {
		if (StringUtils.isBlank(this.projLoc)) {
			throw sneakyThrow(new Exception(pathParts[1]));
		}
		File fl = new File(this.projLoc);
		// A missing file is allowed, since the constructor starts empty; an existing directory is
		// rejected, the reverse of DirectoryPersistent's check.
		if (fl.exists()) {
			if (fl.isDirectory()) {
				throw sneakyThrow(new Exception(pathParts[0]));
			}
		}
	}

	@Override
	public String getProjectMediaLoc(String projectId) {
		String location;
		if (!StringUtils.isNotBlank(location = System.getProperty(pathParts[7]))) {
			// With the property unset or blank, media falls back to the temp directory, keyed by
			// projectId.
			return FileUtils.TMP_DIR + projectId + pathParts[6];
		}
		return location + projectId + pathParts[8];
	}

	@Override
	public boolean storeProjectEntityData(byte[] projectData) {
		// Only updates the map and always returns true; persist is needed to reach disk.
		this.projectData.put(pathParts[3], projectData);
		return true;
	}

	@Override
	public String getSessionFileLoc(String projectId) {
		return FileUtils.TMP_DIR + projectId + pathParts[12];
	}

	@Override
	public String getThirdPartyLibsLoc() {
		String libRoot = FileUtils.TMP_DIR + this.processTag;
		String libFile = libRoot + pathParts[2];
		if (!this.thirdPartyExtracted) {
			boolean extracted = true;
			new File(libRoot).mkdirs();
			for (String key : (Set<String>) this.projectData.keySet()) {
				if (this.libFilter.match(key)) {
					try {
						File f = new File(libRoot + key);
						// An entry whose key resolves outside libRoot is skipped and stays in the
						// map.
						if (!isWithin(new File(libRoot), f)) {
							continue;
						}
						f.getParentFile().mkdirs();
						f.createNewFile();
						org.apache.commons.io.FileUtils.writeByteArrayToFile(
								f,
								(byte[]) this.projectData.get(key));

						// After extraction the entry leaves the map, so a later persist no longer
						// stores it in the archive.
						this.projectData.remove(key);
					} catch (Exception e) {
						// A failed entry stays in the map and keeps the flag false, so the next
						// call retries the remaining library entries.
						extracted = false;
					}
				}
			}
			try {
				// Schedules libFile for deletion when the JVM exits; failures are ignored.
				org.apache.commons.io.FileUtils.forceDeleteOnExit(new File(libFile));
			} catch (IOException e) {
			}
			this.thirdPartyExtracted = extracted;
		}
		return libFile;
	}

	/**
	 * Canonical paths resolve ".", ".." and symlinks; adding the separator stops base "/tmp/a"
	 * from accepting "/tmp/ab/x", and base itself does not count as within.
	 */
	static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	// each char is xored with a key chosen by its index
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Same cycling scheme as DirectoryPersistent with different keys; for example, index 3
			// gives key 63.
			switch (i % 5) {
			case 0:
				key = 15;
				break;
			case 1:
				key = 51;
				break;
			case 2:
				key = 121;
				break;
			case 3:
				key = 63;
				break;
			default:
				key = 17;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"" };
		String[] builder = new String[13];
		// Iterates over encoded.length, so the 13 slots in builder must match the number of
		// encoded entries.
		for (int i = 0; i < encoded.length; i++) {
			builder[i] = decode(encoded[i]);
		}
		pathParts = builder;
	}
}
