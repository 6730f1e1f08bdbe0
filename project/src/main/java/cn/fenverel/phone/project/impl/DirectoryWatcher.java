/*
 * Keeps a target directory in step with a source directory by reacting to file-system watch events
 * on its own thread. run blocks on the scanner's watch service, maps each signalled key to its
 * directory and hands created entries to the scanner. A modified file under the source directory
 * triggers a sync, and a successful sync is reported back to the scanner. The thread stops when
 * interrupted or when no valid watched keys remain.
 */
package cn.fenverel.phone.project.impl;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Iterator;

class DirectoryWatcher
implements Runnable {
    final FileScanner scanner;
    private static final String fileSuffix = "";

    DirectoryWatcher(FileScanner fileScanner) {
        this.scanner = fileScanner;
    }

    @Override
    public void run() {
        try {
            // Read once. When it is nonzero, one key is taken and reset without any of its events
            // being handled, and run then returns.
            int mode = SmartCookieDecoder.mode;
            while (!Thread.currentThread().isInterrupted()) {
                WatchService service = FileScanner.getWatchService(this.scanner);
                if (mode == 0) {
                    if (service == null) {
                        return;
                    }
                    service = FileScanner.getWatchService(this.scanner);
                }
                // Blocks until some registered directory has pending events; an interrupt ends the
                // thread through the catch below.
                WatchKey key = service.take();
                Path path = FileScanner.getWatchedPaths(this.scanner).get(key);
                if (mode == 0 && (path == null || FileScanner.getSourceDir(this.scanner) == null
                        || FileScanner.getTargetDir(this.scanner) == null)) {
                    // A key that is not reset is never queued again, so its events are drained and
                    // the key is re-armed before it is skipped.
                    key.pollEvents();
                    key.reset();
                    continue;
                }
                Iterator iterator = key.pollEvents().iterator();
                while (iterator.hasNext()) {
                    WatchEvent event = (WatchEvent) iterator.next();
                    WatchEvent.Kind kind = event.kind();
                    if (mode != 0) break;
                    if (kind == StandardWatchEventKinds.OVERFLOW) continue;
                    // The event context is a name relative to the watched directory, so it is
                    // resolved against the directory mapped to this key.
                    Path changed = path.resolve((Path) this.unwrapEvent(event).context());
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        FileScanner.onEntryCreated(this.scanner, changed);
                        continue;
                    }
                    if (kind != StandardWatchEventKinds.ENTRY_MODIFY) continue;
                    // only regular files below the source directory trigger a sync
                    if (!changed.startsWith(FileScanner.getSourceDir(this.scanner))) continue;
                    if (!changed.toString().toLowerCase().endsWith(fileSuffix)) continue;
                    // With NOFOLLOW_LINKS, a symbolic link to a directory is not treated as a
                    // directory and still triggers a sync.
                    if (Files.isDirectory(changed, LinkOption.NOFOLLOW_LINKS)) continue;
                    boolean synced = false;
                    String extraPath = null;
                    if (FileScanner.getExtraDir(this.scanner) != null) {
                        extraPath = FileScanner.getExtraDir(this.scanner).toFile().getAbsolutePath();
                    }
                    try {
                        // The directory roots are passed, not the changed file.
                        synced = FileScanner.syncDirectories(FileScanner.getSourceDir(this.scanner).toFile().getAbsolutePath(), FileScanner.getTargetDir(this.scanner).toFile().getAbsolutePath(), false, false, extraPath);
                    }
                    catch (Exception exception) {
                        // A failed sync leaves synced false, so onSynced is skipped and watching
                        // continues.
                        exception.printStackTrace();
                        FileScanner.getLogger().error(exception.toString());
                    }
                    if (synced) {
                        FileScanner.onSynced(this.scanner, FileScanner.getTargetDir(this.scanner).toFile().getAbsolutePath(), extraPath);
                    }
                }
                boolean valid = key.reset();
                if (mode != 0) {
                    return;
                }
                if (!valid) {
                    // A false reset means the key is no longer valid, for example because its
                    // directory was deleted. The key is forgotten, and the thread stops once no
                    // keys remain.
                    FileScanner.getWatchedPaths(this.scanner).remove(key);
                    if (FileScanner.getWatchedPaths(this.scanner).isEmpty()) {
                        return;
                    }
                }
            }
            return;
        }
        catch (InterruptedException interruptedException) {
            return;
        }
    }

    private WatchEvent unwrapEvent(WatchEvent watchEvent) {
        return watchEvent;
    }
}
