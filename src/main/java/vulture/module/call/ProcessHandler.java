package vulture.module.call;

/**
 * Tells the processor whether the current thread is the wrong one for its thread-bound methods.
 */
public interface ProcessHandler {
    /**
     * Returns true when the current thread is the wrong one.
     */
    boolean invalidate();
}
