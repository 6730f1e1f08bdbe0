/*
 * Wraps a DefaultMediaManager so that its static saveCapturerContent step can be handed to a
 * thread or executor as a plain Runnable.
 */
package cn.fenverel.phone.project.impl;

/**
 * 在线程中执行DefaultMediaManager任务的Runnable
 */
class AsyncRunner implements Runnable {
    
    /** 媒体管理器的实例 */
    final DefaultMediaManager owner;
    
    /** 构造器 */
    AsyncRunner(DefaultMediaManager owner) {
        this.owner = owner;
    }

    public void run() {
        DefaultMediaManager.saveCapturerContent(owner);
    }
}
