package cn.fenverel.phone.project.impl;

/**
 * 在线程中执行CookieHelper任务的Runnable
 */
class AsyncRunner implements Runnable {
    
    /** cookiehelper的实例 */
    final CookieHelper owner;
    
    /** 构造器 */
    AsyncRunner(CookieHelper owner) {
        this.owner = owner;
    }

    public void run() {
        CookieHelper.runAsync(owner);
    }
}
