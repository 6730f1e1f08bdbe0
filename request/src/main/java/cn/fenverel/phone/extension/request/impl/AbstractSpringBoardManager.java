/*
 * Answers the public lookup of usable SpringBoard entries by calling the subclass's
 * getUsableSpringBoardsWithTimeout. When a MethodExecutionManager has been set, that call runs
 * through its executeWithTimeout inside a Callable; otherwise it runs directly. Any exception is
 * logged and the caller receives null.
 */
package cn.fenverel.phone.extension.request.impl;

import cn.fenverel.phone.extension.request.SpringBoard;
import cn.fenverel.phone.extension.request.SpringBoardManager;
import cn.fenverel.phone.extension.response.MethodExecutionManager;

import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSpringBoardManager implements SpringBoardManager {
    private static final Logger logger = LoggerFactory.getLogger(AbstractSpringBoardManager.class);
    protected MethodExecutionManager methodExecuteManager = null;

    /**
     * Only the first non-null manager is kept; later calls are ignored, while passing null leaves
     * the field unset for a later call.
     */
    public final void setMethodExecutionManager(MethodExecutionManager methodExeManager) {
        if (methodExecuteManager == null) {
            methodExecuteManager = methodExeManager;
        }
    }

    @Override
    public abstract List<SpringBoard> getUsableSpringBoardsWithTimeout(final String reqUri, final long reqCnts);

    @Override
    public final List<SpringBoard> getUsableSpringBoards(final String reqUri, final long reqCnts) {
        List<SpringBoard> sbList = null;
        // Any exception from the executor or lookup is logged, and callers get null.
        try {
            if (methodExecuteManager != null) {
                sbList = methodExecuteManager.executeWithTimeout(new Callable<List<SpringBoard>>() {
                    @Override
                    public List<SpringBoard> call() throws Exception {
                        // Tags the thread running the Callable with this manager's toString and
                        // class loader before the subclass lookup.
                        methodExecuteManager.injectThreadContext(Thread.currentThread(),
                                AbstractSpringBoardManager.this.toString(),
                                AbstractSpringBoardManager.this.getClass().getClassLoader());
                        return getUsableSpringBoardsWithTimeout(reqUri, reqCnts);
                    }
                });
            } else {
                // Without a manager there is no timeout wrapper, so the lookup runs on the
                // caller's thread.
                sbList = getUsableSpringBoardsWithTimeout(reqUri, reqCnts);
            }
        } catch (Exception ex) {
            logger.error(ex.toString());
        }
        return sbList;
    }
}
