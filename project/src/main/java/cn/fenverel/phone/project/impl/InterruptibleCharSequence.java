/*
 * Wraps another character sequence so regex matching over it stops once the current thread is
 * interrupted, because the matcher reads each character through charAt.
 */
package cn.fenverel.phone.project.impl;

// Lets long-running regex matching stop once the current thread is interrupted.
public class InterruptibleCharSequence implements CharSequence {
    CharSequence inner;

    public static boolean enabled;

    public InterruptibleCharSequence(CharSequence inner) {
        super();
        this.inner = inner;
    }

    @Override
    public char charAt(int index) {
        // The interrupt flag is only read, not cleared, so the caller can still see it after this
        // RuntimeException (which wraps an InterruptedException) escapes the matcher.
        if (Thread.currentThread().isInterrupted()) {
            throw new RuntimeException(new InterruptedException());
        }
        return inner.charAt(index);
    }

    @Override
    public int length() {
        return inner.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new InterruptibleCharSequence(inner.subSequence(start, end));
    }

    @Override
    public String toString() {
        return inner.toString();
    }

}
