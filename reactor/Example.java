import cn.fenverel.phone.reactor.Reactor;
import cn.fenverel.phone.reactor.impl.DefaultReactor;

/**
 * Starts a reactor for a project folder through DefaultReactor's public calls, in the order of
 * ReactorEntry.start, and serves until the program is stopped (its shutdown hook disposes the
 * reactor). Usage: java -cp CLASSPATH Example.java PROJECT_DIR PORT
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Reactor reactor = DefaultReactor.initReactor(args[0], false);
		int shadowPort = reactor.equipShadowReactor(reactor.getShadowReactoringPort());
		reactor.beginReactoring(Integer.parseInt(args[1]));
		System.out.println("reactoring on port " + reactor.getReactoringPort() + ", shadow port " + shadowPort);
		Thread.currentThread().join();
	}
}
