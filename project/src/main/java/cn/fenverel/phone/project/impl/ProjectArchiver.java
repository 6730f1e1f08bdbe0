/*
 * Reads and writes a project's raw data as one zip archive, mapping each file entry's name to its
 * bytes. isApiArchiveFile checks only that a file opens as a zip. loadProjectRawData and
 * storeProjectRawData turn an archive into a map and a map back into an archive.
 */
package cn.fenverel.phone.project.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;

/**
 * Reads and writes an archive project: one zip file whose entries are the project's raw data,
 * entry name to bytes.
 */
public class ProjectArchiver {
	private ProjectArchiver() {
	}

	/**
	 * Returns true as soon as the zip opens, without reading any entry. A missing path, a
	 * directory or a file that isn't a zip gives false rather than an exception.
	 */
	public static boolean isApiArchiveFile(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		ZipFile zip = null;
		try {
			zip = new ZipFile(file);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			ZipFile.closeQuietly(zip);
		}
	}

	/**
	 * Directory entries are skipped. If two entries share a name, the later one overwrites the
	 * earlier in the map.
	 */
	public static Map loadProjectRawData(String archiveLoc) throws IOException {
		Map<String, byte[]> data = new ConcurrentHashMap<String, byte[]>();
		ZipFile zip = new ZipFile(new File(archiveLoc));
		try {
			Enumeration<ZipArchiveEntry> entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				InputStream in = zip.getInputStream(entry);
				try {
					data.put(entry.getName(), IOUtils.toByteArray(in));
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		} finally {
			ZipFile.closeQuietly(zip);
		}
		return data;
	}

	/**
	 * Entries are written in the map's iteration order. Any file already at archiveLoc is
	 * replaced, and the archive is only finished by the close in the finally block.
	 */
	public static void storeProjectRawData(String archiveLoc, Map rawData) throws IOException {
		ZipArchiveOutputStream out = new ZipArchiveOutputStream(new File(archiveLoc));
		try {
			for (Map.Entry<String, byte[]> e : ((Map<String, byte[]>) rawData).entrySet()) {
				out.putArchiveEntry(new ZipArchiveEntry(e.getKey()));
				out.write(e.getValue());
				out.closeArchiveEntry();
			}
		} finally {
			out.close();
		}
	}
}
