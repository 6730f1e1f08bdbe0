/*
 * Checks that a project compiles Java sources held in memory, loads them with a third-party jar on
 * the class path, and hands out handlers, a request pre-processor and a springboard manager from
 * them. The three sources are strings: Slow, a text handler that reads a registered resource and
 * calls the jar's Lib and can sleep, Pre and Sb. libJar compiles Lib with the system compiler and
 * packs it into a jar one folder below the folder it returns, so the test shows the jar is found
 * in a subfolder. The media manager is a recording proxy, and a 500 ms limit makes the slow call
 * end with a timeout text.
 */
package cn.fenverel.phone.project.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.extension.request.SpringBoardManager;
import cn.fenverel.phone.extension.response.MediaManager;
import cn.fenverel.phone.extension.response.RspHandler;
import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.impl.ExceptionResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectCodeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Package prefix shared by the imports inside SLOW.
	 */
	static final String R = "cn.fenverel.phone.extension.response.";
	/**
	 * Slow answers with resource "k" followed by q.Lib.v(), "res" + "-lib" = "res-lib"; content
	 * "slow" first sleeps 3 s, well over the 500 ms limit.
	 */
	static final String SLOW = "package p; import " + R + "*; import " + R + "impl.*;\n"
			+ "public class Slow extends TxtRspHandler {\n"
			+ " protected TxtRspObject processTxtRspContent(RspState s, String c) {\n"
			+ "  if (c.equals(\"slow\")) try { Thread.sleep(3000); } catch (InterruptedException e) {}\n"
			+ "  return new ExceptionResponse(new String(getIwResource(\"k\")) + q.Lib.v()); }\n"
			+ " protected RspState checkTxtRspContentState(String c) { return RspState.Login; } }";
	static final String PRE = "package p; public class Pre implements cn.fenverel.phone.extension.request.RequestPreProcessor {\n"
			+ " public io.netty.handler.codec.http.FullHttpMessage preprocessRequest(String u, String v, io.netty.handler.codec.http.HttpRequest m) { return null; } }";
	static final String SB = "package p; public class Sb extends cn.fenverel.phone.extension.request.impl.AbstractSpringBoardManager {\n"
			+ " public java.util.List getUsableSpringBoardsWithTimeout(String u, long n) { return new java.util.ArrayList(); } }";

	File libJar() throws Exception {
		File src = new File(tmp.newFolder("qsrc"), "q/Lib.java");
		FileUtils.writeStringToFile(src, "package q; public class Lib { public static String v() { return \"-lib\"; } }", "UTF-8");
		// The system compiler returns 0 on success and writes Lib.class beside the source;
		// ToolProvider gives null without a JDK.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
		File jar = new File(tmp.newFolder("libs"), "sub/q.jar");
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("q/Lib.class"));
			out.write(FileUtils.readFileToByteArray(new File(src.getParentFile(), "Lib.class")));
		}
		// Returns the libs folder, not the jar, with q.jar inside its sub folder.
		return jar.getParentFile().getParentFile();
	}

	@Test
	public void projectCodeIsCompiledLoadedAndEquipped() throws Exception {
		Map<String, byte[]> sources = new HashMap<String, byte[]>();
		sources.put("/x/p/Slow.java", SLOW.getBytes());
		sources.put("/x/p/Pre.java", PRE.getBytes());
		sources.put("/x/p/Sb.java", SB.getBytes());
		DefaultProjectImpl project = new DefaultProjectImpl("loc", null);
		DefaultProjectImpl.loadAllJavaSrcs(project, sources, null, null, libJar().getPath());
		// Registers the bytes "res" under "k", the name Slow reads through getIwResource.
		DefaultProjectImpl.registerResource(project, "k", "res".getBytes());
		final List<String> calls = new ArrayList<String>();
		project.setMediaManager((MediaManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MediaManager.class }, (p, m, a) -> { calls.add(m.getName()); return null; }));
		project.setProcessingTimeoutInMS(500);
		// With this property set the handler calls the media manager; it is cleared in finally so
		// later tests see it unset.
		System.setProperty("core.enableAutoMediaProcessing", "true");
		try {
			RspHandler h = project.getRspHandler("p.Slow", null, null);
			assertEquals("res-lib", ((ExceptionResponse) h.processRspContent(RspState.Login, "fast")).getErrorTxt());
			// The one fast call led to captureMedias and then injectMedias, once each.
			assertEquals("[captureMedias, injectMedias]", calls.toString());
			h = project.getRspHandler("p.Slow", null, null);
			// Sleeping 3 s exceeds the 500 ms limit, so an ExceptionResponse with the timeout text
			// comes back instead of the handler's answer.
			assertEquals("Processing is Timeout", ((ExceptionResponse) h.processRspContent(RspState.Login, "slow")).getErrorTxt());
		} finally {
			System.clearProperty("core.enableAutoMediaProcessing");
		}
		// A built-in handler class is also found by its name, alongside the compiled ones.
		assertTrue(project.getReqRspHandler(DefaultTxtReqRspHandler.class.getName(), null, null) instanceof DefaultTxtReqRspHandler);
		// An unknown class name gives null rather than an exception.
		assertNull(project.getRspHandler("p.Missing", null, null));

		project.loadRequestPreProcessor("p.Pre", 500);
		assertEquals("p.Pre", project.getRequestPreProcessor().getClass().getName());
		project.setSpringBoardManager("p.Sb");
		SpringBoardManager sb = project.loadSpringBoardManager();
		assertEquals("p.Sb", sb.getClass().getName());
		assertTrue(sb.getUsableSpringBoards("http://h/", 1).isEmpty());
		// The second load returns the same instance, so the springboard manager is created once
		// and then reused.
		assertSame(sb, project.loadSpringBoardManager());
		project.dispose();
	}
}
