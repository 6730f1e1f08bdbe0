package cn.fenverel.phone.extension.response;

import java.util.concurrent.Callable;

/**
 * 
 *  Plays the part of injecting running isolation context to non-IW things(e.g.,callback methods
 *  which are loaded by classloader); provide timeout mechanism to add extra layer of security for 
 *  long time-consuming methods; it also provide the method timeout duration injection
 */
public interface MethodExecutionManager{
	// A method timeout capability used to provide extra security for long time-consuming things
	<T> T executeWithTimeout(Callable<T> callableMethod) throws Exception;

	// A interface that provide capability of method timeout duration injection
	void setMethodTimeoutDurationInMilliSeconds(int mesc);
	
	// A interface that provide reverting-call capability used to retrieve iworks running isolation context (e.g.,component space context)
	void injectThreadContext(Thread thread, String threadName,ClassLoader classLoader);
}
