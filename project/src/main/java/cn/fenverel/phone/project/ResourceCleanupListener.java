/*
 * A single-method EventListener that receives a ResourceCleanupEvent when cleanup runs.
 */
package cn.fenverel.phone.project;

import java.util.EventListener;

public interface ResourceCleanupListener extends EventListener {
    public void cleanup(ResourceCleanupEvent evt);
}
