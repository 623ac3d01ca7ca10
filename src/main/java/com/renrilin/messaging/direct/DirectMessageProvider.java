/*
 * Provides an in-process message provider that links two sessions in the same address space
 * instead of over a network. openLocalSession stores one listener, and each openRemoteSession then
 * builds a local and a remote Session, gives each one's DirectMessageSender the opposite session,
 * and notifies both listeners. The stored listener is the only shared state and is guarded by the
 * instance monitor. openLocalSession must come before any openRemoteSession, and closeLocal clears
 * the listener so it can be set again.
 */
package com.renrilin.messaging.direct;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.util.Map;

public class DirectMessageProvider implements IMessageProvider {

	/**
	 * Set by openLocalSession and cleared by closeLocal; always read or written while holding this
	 * object's lock.
	 */
	private ISessionListener localSessionListener;

	public void setSecurityProvider(ISecurityProvider sp) {
		throw new UnsupportedOperationException("DirectMessageProvider does not support setSecurityProvider()!");
	}

	public ISecurityProvider getSecurityProvider() {
		return null;
	}

	public void start() {
		// Nothing to do
	}

	public void stop() {
		// Nothing to do
	}

	public synchronized void openLocalSession(ISessionListener listener) throws IOException {
		openLocalSession(listener, null);
	}

	/**
	 * location is ignored; a second call before closeLocal throws IOException, even with the same
	 * listener.
	 */
	public synchronized void openLocalSession(ISessionListener listener, ILocation location) throws IOException {
		if (localSessionListener == null) {
			localSessionListener = listener;
		} else {
			throw new IOException("Local ISessionListener already exists! localSessionListener=" + localSessionListener + ", listener=" + listener);
		}
	}

	public Object openRemoteSession(ISessionListener listener) throws IOException {
		// a NULL location is OK
		return openRemoteSession(listener, (ILocation) null);
	}

	public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException {
		return openRemoteSession(listener, location, (Map<Object, Object>) null);
	}

	public Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> sessionData) throws IOException {
		return openRemoteSession(listener, location, null, sessionData);
	}

	/**
	 * Every shorter overload ends here with nulls; bindLocation and sessionData are never used.
	 */
	public Object openRemoteSession(ISessionListener remoteListener, ILocation location, ILocation bindLocation, Map<Object, Object> sessionData) throws IOException {
		/*
		 * bindLocation is n/a
		 */
		final ISessionListener localListener;
		synchronized (this) {
			// Copied under the lock so the listener calls below run without holding it.
			localListener = localSessionListener;
		}
		if (localListener == null) {
			throw new IOException("Local ISessionListener MISSING when trying to open 'remote' session! remoteListener=" + remoteListener);
		}
		final DirectMessageSender localSender = new DirectMessageSender();
		final DirectMessageSender remoteSender = new DirectMessageSender();

		// note that even though this session is "remote", its going into our own address space so it should go through the 'local' session we already have.
		final Session localSession = newSession(localSender, localListener);
		final Session remoteSession = newSession(remoteSender, remoteListener);

		// Cross-wiring: each sender is given the opposite session, so what one side sends is aimed
		// at the other.
		localSender.setSession(remoteSession);
		remoteSender.setSession(localSession);

		// Both sessionCreated calls run before either sessionReady, so both sessions exist before
		// a listener treats its own session as ready.
		localListener.sessionCreated(localSession);
		remoteListener.sessionCreated(remoteSession);

		localListener.sessionReady(localSession);
		remoteListener.sessionReady(remoteSession);

		return remoteSession;
	}

	private final Session newSession(DirectMessageSender sender, ISessionListener listener) {
		Session session = new Session(UniqueId.generateId(), sender, listener);
		session.setDirect(true);
		session.setMessageProvider(this);
		return session;
	}

	/**
	 * Only the closing session's listener is told; its peer session is not ended here.
	 */
	public void closeSession(Session session) {
		// Notify the listener that the session is ended
		final ISessionListener listener = session.getSessionListener();
		if (listener != null) {
			listener.sessionEnded(session);
		}
	}

	public void removeSession(Session session) {
		// Nothing to do here
	}

	/**
	 * location is ignored; existing session pairs are left alone, only new openRemoteSession calls
	 * fail until a listener is set again.
	 */
	public synchronized void closeLocal(ILocation location) {
		localSessionListener = null;
	}
}
