/*
 * An EventObject whose only content is its source, passed to cleanup listeners.
 */
package cn.fenverel.phone.project;

import java.util.EventObject;

public class ResourceCleanupEvent extends EventObject {

    public ResourceCleanupEvent(Object source) {
        super(source);
    }
}
