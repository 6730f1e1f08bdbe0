package cn.fenverel.phone.reactor.impl;

import cn.fenverel.phone.engine.HttpProxyServer;
import cn.fenverel.phone.engine.impl.DefaultHttpProxyServer;
import cn.fenverel.phone.project.Project;
import cn.fenverel.phone.project.impl.DefaultProjectImpl;
import cn.fenverel.phone.reactor.Reactor;
import cn.fenverel.phone.reactor.ReactorStatus;
import cn.fenverel.phone.reactor.exception.ReactorAbandonedException;
import cn.fenverel.phone.reactor.exception.ReactorInitException;
import cn.fenverel.phone.reactor.exception.StopReactoringExeption;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.littleshoot.proxy.impl.ThreadPoolConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The reactor: serves a project as an HTTP proxy on its port, and on a shadow port, and shares the
 * project session with the other reactors of its cluster.
 */
public class DefaultReactor implements Reactor {

	private static final Logger logger = LoggerFactory.getLogger(DefaultReactor.class);

	public static int counter = 0;
	public static int failureCount = 0;

	/** The JGroups stack of the cluster, shipped in the resources. */
	static final String CLUSTER_CONFIG = "reactor-cluster.xml";
	static final String CLUSTER_NAME = "reactor-sessions";
	/** The system property naming the cluster members; without it the reactor joins no cluster. */
	static final String CLUSTER_MEMBERS = "reactor.cluster.members";
	/** The system property with the seconds between two session broadcasts. */
	static final String CLUSTER_INTERVAL = "reactor.cluster.interval";

	private final String projectPath;
	private final boolean preview;
	private volatile Project project;
	private volatile ReactorStatus status;
	private int reactoringPort;
	private int shadowReactoringPort;
	private HttpProxyServer server;
	private HttpProxyServer shadowServer;
	private JChannel channel;
	private ScheduledExecutorService scheduler;
	private final ReactorShutdownThread shutdownHook = new ReactorShutdownThread(this);

	DefaultReactor(String projectPath, boolean preview, Project project) {
		this.projectPath = projectPath;
		this.preview = preview;
		this.project = project;
		this.reactoringPort = project.getPort();
		this.shadowReactoringPort = project.getShadowPort();
		this.status = ReactorStatus.INITIALIZED;
	}

	/**
	 * Makes a reactor for the project stored at a path (a folder or an archive file).
	 *
	 * @param preview
	 *            opens the project leniently
	 */
	public static Reactor initReactor(String projectPath, boolean preview)
			throws StopReactoringExeption, ReactorAbandonedException, ReactorInitException {
		if (StringUtils.isBlank(projectPath)) {
			throw new ReactorInitException("no project path");
		}
		Project project;
		try {
			project = DefaultProjectImpl.openProject(projectPath, preview);
		} catch (RuntimeException e) {
			throw new ReactorInitException(e.toString());
		}
		DefaultReactor reactor = new DefaultReactor(projectPath, preview, project);
		Runtime.getRuntime().addShutdownHook(reactor.shutdownHook);
		return reactor;
	}

	@Override
	public ReactorStatus getStatus() {
		return status;
	}

	@Override
	public void beginReactoring() {
		beginReactoring(reactoringPort);
	}

	@Override
	public synchronized void beginReactoring(int port) {
		if (server != null) {
			server.stop();
		}
		server = startServer(port);
		reactoringPort = server.getListenAddress().getPort();
		joinCluster();
		status = ReactorStatus.REACTORING;
		logger.info("reactoring on port " + reactoringPort);
	}

	@Override
	public synchronized void stopReactoring() {
		leaveCluster();
		if (server != null) {
			server.stop();
			server = null;
		}
		if (status == ReactorStatus.REACTORING) {
			status = ReactorStatus.STOPPED;
		}
	}

	@Override
	public synchronized void dispose() {
		if (status == ReactorStatus.DISPOSED) {
			return;
		}
		stopReactoring();
		unequipShadowReactor();
		project.dispose();
		status = ReactorStatus.DISPOSED;
		if (Thread.currentThread() != shutdownHook) {
			try {
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			} catch (IllegalStateException e) {
				// shutting down already
			}
		}
	}

	@Override
	public int getReactoringPort() {
		return reactoringPort;
	}

	/**
	 * Opens the project again from its path; the new project takes over the session of the old.
	 */
	@Override
	public synchronized void refresh() {
		Project old = project;
		Project fresh = DefaultProjectImpl.openProject(projectPath, preview);
		fresh.synchronizeStateWith(old);
		project = fresh;
		old.dispose();
	}

	/**
	 * Serves the project on a second port as well.
	 *
	 * @param port
	 *            the port, or -1 for a free one
	 * @return the port served
	 */
	@Override
	public synchronized int equipShadowReactor(int port) {
		unequipShadowReactor();
		shadowServer = startServer(port);
		shadowReactoringPort = shadowServer.getListenAddress().getPort();
		return shadowReactoringPort;
	}

	@Override
	public synchronized void unequipShadowReactor() {
		if (shadowServer != null) {
			shadowServer.stop();
			shadowServer = null;
		}
	}

	@Override
	public int getShadowReactoringPort() {
		return shadowReactoringPort;
	}

	private HttpProxyServer startServer(int port) {
		ThreadPoolConfiguration threads = new ThreadPoolConfiguration()
				.withAcceptorThreads(project.getIncomingAcceptorThreads())
				.withClientToProxyWorkerThreads(project.getIncomingWorkerThreads())
				.withProxyToServerWorkerThreads(project.getOutgoingWorkerThreads());
		return DefaultHttpProxyServer.bootstrap().withPort(port < 0 ? 0 : port)
				.withFiltersSource(new ReactorFiltersSource(this))
				.withChainProxyManager(new SpringBoardProxyManager(this))
				.withConnectTimeout(project.getConnectionTimeoutInMS())
				.withIdleConnectionTimeout(project.getIdleConnectionTimeoutInSeconds())
				.withThreadPoolConfiguration(threads)
				.withLocationHeaderQuickup(project.isLocationQuickupEnabled()).start();
	}

	/**
	 * Joins the cluster named by the members setting, adds the sessions the others send to the own and
	 * sends the own one on a schedule.
	 */
	private void joinCluster() {
		if (channel != null || StringUtils.isBlank(System.getProperty(CLUSTER_MEMBERS))) {
			return;
		}
		try {
			final JChannel ch = new JChannel(CLUSTER_CONFIG);
			ch.setReceiver(new ReceiverAdapter() {
				@Override
				public void receive(Message msg) {
					if (!msg.getSrc().equals(ch.getAddress()) && project instanceof DefaultProjectImpl) {
						((DefaultProjectImpl) project).mergeSession(msg.getBuffer());
					}
				}
			});
			ch.connect(CLUSTER_NAME);
			channel = ch;
			long interval = Long.getLong(CLUSTER_INTERVAL, 30L);
			scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.scheduleAtFixedRate(new SessionBroadcastTask(this), interval, interval, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.error("cluster not joined: " + e);
		}
	}

	private void leaveCluster() {
		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}

	static Project getProject(DefaultReactor reactor) {
		return reactor.project;
	}

	static JChannel getChannel(DefaultReactor reactor) {
		return reactor.channel;
	}

	static Reactor getReactor(DefaultReactor reactor) {
		return reactor;
	}
}
