/*
 * Builds a media manager, then reads each file in mediaLoc that its PatternFileFilter accepts back
 * into it, one by one on the calling thread.
 */
package cn.fenverel.phone.project.impl;

import java.io.File;
import java.util.Collection;

/**
 * Makes a project's media manager and reads back the media data captured before into it.
 */
public class MediaManagerRestorer {

	private MediaManagerRestorer() {
	}

	public static DefaultMediaManager restoreMediaManager(String mediaLoc, int savingIntervalInMinutes,
			Collection<String> primaryMediaRules, Collection<String> secondaryMediaRules, int imgCacheCapacity) {
		DefaultMediaManager mediaManager = new DefaultMediaManager(mediaLoc, savingIntervalInMinutes,
				primaryMediaRules, secondaryMediaRules, imgCacheCapacity);
		String[] fileNames = new File(mediaLoc).list(new PatternFileFilter(mediaManager));
		// list returns null when mediaLoc is not a readable directory; then no file is read and
		// the new, empty manager is returned.
		if (fileNames != null) {
			for (String fileName : fileNames) {
				new FileReadTask(mediaManager, mediaLoc, fileName).run();
			}
		}
		return mediaManager;
	}
}
