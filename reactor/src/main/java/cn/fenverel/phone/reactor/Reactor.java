/*
 * Declares reactor operations: status, starting optionally on a given port, stopping, disposal,
 * refresh, port queries, and adding or removing a shadow reactor by port.
 */
package cn.fenverel.phone.reactor;

public interface Reactor {
    ReactorStatus getStatus();

    void beginReactoring();

    void beginReactoring(int port);

    void stopReactoring();

    void dispose();

    int getReactoringPort();

    void refresh();

    int equipShadowReactor(int port);

    void unequipShadowReactor();

    int getShadowReactoringPort();
}
