/*
 * Gives each thread its own CookieDateFormat, created with a null argument on that thread's first
 * get.
 */
package cn.fenverel.phone.project.impl;

final class PerThreadHolder extends ThreadLocal {

    @Override
    protected CookieDateFormat initialValue() {
        return new CookieDateFormat(null);
    }
}
