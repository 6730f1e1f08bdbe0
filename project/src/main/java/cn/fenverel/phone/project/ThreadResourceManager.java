package cn.fenverel.phone.project;

/**
 * Manage thread local resources
 *
 */
public interface ThreadResourceManager {
    /**
     * Add a {@link ResourceCleanupListener}.
     *
     * @param tcl The listener to add.
     */
    public void addThreadResourceCleanupListener(ResourceCleanupListener tcl);

    /**
     * Remove a {@link ResourceCleanupListener}.
     *
     * @param tcl The listener to remove.
     */
    public void removeThreadResourceCleanupListener(ResourceCleanupListener tcl);

    /**
     * Notify all {@link ResourceCleanupListener}
     */
    public void cleanupThreadResource();
}
