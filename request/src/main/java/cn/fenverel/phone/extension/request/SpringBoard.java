/*
 * Read-only accessors for a host, port, user name and password.
 */
package cn.fenverel.phone.extension.request;

public interface SpringBoard {

    String getHost();

    int getPort();

    String getUserName();

    String getPwd();
}
