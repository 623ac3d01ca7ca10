package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.peer.event.ConnectAttemptCycleFailedEvent;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Remote peer (representing server or client)
 */
public class RemotePeer implements MessageConstants {

	private static final Logger log = Logger.getLogger(RemotePeer.class.getName());

	static final int DEFAULT_PORT = 4242;

	private static final long MIN_RETRY = 30000;
	private static final long MAX_RETRY = 600000;

	private static final long RANDOM_MIN_RETRY = 60000;
	private static final long RANDOM_MAX_RETRY = 600000;

	private static final long SAFEGUARD_RETRY = 600000;
	private static final long SAFEGUARD_MAX_ATTEMPTS_RETRY = 3600000;

	private static final long CONNECTING_DELAY = 300000; // 5 minutes. Cancel a connect and retry if it hasn't been connected to in this timeframe.
	private static final long KEEP_ALIVE_SEND_DELAY = 300000; // Send a keep alive request if not sent one in this many ms.
	private static final long MISSED_KEEP_ALIVE_DELAY = 1500000; // If no messages or keep alive responses are received by this time, then disconnect.

	public static final long CONNECT_TIMEOUT = 5000; // Time to wait for connection before abandoning and then retrying... 5
														// seconds.
	private static final long MAX_CONNECT_TIMEOUT = 30000; // Maximum time to wait for connection

	/**
	 * Connection state
	 */
	enum State {
		NEW, DISCONNECTED, CONNECTED, CONNECTING, TRAVERSING
	}

	/**
	 * Connect methods
	 */
	enum Mode {
		HOST, PUBLIC, TRAVERSE
	}

	private Mode connectMode = Mode.HOST;

	/**
	 * Current state
	 */
	private State connectState = State.NEW;

	/**
	 * Parent
	 */
	private final Peer parent;

	/**
	 * Connect location
	 */
	private PeerLocation location;

	/**
	 * Proxy location (may be null)
	 */
	private PeerLocation proxyLocation;

	/**
	 * True until the first successful connection
	 */
	private boolean firstConnect = true;

	/**
	 * Connect to this peer? This may be true even if a connection has never been made.
	 */
	private boolean reconnectable = true;

	/**
	 * Passive peer flag
	 */
	private boolean passive = false;

	/**
	 * Messaging session
	 */
	private Session session;

	/**
	 * Last time of connecting
	 */
	private long connectingTime;

	/**
	 * Last time of connection
	 */
	private long connectedTime;

	/**
	 * Number of connect attempts (since last successful connection)
	 */
	private int connectAttempts;

	/**
	 * Last time disconnected
	 */
	private long disconnectedTime;

	/**
	 * Reflector that allowed session to be established or used to communicate
	 */
	private ILocation reflectorLocation;

	/**
	 * Cached retry delay for random algorithm
	 */
	private long retryDelay;

	/**
	 * Last activity time of a connect state change. Used to cancel connects that have stalled.
	 */
	private long connectActivityTime = System.currentTimeMillis();

	/**
	 * Time we last sent a keep alive request to the server.
	 */
	private long keepAliveSentTime;

	/**
	 * Environment's public address if available.
	 */
	private ILocation publicLocation;

	private NATConnector natConnector;

	RemotePeer(Peer parent, PeerLocation location) {
		this.parent = parent;
		this.location = location;
		this.natConnector = new NATConnector(this);
	}

	/**
	 * @return the passive
	 */
	public boolean isPassive() {
		return passive;
	}

	/**
	 * @param passive to set
	 */
	public void setPassive(boolean passive) {
		this.passive = passive;
	}

	/**
	 * @return the delay in millis for reconnecting to this RemotePeer.
	 */
	private final long getDelay() {
		// Every branch below overwrites this -1; a result of 0 makes shouldConnect connect at
		// once.
		long delay = -1;
		int attempts = getConnectAttempts();

		if (firstConnect) {
			// Never been connected
			long retry = MIN_RETRY * attempts;
			delay = Math.min(retry, MAX_RETRY);
			if (log.isLoggable(Level.FINEST)) {
				log.finest("RP:: RemotePeer has never been connected. delay=" + delay + ", " + this);
			}

		} else if (isHost() && parent.getPeerGroup().isRandomRetryDelay()) {
			// Use a random delay between min and max, chosen once per peer rather than per retry.
			if (retryDelay < RANDOM_MIN_RETRY) {
				retryDelay = generateRandomDelay();
				log.info("New retryDelay=" + retryDelay);
			}

			delay = Math.min(retryDelay, RANDOM_MAX_RETRY);
			if (log.isLoggable(Level.FINEST)) {
				log.finest("RP:: RemotePeer(HOSTED) was previously connected. delay=" + delay + ", " + this);
			}

		} else {
			// Not a host, or random retry is not enabled
			long retry = MIN_RETRY * (attempts + 1);
			delay = Math.min(retry, MAX_RETRY);
			if (log.isLoggable(Level.FINEST)) {
				log.finest("RP:: RemotePeer was previously connected. delay=" + delay + ", " + this);
			}
		}
		return delay;
	}

	private static long generateRandomDelay() {
		// nextInt(540000) yields 0..539999, so the result lies in 60000..599999, inside the random
		// min/max bounds.
		Random random = new Random();
		int randomDelay = random.nextInt((int) (RANDOM_MAX_RETRY - RANDOM_MIN_RETRY));
		return RANDOM_MIN_RETRY + randomDelay;
	}

	private static String fullAddress(ILocation loc) {
		// Null locations print as "na", so toString never fails on an unset address.
		return loc != null ? loc.getFullAddress() : "na";
	}

	/**
	 * @return is this a 'host'?
	 */
	public boolean isHost() {
		return location.isHost();
	}

	public boolean isReconnectable() {
		return reconnectable;
	}

	public void setReconnectable(boolean reconnectable) {
		this.reconnectable = reconnectable;
	}

	/**
	 * @return last activity time. Note that on a connect state change this is reset
	 */
	long getLastActivityTime() {
		// A connect state change counts as activity even when the session has been idle or is
		// absent.
		return Math.max(connectActivityTime, (session != null) ? session.getLastActivityTime() : 0);
	}

	void setKeepAliveSentTime() {
		this.keepAliveSentTime = System.currentTimeMillis();
	}

	/**
	 * Set messaging session.
	 * 
	 * @param session to set
	 * @return true if success, false if open session exists
	 */
	final boolean setSession(Session session) {
		// Only a still-open session with a different id blocks the swap; a null, closed or same-id
		// current session is replaced, and null clears it.
		if (this.session != null && session != null && !this.session.isClosed()
				&& this.session.getSessionId() != session.getSessionId()) {
			log.warning("RP:setSession(): Open session already exists, ignoring session=" + session + ", " + this);
			return false;
		}
		this.session = session;
		if (session != null) {
			// Back-reference so code holding only the Session can reach this peer.
			session.put("REMOTE_PEER", this);
		}
		return true;
	}

	final boolean isTraversing() {
		return connectState == State.TRAVERSING;
	}

	final boolean isConnecting() {
		return connectState == State.CONNECTING;
	}

	long getConnectTimeout() {
		long timeout;
		// If this is a host, then give it a lot of time to connect.
		if (isHost()) {
			timeout = MAX_CONNECT_TIMEOUT;
		} else {
			// Increase the connect timeout based upon how many times we failed to connect.
			timeout = Math.min(CONNECT_TIMEOUT * (1 + getConnectAttempts()), MAX_CONNECT_TIMEOUT);
		}
		return timeout;
	}

	/**
	 * @return true if we should send a keep alive request to the server. False under all other conditions.
	 */
	boolean shouldSendKeepAlive() {
		if (isConnected()) {
			// keepAliveSentTime is 0 after resetConnectAttempts, so the first check after
			// connecting always asks for a keep alive.
			long duration = System.currentTimeMillis() - keepAliveSentTime;
			if (duration > KEEP_ALIVE_SEND_DELAY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if we should disconnect a host connection that is apparently alive but has not sent any keep alive messages.
	 * 
	 * @return true if nothing has been read for some time
	 */
	boolean shouldDisconnectSilent() {
		// Local copy, because setState(DISCONNECTED) can null the field between the check and the
		// calls below.
		Session current = session;
		if (current != null && isConnected()) {
			long missedKeepAliveDelay = MISSED_KEEP_ALIVE_DELAY;
			long now = System.currentTimeMillis();
			// connectedTime of 0 means never connected; a link gets 25 minutes after connecting
			// before silence is judged, and an active session is never cut here.
			if (connectedTime > 0 && (now - connectedTime > missedKeepAliveDelay)) {
				boolean active = current.isActive();

				if (!active) {
					boolean noData = (now - current.getLastReadTime()) > missedKeepAliveDelay;
					if (noData) {
						return true;
					}
				} else if (log.isLoggable(Level.FINER)) {
					log.finer("RP:: Message(s) active. " + this);
				}
			}
		}
		return false;
	}

	/**
	 * Check if we should cancel a connect that has stalled.
	 * 
	 * @return true if we need to cancel
	 */
	boolean shouldDisconnectStalled() {
		// Inactivity restarts at every state change, so this measures time since entering
		// CONNECTING or TRAVERSING.
		return (isConnecting() || isTraversing()) && getInactivity() > CONNECTING_DELAY;
	}

	/**
	 * Check if we should connect to this peer (if disconnected or new)
	 * 
	 * @param maxAttempts maximum number of failed attempts. Can be zero (or less) for infinite retry.
	 * @return true if a connection attempt should be made
	 */
	synchronized boolean shouldConnect(int maxAttempts) {
		// This RemotePeer may connect if it is a new connection
		// OR
		// 1. It is disconnected AND
		// 2. reconnectable is on
		if ((connectState == State.NEW) || (reconnectable && isDisconnected())) {

			if (log.isLoggable(Level.FINER)) {
				log.finer("RP:RemotePeer shouldConnect() mode = " + connectMode + ", reconnectable=" + reconnectable
						+ ", maxAttempts=" + maxAttempts + ", " + this);
			}

			switch (connectMode) {
				// maxAttempts only limits non-host peers; hosts retry without limit.
				case HOST:
					if (!isHost()) {
						if ((maxAttempts > 0) && (connectAttempts >= maxAttempts)) {
							// Even past maxAttempts, a retry is allowed once an hour has passed
							// since the last CONNECTING; a connectingTime of 0 always qualifies.
							if (getLastConnectingDuration() > SAFEGUARD_MAX_ATTEMPTS_RETRY) {
								// This connection should have been tried long since.
								log.fine("RP:: Max attempts safeguard time reached. maxAttempts=" + maxAttempts
										+ ", lastConnectingDuration=" + getLastConnectingDuration() + ", " + this);
								return true;
							}
							if (log.isLoggable(Level.FINER)) {
								log.finer("RP:RemotePeer shouldConnect() max attempts reached, skip. maxAttempts="
										+ maxAttempts + ", " + this);
							}
							break;
						}
					}

					long inactivity = getInactivity();
					long delay = getDelay();
					// True means the delay has not yet elapsed; the safeguard still forces a
					// connect after 10 minutes without activity or without a connect attempt.
					if (delay != 0 && (delay <= -1 || inactivity <= delay)) {
						if (inactivity > SAFEGUARD_RETRY || getLastConnectingDuration() > SAFEGUARD_RETRY) {
							log.fine("RP:: RemotePeer connect has not been attempted for the maximum retry delay so try now. maxAttempts="
									+ maxAttempts + ", " + this);
							return true;
						}
						// Otherwise the delay has not been reached yet, so skip.
						break;
					}

					if (log.isLoggable(Level.FINER)) {
						log.finer("RP:: RemotePeer delay reached so trying now. maxAttempts=" + maxAttempts + ", " + this);
					}

					return true;

				case PUBLIC:
				// Public and traverse attempts follow a failed host cycle and are tried without
				// delay.
				case TRAVERSE:
					return true;
			}
		}
		return false;
	}

	final NATConnector getNATConnector() {
		return natConnector;
	}

	final State getState() {
		return connectState;
	}

	final synchronized void setState(State connectState) throws InvalidConnectStateException {
		// Setting the current state again changes nothing, including the activity timestamp.
		if (this.connectState != connectState) {
			long now = System.currentTimeMillis();
			if (connectState == State.CONNECTING) {
				// CONNECTING is only legal from NEW or DISCONNECTED.
				if (!isDisconnected()) {
					throw new InvalidConnectStateException("RP:: Illegal CONNECTING state attempt " + this);
				}
				connectingTime = now;

				// Only HOST-mode attempts are counted, so one HOST, PUBLIC, TRAVERSE cycle adds
				// one attempt.
				if (connectMode == Mode.HOST) {
					connectAttempts++;
				}

			} else if (connectState == State.TRAVERSING) {
				if (isConnected()) {
					throw new InvalidConnectStateException(
							"RP:: Illegal TRAVERSING state attempt, already connected " + this);
				}
				setMode(Mode.TRAVERSE);

			} else if (connectState == State.CONNECTED) {
				// A null session is accepted here; only a closed one is rejected.
				if (session != null && session.isClosed()) {
					throw new InvalidConnectStateException(
							"RP:: Illegal CONNECTED state attempt, session is closed " + this);
				}
				connectedTime = now;
				resetConnectAttempts();
				setMode(Mode.HOST);
				// Forces a fresh random delay to be drawn after the next disconnect.
				retryDelay = 0L;

				// Clear flags
				firstConnect = false;
				disconnectedTime = 0;

			} else if (connectState == State.DISCONNECTED) {
				// DISCONNECTED needs the session null or closed; the reference is then dropped.
				if (session != null && !session.isClosed()) {
					throw new InvalidConnectStateException(
							"RP:: Illegal DISCONNECTED state attempt, session is open " + this);
				}
				session = null;
				disconnectedTime = now;
				// Don't reset connect attempts as we want to keep the stats on how many times we try...
			}
			// Updated on every change; getInactivity and stalled-connect checks depend on it.
			connectActivityTime = now;
			State oldState = this.connectState;
			this.connectState = connectState;

			// Log state change
			if (isConnected() || oldState == State.CONNECTED) {
				log.fine("RP:: STATE CHANGE " + this);
			} else {
				log.finer("RP:: STATE CHANGE " + this);
			}

		} else {
			log.finer("RP:: Connect state already set - connectState=" + connectState + ", " + this);
		}
	}

	Mode getMode() {
		return connectMode;
	}

	synchronized void setMode(Mode connectMode) {
		assert connectMode != Mode.HOST || connectMode != Mode.PUBLIC || connectMode != Mode.TRAVERSE : "Illegal connect mode "
				+ connectMode;
		this.connectMode = connectMode;
	}

	/**
	 * Notify us that a connect cycle has failed. This depends upon what we were doing...
	 */
	synchronized void connectionFailed() {
		// Can occur when connecting, or when recently disconnected
		if (isDisconnected()) {
			boolean cycleFailed = false;
			boolean wakeupRemotePeerList = false;
			switch (connectMode) {
				case PUBLIC:
					if (!isHost()) {
						// This is not a hosted client so try to traverse
						log.finer("RP:: connectionFailed()PUBLIC: setting to TRAVERSE - " + this);
						setMode(Mode.TRAVERSE);
						wakeupRemotePeerList = true;
					} else {
						// Hosted so keep trying
						log.finer("RP:: connectionFailed()PUBLIC: 'hosted' peer, go back to HOST connect mode - " + this);
						setMode(Mode.HOST);
						cycleFailed = true;
					}
					break;

				case TRAVERSE:
					log.finer("RP:: connectionFailed()TRAVERSE: setting to HOST - " + this);
					setMode(Mode.HOST);
					cycleFailed = true;
					break;

				case HOST:
					// All normal connectMode failed, so try public if set
					ILocation lHostLocation = getLocation();

					ILocation pubLoc = getPublicLocation();
					// A null host location never matches, so any public address with a port counts
					// as different.
					if (pubLoc != null && !pubLoc.getFullAddress()
							.equalsIgnoreCase(lHostLocation != null ? lHostLocation.getFullAddress() : null) && pubLoc
							.getPort() > 0) {
						// The public address is different from the connect location.
						log.finer("RP:: connectionFailed()HOST: setting to PUBLIC - " + this);
						setMode(Mode.PUBLIC);
					} else if (!isHost()) {
						log.finer("RP:: connectionFailed()HOST: setting to TRAVERSE - " + this);
						setMode(Mode.TRAVERSE);
					} else {
						// Hosted so keep trying
						log.finer("RP:: connectionFailed()HOST: keep as HOST connect mode - " + this);
						cycleFailed = true;
					}
					wakeupRemotePeerList = true;
					break;
			}
			if (cycleFailed) {
				parent.publish(new ConnectAttemptCycleFailedEvent(parent, this));
			}
			if (wakeupRemotePeerList) {
				parent.getPeerGroup().wakeup();
			}
		} else {
			log.finer("RP:: connectionFailed(): RemotePeer is not disconnected or we haven't tried connect mode! " + this);
		}
	}

	public long getGuid() {
		return location.getPeerId();
	}

	public PeerLocation getLocation() {
		return location;
	}

	public boolean isAddressDifferent(Location anotherLocation) {
		String address = anotherLocation.getAddress();
		boolean different = LangUtils.hasValue(address) && !"0.0.0.0".equals(address) && !anotherLocation
				.equals(getLocation());
		return different;
	}

	public boolean isPublicAddressDifferent(ILocation anotherPublicLocation) {
		boolean publicDifferent = false;
		// Both null means not different; exactly one null means different.
		if (anotherPublicLocation != null) {
			ILocation existingPubLoc = getPublicLocation();
			if (existingPubLoc == null || !anotherPublicLocation.equals(existingPubLoc)) {
				publicDifferent = true;
			}
		} else if (getPublicLocation() != null) {
			publicDifferent = true;
		}
		return publicDifferent;
	}

	public boolean isEitherAddressDifferent(Location anotherLocation, ILocation anotherPublicLocation) {
		boolean different = isAddressDifferent(anotherLocation);
		boolean publicDifferent = isPublicAddressDifferent(anotherPublicLocation);
		return different || publicDifferent;
	}

	public void setLocation(PeerLocation location) {
		this.location = location;
	}

	public PeerLocation getProxyLocation() {
		return proxyLocation;
	}

	public void setProxyLocation(PeerLocation proxyLocation) {
		this.proxyLocation = proxyLocation;
	}

	/**
	 * Force a reconnect attempt, even if one is scheduled
	 */
	public void connectForced() throws InvalidConnectStateException {

		// Stop any NAT activity
		natConnector.stopAllContinuations();

		// Reset back to host if traversing
		if (connectMode == Mode.TRAVERSE) {
			setMode(Mode.HOST);
		}

		// With attempts at 0 and firstConnect set, getDelay returns 0, so shouldConnect allows an
		// immediate attempt.
		resetConnectAttempts();
		firstConnect = true;
		// NEW is accepted from any state without the session checks the other states apply.
		setState(State.NEW);

		// Wake up the peer group so the connect is attempted
		parent.getPeerGroup().wakeup();
	}

	/**
	 * Disconnect, but allow a reconnect in future
	 */
	public void disconnect() {
		// Called outside the lock on this peer.
		parent.getConnector().cancelConnect(this);
		synchronized (this) {
			if (session != null && !session.isClosed()) {
				// The state is not changed here while a session is open; setState(DISCONNECTED)
				// would throw until it is closed.
				session.close();
			} else {
				try {
					// No session is open, so just mark as disconnected. Connect attempts are kept.
					setState(State.DISCONNECTED);
				} catch (InvalidConnectStateException e) {
					log.warning("RP:: disconnect()- Invalid connect state " + e);
				}
			}
		}
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Get Peer parent
	 * 
	 * @return parent Peer
	 */
	public Peer getParent() {
		return parent;
	}

	public long getNextRetryTime() {
		return getLastActivityTime() + getDelay();
	}

	/**
	 * @param message to send
	 * @throws PeerException on error
	 */
	public final void sendMessage(IMessage message) throws PeerException {
		Session current = session;
		if (current != null && !current.isClosed()) {
			try {
				current.sendMessage(message);
			} catch (MessagingClosed e) {
				// A closed messaging layer tears down this peer before reporting it unavailable;
				// other messaging errors leave the connection as is.
				log.fine("RP:: Peer messaging is closed. Closing remote peer. " + this);
				disconnect();
				throw new PeerUnavailableException();
			} catch (MessageException e) {
				throw new PeerException("RP:: MessageException sending message=" + message + ", " + e + " " + this, e);
			}
		} else {
			throw new PeerUnavailableException();
		}
	}

	/**
	 * @param message to send
	 * @throws PeerException on error
	 */
	public final void sendRequest(IRequestMessage message) throws PeerException {
		sendRequest(message, null);
	}

	/**
	 * @param message Request message
	 * @param context Arbitrary context to be passed to the receiver
	 * @throws PeerException If we have unable to send the request due to a messaging exception.
	 */
	public final void sendRequest(IRequestMessage message, Object context) throws PeerException {
		// A context that can receive responses is also used as the receiver.
		if (context instanceof IMessageReceiverProxyTarget) {
			sendRequest(message, (IMessageReceiverProxyTarget) context, context);
		} else {
			sendRequest(message, null, context);
		}
	}

	/**
	 * @param message Request message
	 * @param receiver Receiver of the response
	 * @param context Arbitrary context to be passed to the receiver
	 * @throws PeerException If we have unable to send the request due to a messaging exception.
	 */
	public final void sendRequest(IRequestMessage message, IMessageReceiverProxyTarget receiver, Object context)
			throws PeerException {
		Session current = session;
		if (current != null && !current.isClosed()) {
			try {

				current.sendRequest(message, receiver, context);

			} catch (MessagingClosed e) {
				log.fine("RP:: Peer messaging is closed. Closing remote peer. " + this);
				disconnect();
				throw new PeerUnavailableException();
			} catch (MessageException e) {
				throw new PeerException("RP:: MessageException sending request=" + message + ", " + e + " " + this, e);
			}
		} else {
			throw new PeerUnavailableException();
		}
	}

	public int getConnectAttempts() {
		return connectAttempts;
	}

	public void resetConnectAttempts() {
		connectAttempts = 0;
		// Clearing this makes the next shouldSendKeepAlive check return true once connected.
		keepAliveSentTime = 0;
	}

	public long getConnectedTime() {
		return connectedTime;
	}

	public final boolean isConnected() {
		return connectState == State.CONNECTED;
	}

	public final boolean isDisconnected() {
		return connectState == State.NEW || connectState == State.DISCONNECTED;
	}

	public ILocation getPublicLocation() {
		return publicLocation;
	}

	public void setPublicLocation(ILocation publicLocation) {
		this.publicLocation = publicLocation;
	}

	public ILocation getReflectorLocation() {
		return reflectorLocation;
	}

	public void setReflectorLocation(ILocation reflectorLocation) {
		this.reflectorLocation = reflectorLocation;
	}

	/**
	 * @return amount of time since this RemotePeer has shown activity
	 */
	public long getInactivity() {
		return System.currentTimeMillis() - getLastActivityTime();
	}

	/**
	 * @return amount of time that we've been last trying to connect
	 */
	public long getLastConnectingDuration() {
		// With connectingTime still 0 this is the full epoch time, which exceeds every safeguard
		// threshold.
		return System.currentTimeMillis() - connectingTime;
	}

	public long getDisconnectedTime() {
		return disconnectedTime;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RemotePeer-[guid=");
		sb.append(getGuid());
		if (isHost()) {
			sb.append(", server=true");
		}
		if (passive) {
			sb.append(", passive=true");
		}
		sb.append(", state=").append(connectState);
		sb.append(", mode=").append(connectMode);
		sb.append(", location=").append(fullAddress(location));
		sb.append(", public=").append(fullAddress(publicLocation));
		sb.append(", connecting=").append(Time.getTimeString(connectingTime));
		sb.append(", connected=").append(Time.getTimeString(connectedTime));
		if (disconnectedTime > 0) {
			sb.append(", disconnected=").append(Time.getTimeString(disconnectedTime));
		}
		sb.append(", attempts=").append(connectAttempts);
		sb.append(", connectActivity=").append(Time.getTimeString(connectActivityTime));
		sb.append(", keepAliveSent=").append(Time.getTimeString(keepAliveSentTime));
		sb.append(", retryDelay=").append(retryDelay);
		sb.append(", reflector=").append(fullAddress(reflectorLocation));
		sb.append(", #nat=").append(natConnector.size());
		sb.append(", session=").append(session);
		sb.append("]");
		return sb.toString();
	}
}
