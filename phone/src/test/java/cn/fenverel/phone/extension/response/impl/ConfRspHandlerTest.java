/*
 * Checks ConfRspHandler against fixed HTML. A subclass reads its rule file in init(), and
 * processExtractedData wraps the extracted object under several keys, some of them starting with
 * "transient". The first test expects only the other keys to come back, with the page filled into
 * Page and Item beans. The second checks Data.remove, and the third that an unreadable rule file
 * leaves the data as an empty string.
 */
package cn.fenverel.phone.extension.response.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.conf.Data;
import cn.fenverel.phone.extension.response.RspState;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConfRspHandlerTest {

	public static class Page {
		String title, price, source, anchor;
		List<Item> items;

		public void setTitle(String v) { title = v; }
		public void setPrice(String v) { price = v; }
		public void setSource(String v) { source = v; }
		public void setAnchor(String v) { anchor = v; }
		@SuppressWarnings("unchecked")
		public void setItems(List v) { items = v; }
	}

	public static class Item {
		String name;

		public void setName(String v) { name = v; }
	}

	/**
	 * The rule file must be set on this field before processing, because init() hands it to
	 * config.
	 */
	static class Handler extends ConfRspHandler {
		URI rules;

		@Override
		protected void init() {
			config(rules, null);
		}

		@Override
		protected RspState checkTxtRspContentState(String content) {
			return null;
		}

		@Override
		protected Object processExtractedData(RspState state, Object data) {
			// Keys beginning with "transient" sit beside the kept ones, so the assertions can show
			// that they are dropped from the result.
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("transient id", 7);
			row.put("page", data);
			Map<String, Object> out = new HashMap<String, Object>();
			out.put("transient raw", data);
			out.put("rows", Arrays.asList(row));
			return out;
		}
	}

	static Object extract(URI rules) {
		Handler h = new Handler();
		h.rules = rules;
		String html = "<HTML><BODY><H1 id='top'>News</H1><span> Price: 42 </span><ul><li>a</li><li>b</li></ul>";
		// The cast to ConfResponse is what gives access to the data field that the assertions
		// inspect.
		return ((ConfRspHandler.ConfResponse) h.processRspContent(RspState.Login, html)).data;
	}

	@Test
	public void rulesTurnThePageIntoModelObjects() throws Exception {
		// page.json is read from the test classpath.
		Map<?, ?> out = (Map<?, ?>) extract(getClass().getResource("/page.json").toURI());
		assertEquals("[rows]", out.keySet().toString());
		Map<?, ?> row = (Map<?, ?>) ((List<?>) out.get("rows")).get(0);
		assertEquals("[page]", row.keySet().toString());
		Page page = (Page) row.get("page");
		assertEquals("News|42|web|top", page.title + "|" + page.price + "|" + page.source + "|" + page.anchor);
		assertEquals("a", page.items.get(0).name);
		assertEquals("b", page.items.get(1).name);
	}

	@Test
	public void dataRemovesTheElementAtAnIndex() {
		Data list = new Data(new ArrayList<Object>(Arrays.asList("a", "b")));
		assertEquals(Arrays.asList("b"), list.remove(0).data);
	}

	@Test
	public void unreadableRuleFileLeavesDataEmpty() {
		// A file that does not exist in the working folder serves as the unreadable rule file.
		assertEquals("", extract(new File("no-such-rules.json").getAbsoluteFile().toURI()));
	}
}
