/*
 * Declares an empty package-private class with no fields and no methods.
 */
package cn.fenverel.phone.project.impl;

class EmptyMarker {
}
