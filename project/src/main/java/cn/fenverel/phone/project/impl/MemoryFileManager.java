/*
 * Compiles a map of class names to source text with the system Java compiler. Each output file is
 * handed to a ClassFileObject bound to this manager, and compile returns the manager's classBytes
 * map. toUri and toSourceUri build mem: URIs from a class name.
 */
package cn.fenverel.phone.project.impl;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compiles the project's Java sources in memory with the JDK's compiler; the class files stay as
 * bytes, by class name.
 */
class MemoryFileManager extends ForwardingJavaFileManager<JavaFileManager> {
	private static final Logger logger = LoggerFactory.getLogger(MemoryFileManager.class);

	private final Map<String, byte[]> classBytes = new ConcurrentHashMap<String, byte[]>();

	private MemoryFileManager(StandardJavaFileManager fileManager) {
		super(fileManager);
	}

	@Override
	public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className,
			JavaFileObject.Kind kind, FileObject sibling) {
		// Only className shapes the result; location, kind and sibling do not change which object
		// is returned.
		return new ClassFileObject(this, className);
	}

	static URI toUri(String className) {
		return URI.create("mem:///" + className.replace('.', '/') + JavaFileObject.Kind.CLASS.extension);
	}

	static URI toSourceUri(String className) {
		return URI.create("mem:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension);
	}

	static Map<String, byte[]> getClassBytes(MemoryFileManager manager) {
		return manager.classBytes;
	}

	/**
	 * @param sources
	 *            class name to source text
	 * @param classPath
	 *            the class path the sources compile against
	 * @return class name to class file bytes; empty when the sources do not compile
	 */
	static Map<String, byte[]> compile(Map<String, String> sources, String classPath) {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// getSystemJavaCompiler returns null on a runtime without the compiler; then, as with no
		// sources, a fresh empty map is returned.
		if (compiler == null || sources.isEmpty()) {
			return new ConcurrentHashMap<String, byte[]>();
		}
		MemoryFileManager manager = new MemoryFileManager(compiler.getStandardFileManager(null, null, null));
		List<JavaFileObject> units = new ArrayList<JavaFileObject>();
		for (Map.Entry<String, String> e : sources.entrySet()) {
			units.add(new StringSourceFile(e.getKey(), e.getValue()));
		}
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		// -nowarn keeps warnings out of the diagnostics; classPath is passed as given, so it must
		// hold everything the sources refer to.
		boolean ok = compiler.getTask(null, manager, diagnostics, Arrays.asList("-nowarn", "-classpath", classPath), null,
				units).call();
		if (!ok) {
			logger.error(diagnostics.getDiagnostics().toString());
			// Clearing drops whatever output a failed run left, so a caller gets either a
			// successful compile's classes or an empty map.
			manager.classBytes.clear();
		}
		return manager.classBytes;
	}
}
