/*
 * Keeps a list of cleanup listeners. On cleanupThreadResource it calls them in registration order,
 * each with a fresh event whose source is this manager. When the mode flag is nonzero, only the
 * first listener is called.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.project.ResourceCleanupEvent;
import cn.fenverel.phone.project.ResourceCleanupListener;
import cn.fenverel.phone.project.ThreadResourceManager;

import java.util.ArrayList;
import java.util.List;

public class ProjectThreadResourceManager
implements ThreadResourceManager {
    /**
     * The ArrayList keeps duplicates: a listener added twice is called twice, and one remove drops
     * only its first entry.
     */
    private List listeners = new ArrayList();

    @Override
    public void addThreadResourceCleanupListener(ResourceCleanupListener resourceCleanupListener) {
        this.listeners.add(resourceCleanupListener);
    }

    @Override
    public void removeThreadResourceCleanupListener(ResourceCleanupListener resourceCleanupListener) {
        this.listeners.remove(resourceCleanupListener);
    }

    @Override
    public void cleanupThreadResource() {
        int mode = SmartCookieDecoder.mode;
        for (ResourceCleanupListener resourceCleanupListener : (List<ResourceCleanupListener>) this.listeners) {
            resourceCleanupListener.cleanup(new ResourceCleanupEvent(this));
            if (mode == 0) continue;
            break;
        }
    }
}
