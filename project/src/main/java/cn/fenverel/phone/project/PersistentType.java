package cn.fenverel.phone.project;

/**
 * How a project is stored: in a folder or in one archive file.
 */
public enum PersistentType {
	DIR, FILE
}
