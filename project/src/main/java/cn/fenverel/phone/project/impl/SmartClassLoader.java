/*
 * Builds an in-memory table of class bytes from the given local directory URLs, and defines
 * classes from that table before falling back to normal URLClassLoader lookup. The constructor
 * walks each directory: it reads every entry of the jar files found under it and every loose file
 * matching a second pattern, storing the bytes by dotted class name. loadClass checks classCache,
 * then defines the class from the stored bytes under a lock. On failure it delegates to the parent
 * chain with the name passed through ClassNameMapper.jdk2android. dispose empties both maps, drops
 * them and closes the loader, so no loading should follow it.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.engine.impl.ClassNameMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.compress.archivers.jar.JarArchiveEntry;
import org.apache.commons.compress.archivers.jar.JarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.DirectoryScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartClassLoader extends URLClassLoader {
	private static final Logger logger = LoggerFactory.getLogger(SmartClassLoader.class);

	/**
	 * Holds classes defined by this loader, keyed by requested name; a concurrent map because
	 * loadClass reads it outside the lock.
	 */
	private Map<String, Class<?>> classCache;

	/**
	 * Filled only during construction; a class name seen twice keeps the bytes read last.
	 */
	private Map<String, byte[]> resourceBytes;

	/**
	 * The caller's array as given, returned by getURLs instead of the expanded set registered with
	 * super.
	 */
	private URL[] urls;

	private static final String[] STRINGS;

	// String constants are stored XOR-encoded and decoded once when the class is loaded.
	static {
		String[] encoded = { "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each char with a mask picked by index mod 5, then interns the result; for example index
	 * 7 gives 7 % 5 = 2, mask 53.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 113;
				break;
			case 1:
				mask = 100;
				break;
			case 2:
				mask = 53;
				break;
			case 3:
				mask = 115;
				break;
			default:
				mask = 113;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public SmartClassLoader(URL[] urls, ClassLoader parent) {
		// super starts empty so only the collected set, the originals plus discovered jars, is
		// registered; the HashSet collapses duplicates.
		super(new URL[] {}, parent);
		this.urls = urls;

		classCache = new ConcurrentHashMap<String, Class<?>>();
		resourceBytes = new ConcurrentHashMap<String, byte[]>();

		Set<URL> classPathEntries = collectClassPathEntries(urls);

		for (URL url : classPathEntries) {
			super.addURL(url);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class loadClass(String name, boolean resolve) {
		Class<?> clazz = null;

		if (name == null) {
			throw sneakyThrow(new ClassNotFoundException(STRINGS[5]));
		}

		Class<?> cachedClass = classCache.get(name);

		if (cachedClass == null) {
			try {
				cachedClass = loadOrDefineClass(name);
				clazz = cachedClass;

				if (clazz != null && resolve) {
					resolveClass(clazz);
				}
			} catch (Exception e) {
				try {
					// Classes found here are not put in classCache, so each later miss repeats
					// this delegation.
					cachedClass = super.loadClass(ClassNameMapper.jdk2android(name), resolve);
					clazz = cachedClass;
				} catch (Exception ignored) {
				}

				if (clazz != null) {
					return clazz;
				}

				throw sneakyThrow(new ClassNotFoundException(name));
			}
		} else {
			clazz = cachedClass;
		}

		return clazz;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class loadClass(String name) {
		return loadClass(ClassNameMapper.jdk2android(name), false);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			return loadOrDefineClass(name);
		} catch (Exception e) {
			return super.findClass(ClassNameMapper.jdk2android(name));
		}
	}

	private Class<?> defineClassFromBytes(String name, byte[] classBytes) {
		// A class name without a dot is in the unnamed package and skips this step; otherwise a
		// package with all-null attributes is defined if none is known yet.
		ensurePackageDefined(name);
		return defineClass(name, classBytes, 0, classBytes.length);
	}

	private void ensurePackageDefined(String className) {
		int pkgSep = className.lastIndexOf('.');
		if (pkgSep != -1) {
			String pkgName = className.substring(0, pkgSep);
			Package pkg = getPackage(pkgName);
			if (pkg == null) {
				definePackage(pkgName, null, null, null, null, null, null, null);
			}
		}
	}

	public Class<?> tryDefineClass(String name, byte[] definition) {
		Class<?> clazz = null;

		try {
			// The supplied bytes are used only when lookup throws; they are then cached under the
			// unmapped name.
			clazz = loadClass(ClassNameMapper.jdk2android(name));
		} catch (Exception e) {
			clazz = defineClassFromBytes(name, definition);
			classCache.put(name, clazz);
		}

		if (clazz != null) {
			return clazz;
		}

		throw sneakyThrow(new Exception(STRINGS[1] + name));
	}

	/**
	 * The lock plus the re-check of the cache stops two threads from defining one name twice,
	 * which defineClass would reject.
	 */
	private synchronized Class<?> loadOrDefineClass(String name) {
		Class<?> clazz = classCache.get(name);
		if (clazz == null) {
			byte[] data = resourceBytes.get(name);
			if (data != null) {
				try {
					clazz = defineClassFromBytes(name, data);
				} catch (Exception ignored) {
				}
			}
			if (clazz != null) {
				classCache.put(name, clazz);
			} else {
				throw sneakyThrow(new ClassNotFoundException(name));
			}
		}
		return clazz;
	}

	@Override
	public URL[] getURLs() {
		return this.urls;
	}

	private Set<URL> collectClassPathEntries(URL[] urls) {
		Set<URL> classPathEntries = new HashSet<URL>();

		for (URL url : urls) {
			classPathEntries.add(url);
			// Only URLs whose protocol equals STRINGS[0] ignoring case and that have no host are
			// scanned; all others are kept as plain entries.
			if (isLocalFileUrl(url)) {
				try {
					File file = new File(url.toURI());
					if (file.isDirectory()) {
						try {
							// First pass matches case-insensitively and reads each match as a jar.
							DirectoryScanner scanner = new DirectoryScanner();
							scanner.setIncludes(new String[] { STRINGS[3] });
							scanner.setBasedir(file);
							scanner.setCaseSensitive(false);
							scanner.scan();

							String[] filePaths = scanner.getIncludedFiles();
							for (String filePath : filePaths) {
								JarArchiveInputStream jais = null;
								try {
									File jar = new File(file, filePath);
									jais = new JarArchiveInputStream(FileUtils.openInputStream(jar));
									JarArchiveEntry e = null;

									while ((e = (JarArchiveEntry) jais.getNextEntry()) != null) {
										String name = e.getName();
										if (!e.isDirectory() && name.endsWith(STRINGS[4])) {
											// JarArchiveInputStream limits reads to the current
											// entry, so only that entry's bytes are copied.
											resourceBytes.put(toClassName(name), IOUtils.toByteArray(jais));
										}
									}

									// A jar is registered only after all its entries are read; on
									// a read error it is skipped, but entries already stored
									// remain in resourceBytes.
									classPathEntries.add(jar.toURI().toURL());
								} catch (Exception e) {
									logger.error(filePath + ": " + e);
								} finally {
									IOUtils.closeQuietly(jais);
								}
							}
						} catch (Exception ignored) {
						}

						try {
							// Second pass matches case-sensitively and stores each matched file
							// under its relative path turned into a class name.
							DirectoryScanner scanner = new DirectoryScanner();
							scanner.setIncludes(new String[] { STRINGS[2] });
							scanner.setBasedir(file);
							scanner.setCaseSensitive(true);
							scanner.scan();

							String[] filePaths = scanner.getIncludedFiles();
							for (String filePath : filePaths) {
								File classFile = new File(file, filePath);
								try {
									resourceBytes.put(toClassName(filePath), IOUtils.toByteArray(classFile.toURI()));
								} catch (IOException e) {
									logger.error(classFile + ": " + e);
								}
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception ignored) {
				}

			}
		}
		return classPathEntries;
	}

	private String toClassName(String filePath) {
		// Strips the STRINGS[6] suffix and turns '/' into '.', so a path a/b/C followed by that
		// suffix becomes a.b.C.
		return StringUtils.removeEnd(filePath, STRINGS[6]).replace('/', '.').replace("", "");
	}

	private static boolean isLocalFileUrl(URL url) {
		String protocol = url.getProtocol();
		return STRINGS[0].equalsIgnoreCase(protocol) && !hasHost(url);
	}

	private static boolean hasHost(URL url) {
		String host = url.getHost();
		return host != null && !"".equals(host);
	}

	public void dispose() {
		resourceBytes.clear();
		resourceBytes = null;
		classCache.clear();
		classCache = null;
		try {
			this.close();
		} catch (Exception ignored) {
		}
		System.gc();
	}

	// Throws a checked exception from a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the original throwable propagates unchanged; the RuntimeException
		// return type only lets callers write throw.
		throw (T) thrown;
	}

}
