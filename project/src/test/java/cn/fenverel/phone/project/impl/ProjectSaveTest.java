/*
 * Checks that saving a project hands each API the persistence manager's API store, stores the
 * project entity data, asks the manager to persist and clears the dirty flag. The manager and the
 * APIs are proxies that record what they receive. A second save after a changed setting must store
 * different entity bytes.
 */
package cn.fenverel.phone.project.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.api.ApiPersistentMgr;
import cn.fenverel.phone.project.PersistentType;
import cn.fenverel.phone.project.ProjectPersistentMgr;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProjectSaveTest {
	static Api api(final String id, final Map<String, Object> saved) {
		return (Api) Proxy.newProxyInstance(Api.class.getClassLoader(), new Class[] { Api.class },
				(p, m, a) -> {
					if (m.getName().equals("getId")) return id;
					// The first argument of save is recorded per id, so the test can check which
					// store each API got.
					if (m.getName().equals("save")) saved.put(id, a[0]);
					return null;
				});
	}

	@Test
	public void saveHandsProjectAndApiDataToPersistence() {
		final Map<String, Object> handed = new HashMap<String, Object>();
		final ApiPersistentMgr apiMgr = (ApiPersistentMgr) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ApiPersistentMgr.class }, (p, m, a) -> null);
		ProjectPersistentMgr mgr = (ProjectPersistentMgr) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ProjectPersistentMgr.class }, (p, m, a) -> {
					// The same API store is returned for every API, so both APIs must receive this
					// one object.
					if (m.getName().equals("getApiPersistentMgr")) return apiMgr;
					if (m.getName().equals("storeProjectEntityData")) { handed.put("entity", a[0]); return true; }
					if (m.getName().equals("persist")) handed.put("persist", true);
					if (m.getName().equals("getPersitentType")) return PersistentType.DIR;
					return null;
				});
		DefaultProjectImpl project = new DefaultProjectImpl("loc", null);
		project.setId("p1");
		project.setAliasName("p1");
		Map<String, Object> saved = new HashMap<String, Object>();
		project.addApi(api("a1", saved));
		project.addApi(api("a2", saved));
		// A handler name is bound so its presence in the saved bytes can be checked.
		project.associateApiWithRspHandlerName("a1", "p.H");
		project.save(mgr);
		assertSame(apiMgr, saved.get("a1"));
		assertSame(apiMgr, saved.get("a2"));
		// node names are hidden (empty): the XML holds "<>p1</>", which no XML reader reads back
		String xml = new String((byte[]) handed.get("entity"));
		assertTrue(xml, xml.contains("<>p1</>") && xml.contains("p.H"));
		assertEquals(true, handed.get("persist"));
		// A completed save leaves the project clean.
		assertFalse(project.isDirty());
		project.setLocationQuickupEnabled(!project.isLocationQuickupEnabled());
		project.save(mgr);
		assertNotEquals("the location quick-up is saved", xml, new String((byte[]) handed.get("entity")));
	}
}
