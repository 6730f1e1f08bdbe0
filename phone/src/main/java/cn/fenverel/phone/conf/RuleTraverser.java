package cn.fenverel.phone.conf;

/**
 * Read-only view of one extraction rule: its name, type, attributes and children.
 */
public interface RuleTraverser {
	public String getName();
	public String getFormatName();
	public Constants.DATA_TYPE getType();
	public String getAttribute(String attr);
	public ObjectIterator getIterator();
	public RuleTraverser getElement();
}
