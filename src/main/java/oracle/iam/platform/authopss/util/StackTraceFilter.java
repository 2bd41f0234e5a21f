package oracle.iam.platform.authopss.util;

/**
 * The current call stack, reduced to the frames of the product's own classes.
 */
public class StackTraceFilter {
    /** The current thread's frames of oracle.iam classes, except this one, one per line. */
    public String getFilteredStackTrace() {
        StringBuilder trace = new StringBuilder();
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            String className = frame.getClassName();
            if (className.startsWith("oracle.iam.") && !className.equals(StackTraceFilter.class.getName())) {
                trace.append(frame).append('\n');
            }
        }
        return trace.toString();
    }
}
