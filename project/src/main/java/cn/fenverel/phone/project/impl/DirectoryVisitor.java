package cn.fenverel.phone.project.impl;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class DirectoryVisitor extends SimpleFileVisitor<Path> {
	final FileScanner owner;

	DirectoryVisitor(final FileScanner owner) {
		super();
		this.owner = owner;
	}

	@Override
	public FileVisitResult preVisitDirectory(final Path dir,
			final BasicFileAttributes attr) {
		FileScanner.addDirectory(this.owner, dir);
		return FileVisitResult.CONTINUE;
	}
}
