package cn.fenverel.phone.project.impl;

import java.io.File;
import java.io.FilenameFilter;

class PatternFileFilter implements FilenameFilter {
	final DefaultMediaManager owner;

	PatternFileFilter(final DefaultMediaManager owner) {
		super();
		this.owner = owner;
	}

	@Override
	public boolean accept(final File dir, final String name) {
		if (DefaultMediaManager.FILE_NAME_PATTERN.matcher(name).find()) {
			return true;
		}
		return false;
	}
}
