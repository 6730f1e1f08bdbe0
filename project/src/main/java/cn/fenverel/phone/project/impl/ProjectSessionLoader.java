/*
 * Runnable that calls the project's session loading with its session source and current session,
 * printing any exception instead of letting it end the thread.
 */
package cn.fenverel.phone.project.impl;

class ProjectSessionLoader
implements Runnable {
    final DefaultProjectImpl project;

    ProjectSessionLoader(DefaultProjectImpl defaultProjectImpl) {
        this.project = defaultProjectImpl;
    }

    @Override
    public void run() {
        try {
            DefaultProjectImpl.loadSession(this.project, DefaultProjectImpl.getSessionSource(this.project), this.project.getSession());
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
