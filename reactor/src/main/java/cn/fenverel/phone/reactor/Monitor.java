/*
 * Empty interface that declares no members and is not used here.
 */
package cn.fenverel.phone.reactor;

public interface Monitor {}
