/* Stand-in for the platform's working context: a per-thread stack of development lines. */
package atg.versionmanager

class WorkingContext {

    private static final ThreadLocal<Deque<DevelopmentLine>> LINES = ThreadLocal.withInitial { new ArrayDeque<DevelopmentLine>() }

    static void pushDevelopmentLine(DevelopmentLine line) {
        LINES.get().push(line)
    }

    static DevelopmentLine popDevelopmentLine() {
        return LINES.get().poll()
    }

    /** The line on top of this thread's stack, or null. */
    static DevelopmentLine getDevelopmentLine() {
        return LINES.get().peek()
    }
}
