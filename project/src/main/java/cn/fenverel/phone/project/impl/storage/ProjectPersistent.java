package cn.fenverel.phone.project.impl.storage;

import cn.fenverel.phone.project.ProjectPersistentMgr;
import cn.fenverel.phone.utils.FileUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the two project stores: a folder (DirectoryPersistent) or an archive file
 * (FilePersistent).
 */
public abstract class ProjectPersistent implements ProjectPersistentMgr {
	protected final String projLoc;

	/** picks the Java sources among stored names */
	protected final NameFilter javaFilter = new NameFilter(".java");

	/** picks the third-party jars among stored names */
	protected final NameFilter libFilter = new NameFilter(".jar");

	protected ProjectPersistent(String projLoc) {
		if (FileUtils.isDirectory(projLoc)) {
			projLoc = StringUtils.appendIfMissing(projLoc, File.separator);
		}
		this.projLoc = projLoc;
	}

	/**
	 * Throws when the location cannot hold this kind of project.
	 */
	public abstract void selfCheck();

	@Override
	public String getProjectLoc() {
		return this.projLoc;
	}

	/**
	 * The store for a project path: a folder is kept as a folder, anything else as an archive
	 * file.
	 */
	public static ProjectPersistent of(String projectPath) {
		ProjectPersistent persistent = FileUtils.isDirectory(projectPath) ? new DirectoryPersistent(projectPath)
				: new FilePersistent(projectPath);
		persistent.selfCheck();
		return persistent;
	}

	protected static final class NameFilter {
		private final String suffix;

		NameFilter(String suffix) {
			this.suffix = suffix;
		}

		public boolean match(String name) {
			return name != null && name.toLowerCase().endsWith(this.suffix);
		}
	}
}
