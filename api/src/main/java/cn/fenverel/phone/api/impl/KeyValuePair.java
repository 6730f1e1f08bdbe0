/*
 * Holds a key string and a value string, both fixed at construction.
 */
package cn.fenverel.phone.api.impl;

final class KeyValuePair {
    final String value;

    final String key;

    KeyValuePair(String k, String v) {
        this.value = v;
        this.key = k;
    }
}
