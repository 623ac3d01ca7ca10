package com.renrilin.messaging.nio;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.messaging.proxy.ProxyAutoConfigConnection;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;
import com.renrilin.messaging.security.DHBlowfishProvider;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.net.SocketFactory;
import com.renrilin.nio.net.Factory;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supports sending and receiving messages between java VMs. This class is responsible for maintaining incoming and outgoing connections to various Locations. Messages on any connections are then
 * broken into IMessages and sent to a MessageQueue.
 * 
 */
public class MessageProvider implements IMessageProvider {

	private static final Logger log = Logger.getLogger(MessageProvider.class.getName());

	private final MessageProviderOptions options;

	private final SessionManager sessionManager;

	private final Factory connectionFactory;

	private final MessageQueue messageQueue;

	private boolean started;

	private ISecurityProvider securityProvider;

	// if true, all connections are set to discardable
	private boolean discardMessages = false;

	// gives the PAC file outgoing connections go through, or null to connect directly
	private Supplier<ProxyAutoConfig> proxyAutoConfig;

	public MessageProvider() {
		this(new MessageProviderOptions());
	}

	public MessageProvider(MessageProviderOptions options) {
		log.info("MessageProvider(): options=" + options);
		this.options = options;
		this.connectionFactory = new Factory(options.name);
		connectionFactory.setConnectionType(MessageConnection.class);
		connectionFactory.setConnectionType(MessageConnection.class);
		connectionFactory.getChannelFactory().setSocketReceiveBufferSize(options.socketReceiveBufferSize);
		connectionFactory.getChannelFactory().setSocketSendBufferSize(options.socketSendBufferSize);
		connectionFactory.getChannelFactory().setTrafficClass(options.trafficClass);
		connectionFactory.getChannelFactory().setTcpNoDelay(options.tcpNoDelay);

		this.sessionManager = new SessionManager(this, options.watchNetworkInterfaces);
		this.messageQueue = new MessageQueue(options.name, options.numWorkers);
		if (options.securityEnabled) {
			// Start the default DH Blowfish security provider
			setSecurityProvider(new DHBlowfishProvider());
		}
		if (options.discardMessages) {
			discardMessages = true;
		}
	}

	boolean isDiscardMessages() {
		return discardMessages;
	}

	public void logSocketDefaults() {
		try {
			final Socket socket = connectionFactory.getChannelFactory().socket();
			log.info("MessageProvider(): Default Socket settings:" + SocketFactory.getSocketDetail(socket));
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the ISecurityProvider for this MessageProvider.
	 * 
	 * @param sp
	 */
	public void setSecurityProvider(ISecurityProvider sp) {
		securityProvider = sp;
	}

	public void setProxyAutoConfig(Supplier<ProxyAutoConfig> proxyAutoConfig) {
		this.proxyAutoConfig = proxyAutoConfig;
	}

	public ISecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	/**
	 * @return the inboundMessageBufferSize
	 */
	public int getInboundMessageBufferSize() {
		return options.inboundMessageBufferSize;
	}

	/**
	 * @return the outboundMessageBufferSize
	 */
	public int getOutboundMessageBufferSize() {
		return options.outboundMessageBufferSize;
	}

	/**
	 * @return the siteLocalInboundMessageBufferSize
	 */
	public int getSiteLocalInboundMessageBufferSize() {
		return options.siteLocalInboundMessageBufferSize;
	}

	/**
	 * @return the siteLocalOutboundMessageBufferSize
	 */
	public int getSiteLocalOutboundMessageBufferSize() {
		return options.siteLocalOutboundMessageBufferSize;
	}

	public synchronized void start() {
		if (!started) {
			messageQueue.start();

			connectionFactory.start();

			started = true;
		}
	}

	public synchronized void stop() {
		if (started) {
			sessionManager.close();

			messageQueue.close();

			connectionFactory.stop();

			started = false;
		}
	}

	public void openLocalSession(ISessionListener listener, ILocation location) throws IOException {
		final MessageConnectionHandler handler = new MessageConnectionHandler(listener, this, null);
		connectionFactory.listen(handler, location.getAddress(), location.getPort());
	}

	public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException {
		return openRemoteSession(listener, location, (Map<Object, Object>) null);
	}

	public Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> sessionData) throws IOException {
		return openRemoteSession(listener, location, null, sessionData);
	}

	public Object openRemoteSession(ISessionListener listener, ILocation location, ILocation bindLocation, Map<Object, Object> sessionData) throws IOException {
		final MessageConnectionHandler handler = new MessageConnectionHandler(listener, this, sessionData);

		final InetSocketAddress remoteAddress = new InetSocketAddress(location.getAddress(), location.getPort());
		if (bindLocation != null) {
			final InetSocketAddress bindAddress = new InetSocketAddress(bindLocation.getAddress(), bindLocation.getPort());
			return connectionFactory.connect(handler, remoteAddress, bindAddress);
		}
		final ProxyAutoConfig pac = proxyAutoConfig != null ? proxyAutoConfig.get() : null;
		if (pac != null) {
			final ProxyAutoConfigConnection c = new ProxyAutoConfigConnection(location, handler, connectionFactory, pac);
			c.connect();
			return c;
		}
		return connectionFactory.connect(handler, remoteAddress);
	}

	Session newSession(IMessageSender sender, ISessionListener listener) {
		final Session s = new Session(UniqueId.generateId(), sender, listener);
		final IMessageFactory factory = new MessageFactory();

		// Add the ClassMessage type
		final ClassMessage c = new ClassMessage();
		factory.addType(c.getRemoteId(), ClassMessage.class);

		// Add session
		s.setMessageFactory(factory);
		s.setMessageProvider(this);
		sessionManager.addSession(s);
		return s;
	}

	MessageQueue getMessageQueue() {
		return messageQueue;
	}

	public void closeSession(Session session) {
		if (sessionManager.removeSession(session)) {
			final MessageConnection c = (MessageConnection) session.getMessageSender();
			connectionFactory.close(c);
		} else {
			if (log.isLoggable(Level.FINER)) {
				log.finer("Session NOT found when closing - session=" + session);
			}
		}
	}

	public void removeSession(Session session) {
		sessionManager.removeSession(session);
	}

	public void closeLocal(ILocation location) {
		connectionFactory.cancelListen(location.getAddress(), location.getPort());
	}

	// STATISTICS

	/**
	 * Return the receive rate (in bytes per second)
	 */
	public double getReceiveRate() {
		return connectionFactory.getReadRate();
	}

	/**
	 * Return the average receive rate (in bytes per second)
	 */
	public double getAverageReceiveRate() {
		return connectionFactory.getAverageReadRate();
	}

	/**
	 * Return the send rate (in bytes per second)
	 */
	public double getSendRate() {
		return connectionFactory.getWriteRate();
	}

	/**
	 * Return the average send rate (in bytes per second)
	 */
	public double getAverageSendRate() {
		return connectionFactory.getAverageWriteRate();
	}

	/**
	 * Sets a bandwidth limit for this provider (send only)
	 * 
	 * @param bytesPerSecond the maximum number of bytes per second to send.
	 */
	public void setSendRateLimit(long bytesPerSecond) {
		connectionFactory.setWriteRateLimit(bytesPerSecond);
	}

	/**
	 * @return the maximum number of bytes per second allowed to be sent.
	 */
	public long getSendRateLimit() {
		return connectionFactory.getWriteRateLimit();
	}

	/**
	 * Get the connection factory created by this provider
	 */
	public Factory getFactory() {
		return connectionFactory;
	}

	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("MessageProvider[ ");
		buffer.append("started=").append(started);
		buffer.append(", sessions=").append(sessionManager.size());
		buffer.append(" ]");
		return buffer.toString();
	}
}
