package cn.fenverel.phone.project.impl;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;

class PatternFileFilter implements FilenameFilter {
	final DefaultMediaManager owner;

	PatternFileFilter(final DefaultMediaManager owner) {
		super();
		this.owner = owner;
	}

	@Override
	public boolean accept(final File dir, final String name) {
		final Matcher m = DefaultMediaManager.FILE_NAME_PATTERN.matcher(name);
		if (m.find()) {
			return true;
		}
		return false;
	}
}
