/*
 * Text response holding Params whose response and object names come from a table decoded once when
 * the class loads.
 */
package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.Params;
import cn.fenverel.phone.extension.response.impl.TxtBaseResponse;

public class ParamResponse extends TxtBaseResponse {

	private Params params;

	private static final String[] names;

	static {
		// Each entry is decoded through decode and kept in names by the same index.
		String[] encoded = { "", "" };
		names = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			names[n] = decode(encoded[n]);
		}
	}

	// 按位置循环异或还原字符串
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			// The key repeats every five characters, so index 7 uses the same key as index 2,
			// namely 122.
			switch (i % 5) {
			case 0:
				key = 22;
				break;
			case 1:
				key = 42;
				break;
			case 2:
				key = 122;
				break;
			case 3:
				key = 74;
				break;
			default:
				key = 121;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		// Interning makes equal decoded names share one instance.
		return new String(chars).intern();
	}

	public ParamResponse(Params params) {
		this.params = params;
	}

	@Override
	public String getResponseName() {
		return names[1];
	}

	@Override
	public String getObjectName() {
		return names[0];
	}
}
