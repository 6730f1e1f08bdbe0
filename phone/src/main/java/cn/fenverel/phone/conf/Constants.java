/*
 * Holds the shared names for rule handling: value kinds, attribute names and the transient
 * keyword.
 */
package cn.fenverel.phone.conf;

public class Constants {
	private Constants() {}
	
	public enum DATA_TYPE {NUMBER, STRING, BOOLEAN, ARRAY, OBJECT, NULL};
	
	public final static class ATTR {
		private ATTR() {}
		
		public final static String PREFIX = "_";
		public final static String MODEL = "model";
		public final static String PATH = "path";
	}

	public final static class KEYWORD {
		private KEYWORD() {}
		
		public final static String TRANSIENT = "transient";
	}

    /**
     * Gives the key form of an attribute, e.g. attr("path") is "_path".
     */
    public final static String attr(String attr) { return ATTR.PREFIX + attr; }
}
