/*
 * Runnable that sends the reactor's project session bytes to the JGroups group, but only when the
 * channel exists, is connected and the view shows another member.
 */
package cn.fenverel.phone.reactor.impl;

import cn.fenverel.phone.project.impl.DefaultProjectImpl;

import org.jgroups.JChannel;
import org.jgroups.Message;

/**
 * 集群中有其他节点时，向其发送项目session。
 */
class SessionBroadcastTask implements Runnable {

	final DefaultReactor reactor;

	SessionBroadcastTask(DefaultReactor reactor) {
		this.reactor = reactor;
	}

	@Override
	public void run() {
		// Any failure ends this run quietly without reporting.
		try {
			JChannel channel = DefaultReactor.getChannel(reactor);
			// A view of size one holds only this node, so there is nobody to send to.
			if (channel == null || !channel.isConnected() || DefaultReactor.getChannel(reactor).getView().size() <= 1) {
				return;
			}
			// 发布session
			DefaultProjectImpl project = (DefaultProjectImpl) DefaultReactor
					.getProject((DefaultReactor) DefaultReactor.getReactor(reactor));
			byte[] bytes = project.getSession();
			if (bytes != null) {
				// A Message with a null destination goes to every group member; a null session
				// sends nothing.
				DefaultReactor.getChannel(reactor).send(new Message(null, null, bytes));
			}
		} catch (Exception e) {
		}
	}
}
