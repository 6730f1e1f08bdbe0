/*
 * Checks that a project watching its source folder copies an edited Java file into its target
 * folder, recompiles it and swaps in the new request pre-processor. It also checks that a source
 * that fails to compile leaves the project with no pre-processor, and that mending it brings the
 * same named class back. Each change is awaited by polling, because the test waits for the reload
 * rather than triggering it.
 */
package cn.fenverel.phone.project.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectWatchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds the source of class p.W, a pre-processor that returns null from preprocessRequest and
	 * whose toString returns v, so the loaded version can be told apart by its toString; v is
	 * pasted into a Java string literal unescaped, so it must hold no quotes or backslashes.
	 */
	static String pre(String v) {
		return "package p; public class W implements cn.fenverel.phone.extension.request.RequestPreProcessor {\n"
				+ " public io.netty.handler.codec.http.FullHttpMessage preprocessRequest(String u, String v, io.netty.handler.codec.http.HttpRequest m) { return null; }\n"
				+ " public String toString() { return \"" + v + "\"; } }";
	}

	@Test
	public void changedSourceIsSyncedAndReloaded() throws Exception {
		File src = tmp.newFolder("src"), target = tmp.newFolder("target");
		File watched = new File(src, "p/W.java");
		FileUtils.writeStringToFile(watched, pre("v1"), "UTF-8");
		FileUtils.copyDirectory(src, target);
		DefaultProjectImpl project = new DefaultProjectImpl(tmp.getRoot().getPath(), src.getPath());
		DefaultProjectImpl.loadAllJavaSrcs(project, new HashMap(), target.getPath(), null, null);
		project.reload();
		project.loadRequestPreProcessor("p.W", 1000);
		project.initialize();
		try {
			assertEquals("v1", project.getRequestPreProcessor().toString());
			FileUtils.writeStringToFile(watched, pre("v2"), "UTF-8");
			// Polls at most 100 times with 100 ms pauses, about ten seconds; String.valueOf turns
			// a missing pre-processor into "null", so the loop does not throw while a reload is
			// under way.
			for (int i = 0; i < 100 && !"v2".equals(String.valueOf(project.getRequestPreProcessor())); i++) {
				Thread.sleep(100);
			}
			assertEquals("v2", String.valueOf(project.getRequestPreProcessor()));
			assertEquals(pre("v2"), FileUtils.readFileToString(new File(target, "p/W.java"), "UTF-8"));
			// a compile error drops the project classes; once mended, the pre-processor named before is back
			File bad = new File(src, "p/Bad.java");
			FileUtils.writeStringToFile(bad, "package p; class Bad {", "UTF-8");
			for (int i = 0; i < 100 && project.getRequestPreProcessor() != null; i++) {
				Thread.sleep(100);
			}
			assertNull(project.getRequestPreProcessor());
			FileUtils.writeStringToFile(bad, "package p; class Bad {}", "UTF-8");
			for (int i = 0; i < 100 && project.getRequestPreProcessor() == null; i++) {
				Thread.sleep(100);
			}
			assertEquals("v2", String.valueOf(project.getRequestPreProcessor()));
		} finally {
			// Runs even when an assertion fails, so the project is always disposed after the test.
			project.dispose();
		}
	}
}
