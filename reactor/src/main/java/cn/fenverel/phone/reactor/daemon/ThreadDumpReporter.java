/*
 * Takes one snapshot of all JVM threads and checks whether two specifically named threads are
 * waiting. From each other runnable thread whose name has a given prefix, it collects one frame
 * found under frames of a given class. When the first named thread is waiting and at least one
 * frame was collected, it writes a header, then the frames, to both stderr and the logger. Which
 * header is used depends on whether the second named thread is also waiting. Thread names, the
 * prefix, the class fragment and all output text are read by index from the messages table.
 */
package cn.fenverel.phone.reactor.daemon;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

class ThreadDumpReporter implements Runnable {
    /**
     * Set once by the constructor; run reaches the logger through the static
     * ReactorEntry.getLogger instead of this field.
     */
    final ReactorEntry entry;

    /**
     * Filled once at class load; run reads its entries by position, so the decoded array must keep
     * its length and order.
     */
    private static final String[] messages;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            messages[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs every character with a rolling five-value key.
     */
    private static String decode(String text) {
        char[] xArr = text.toCharArray();
        int i = 0;
        while (i < xArr.length) {
            int key;
            // The key depends only on position modulo 5; for example the character at index 7 uses
            // 7 % 5 = 2, so key 74.
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 3;
                    break;
            }
            xArr[i] = (char) (xArr[i] ^ key);
            i++;
        }
        // XOR with the same key sequence is its own inverse, and interning makes equal decoded
        // strings share one instance.
        return new String(xArr).intern();
    }

    /**
     * 构造方法
     */
    ThreadDumpReporter(ReactorEntry entry) {
        this.entry = entry;
    }

    @Override
    public void run() {
        try {
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            // Requesting locked monitors and synchronizers can throw UnsupportedOperationException
            // on JVMs without that support; the catch below handles it.
            ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(true, true);
            boolean primaryThreadWaiting = false;
            boolean secondaryThreadWaiting = false;
            List<String> callerFrames = new ArrayList<>();
            for (ThreadInfo threadInfo : threadInfos) {
                String name = threadInfo.getThreadName();
                if (name.equals(messages[5])) {
                    // Flags are OR-accumulated, so one matching thread in WAITING or TIMED_WAITING
                    // is enough, while BLOCKED or RUNNABLE never sets them.
                    secondaryThreadWaiting = secondaryThreadWaiting
                            || threadInfo.getThreadState().equals(Thread.State.WAITING)
                            || threadInfo.getThreadState().equals(Thread.State.TIMED_WAITING);
                }
                if (name.equals(messages[1])) {
                    primaryThreadWaiting = primaryThreadWaiting
                            || threadInfo.getThreadState().equals(Thread.State.WAITING)
                            || threadInfo.getThreadState().equals(Thread.State.TIMED_WAITING);
                }
                // Skipping the current thread keeps the reporter from recording its own stack.
                if (name.startsWith(messages[4]) && threadInfo.getThreadId() != Thread.currentThread().getId()
                        && threadInfo.getThreadState().equals(Thread.State.RUNNABLE)) {
                    StackTraceElement[] stackTrace = threadInfo.getStackTrace();
                    boolean matchingFrameSeen = false;
                    // walk from the outermost frame and record the first frame called from a matching class
                    for (int i = stackTrace.length - 1; i >= 0; i--) {
                        if (stackTrace[i].getClassName().contains(messages[9])) {
                            matchingFrameSeen = true;
                            continue;
                        }
                        // Example: with five frames where only index 3 matches, the loop visits 4,
                        // sets the flag at 3 and records 2, so each thread adds at most one frame.
                        if (matchingFrameSeen) {
                            // StackTraceElement reports a negative line number when it is unknown
                            // or the method is native.
                            callerFrames.add(messages[2] + stackTrace[i].getClassName() +
                                    messages[10] + stackTrace[i].getMethodName() +
                                    messages[6] + stackTrace[i].getLineNumber() + "");
                            break;
                        }
                    }
                }
            }
            // Nothing is printed unless both conditions hold; the secondary flag only chooses
            // between header pair 0/7 and pair 8/3.
            if (primaryThreadWaiting) {
                if (secondaryThreadWaiting && callerFrames.size() > 0) {
                    System.err.println(messages[0]);
                    ReactorEntry.getLogger().error(messages[7]);
                    System.err.println("");
                    ReactorEntry.getLogger().error("");
                    for (String stackStr : callerFrames) {
                        System.err.println(stackStr);
                        ReactorEntry.getLogger().error(stackStr);
                    }
                    System.err.println("");
                    ReactorEntry.getLogger().error("");
                } else if (callerFrames.size() > 0) {
                    System.err.println(messages[8]);
                    ReactorEntry.getLogger().error(messages[3]);
                    System.err.println("");
                    ReactorEntry.getLogger().error("");
                    for (String stackStr : callerFrames) {
                        System.err.println(stackStr);
                        ReactorEntry.getLogger().error(stackStr);
                    }
                    System.err.println("");
                    ReactorEntry.getLogger().error("");
                }
            }
        } catch (Exception e) {
            // Any failure, including from the thread dump, is printed here, so the exception never
            // propagates out of run.
            e.printStackTrace();
        }
    }
}
