package cn.fenverel.phone.conf;

/**
 * Iterates over the child field rules of an object rule, one RuleTraverser per field.
 */
public interface ObjectIterator {
	public boolean hasNext();
	public RuleTraverser next() throws DataException;
}
