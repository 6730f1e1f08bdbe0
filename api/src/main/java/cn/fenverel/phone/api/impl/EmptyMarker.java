/*
 * Declares an empty package-private class with no members.
 */
package cn.fenverel.phone.api.impl;

class EmptyMarker {
}
