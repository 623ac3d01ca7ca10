package com.renrilin.messaging;

import com.renrilin.messaging.security.ISecurityProvider;

import java.io.IOException;
import java.util.Map;

/**
 * IMessageProvider is the main facade for a message provider. The general lifecycle is that an implementation is
 * instantiated and started and then used to open sessions.
 */
public interface IMessageProvider {

  /**
   * Per the lifecycle, start before opening sessions with the methods below.
   */
  void start();

  void stop();

  void openLocalSession(ISessionListener listener, ILocation listenLocation) throws IOException;

  Object openRemoteSession(ISessionListener listener, ILocation remoteLocation) throws IOException;

  Object openRemoteSession(ISessionListener listener, ILocation remoteLocation, Map<Object, Object> container) throws IOException;

  Object openRemoteSession(ISessionListener listener, ILocation localLocation, ILocation remoteLocation, Map<Object, Object> container)
      throws IOException;

  /**
   * Session.close calls this once, before closing that session's sender.
   */
  void closeSession(Session session);

  void removeSession(Session session);

  void closeLocal(ILocation localLocation);

  void setSecurityProvider(ISecurityProvider securityProvider);

  ISecurityProvider getSecurityProvider();

}
