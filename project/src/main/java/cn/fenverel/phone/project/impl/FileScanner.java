/*
 * Registers the source tree with a WatchService for create and modify events, and runs a daemon
 * thread named after the source folder to consume them. start must come before any registration,
 * because addDirectory registers against the service that start creates. syncDirectories compares
 * files by content and onSynced reloads the project. The static accessors take the scanner as a
 * parameter, so helper classes in this package can read its private fields.
 */
package cn.fenverel.phone.project.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches a project's source folder; a changed file is synced into the target folder (and the
 * extra folder, if any), and the project then reloads its code from the target folder.
 */
class FileScanner {
	private static final Logger logger = LoggerFactory.getLogger(FileScanner.class);

	private final DefaultProjectImpl project;
	private final Path sourceDir;
	private final Path targetDir;
	private final Path extraDir;
	/**
	 * Maps each registration key back to its directory, because a watch event's path is relative
	 * to the directory that was registered.
	 */
	private final Map<WatchKey, Path> watchedPaths = new ConcurrentHashMap<WatchKey, Path>();
	private WatchService watchService;
	private Thread watcher;

	FileScanner(DefaultProjectImpl project, String sourceDir, String targetDir, String extraDir) {
		this.project = project;
		this.sourceDir = Paths.get(sourceDir).toAbsolutePath();
		this.targetDir = Paths.get(targetDir).toAbsolutePath();
		this.extraDir = extraDir == null ? null : Paths.get(extraDir).toAbsolutePath();
	}

	synchronized void start() throws IOException {
		// The service is created before the walk because addDirectory registers each directory
		// against this field.
		this.watchService = this.sourceDir.getFileSystem().newWatchService();
		Files.walkFileTree(this.sourceDir, new DirectoryVisitor(this));
		this.watcher = new Thread(new DirectoryWatcher(this), "FileScanner-" + this.sourceDir.getFileName());
		// As a daemon, a running watcher does not keep the JVM alive.
		this.watcher.setDaemon(true);
		this.watcher.start();
	}

	synchronized void stop() {
		if (this.watcher != null) {
			// stop may run before start; then there is no thread to interrupt, and closeQuietly
			// accepts the null service.
			this.watcher.interrupt();
		}
		IOUtils.closeQuietly(this.watchService);
		this.watchService = null;
	}

	static void addDirectory(FileScanner scanner, Path dir) {
		try {
			// Only creations and modifications are watched, so deleting a source file raises no
			// event.
			WatchKey key = dir.register(scanner.watchService, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY);
			scanner.watchedPaths.put(key, dir);
		} catch (IOException e) {
			// On failure the directory stays unwatched and only the message is logged.
			logger.error(e.toString());
		}
	}

	static void onEntryCreated(FileScanner scanner, Path path) {
		// A new directory is walked in full with a DirectoryVisitor, as at start, so subfolders
		// created with it are covered too. Symbolic links are not followed, and plain files are
		// not handled here.
		if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			try {
				Files.walkFileTree(path, new DirectoryVisitor(scanner));
			} catch (IOException e) {
				logger.error(e.toString());
			}
		}
	}

	/**
	 * Copies every file of the source folder that is missing or different in the target folder
	 * (and in the extra folder, if given).
	 *
	 * @return whether anything was copied
	 */
	static boolean syncDirectories(String source, String target, boolean deleteMissing, boolean dryRun, String extra)
			throws IOException {
		boolean synced = false;
		File sourceRoot = new File(source);
		// Example: source/a/B.java gives the relative path a/B.java, which is checked as
		// target/a/B.java and extra/a/B.java; a missing or byte-different copy is overwritten and
		// synced becomes true.
		for (File file : FileUtils.listFiles(sourceRoot, null, true)) {
			String relative = sourceRoot.toPath().relativize(file.toPath()).toString();
			for (String root : extra == null ? new String[] { target } : new String[] { target, extra }) {
				File copy = new File(root, relative);
				if (!copy.exists() || !FileUtils.contentEquals(file, copy)) {
					// A dry run still sets synced, so it reports whether a real sync would change
					// anything.
					if (!dryRun) {
						FileUtils.copyFile(file, copy);
					}
					synced = true;
				}
			}
		}
		// Deletion only covers the target folder; files that exist only in the extra folder are
		// kept.
		if (deleteMissing) {
			for (File file : FileUtils.listFiles(new File(target), null, true)) {
				if (!new File(sourceRoot, new File(target).toPath().relativize(file.toPath()).toString()).exists()) {
					if (!dryRun) {
						FileUtils.deleteQuietly(file);
					}
					synced = true;
				}
			}
		}
		return synced;
	}

	static void onSynced(FileScanner scanner, String target, String extra) {
		scanner.project.reload();
	}

	static WatchService getWatchService(FileScanner scanner) {
		return scanner.watchService;
	}

	static Map<WatchKey, Path> getWatchedPaths(FileScanner scanner) {
		return scanner.watchedPaths;
	}

	static Path getSourceDir(FileScanner scanner) {
		return scanner.sourceDir;
	}

	static Path getTargetDir(FileScanner scanner) {
		return scanner.targetDir;
	}

	static Path getExtraDir(FileScanner scanner) {
		return scanner.extraDir;
	}

	static Logger getLogger() {
		return logger;
	}
}
