/*
 * Represents one messaging connection: it sends messages through an IMessageSender, routes
 * incoming messages to receivers registered per message class, and keeps a key/value container for
 * application use. sendRequest stores a MessageContext in that container under the request id, so
 * a later reply can be matched to its receiver or proxy target through getMessageContext. Activity
 * times and liveness come from the sender, while close marks the session closed once and then
 * tells the provider and the sender. The provider, factory and locations are attached after
 * construction through setters.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.net.Inet4Address;
import com.renrilin.utils.Time;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Session is the main message handling class and is used to send messages and provide a mutable key/value container
 * for application use. It also offers message routing from within the framework (IMessageReceiver) to application
 * modules (IMessageReceiverProxyTarget).
 */
public class Session {

  /**
   * Holds what a pending request needs when its reply arrives: the request itself, where to
   * deliver the reply, and an application context.
   */
  public class MessageContext {

    private final IMessageReceiver messageReceiver;
    private final Object messageReceiverProxyTarget;
    private final Object context;
    private final IRequestMessage request;

    /**
     * The context object doubles as the destination: an IMessageReceiver fills messageReceiver, an
     * IMessageReceiverProxyTarget fills the proxy target, and anything else, null included, leaves
     * both null; the context is kept in every case.
     */
    public MessageContext(IRequestMessage request, Object context) {
      this.request = request;
      if (context instanceof IMessageReceiver) {
        messageReceiver = (IMessageReceiver) context;
        messageReceiverProxyTarget = null;
      } else if (context instanceof IMessageReceiverProxyTarget) {
        messageReceiver = null;
        messageReceiverProxyTarget = context;
      } else {
        messageReceiver = null;
        messageReceiverProxyTarget = null;
      }
      this.context = context;
    }

    /**
     * Here the destination is given separately: any target that is not an IMessageReceiver, null
     * included, becomes the proxy target.
     */
    public MessageContext(IRequestMessage request, Object target, Object context) {
      this.request = request;
      if (target instanceof IMessageReceiver) {
        messageReceiver = (IMessageReceiver) target;
        messageReceiverProxyTarget = null;
      } else {
        messageReceiver = null;
        messageReceiverProxyTarget = target;
      }
      this.context = context;
    }

    public IRequestMessage getRequest() {
      return request;
    }

    public IMessageReceiver getMessageReceiver() {
      return messageReceiver;
    }

    public Object getContext() {
      return context;
    }

    public Object getMessageReceiverProxyTarget() {
      return messageReceiverProxyTarget;
    }

  }

  private static final Logger log = Logger.getLogger(Session.class.getName());

  private boolean isLocal = false;
  private final long sessionId;
  private final long startedTime;

  /**
   * Registered message classes with their receivers, kept so that a registered supertype sits
   * before its registered subtypes; findReceiver depends on this order by scanning from the end.
   */
  private final ArrayList<Pair> messageTypes = new ArrayList<Pair>();
  /**
   * Not synchronized; holds application values and pending request contexts keyed by Long request
   * id side by side.
   */
  private final Map<Object, Object> container = new HashMap<Object, Object>();

  private IMessageFactory messageFactory;
  private ISessionListener listener;
  private final IMessageSender sender;
  private IMessageProvider messageProvider;

  private Location localLocation;
  private Location remoteLocation;

  private boolean closed;
  private Exception startException;

  private boolean direct;

  private class Pair {
    Class<?> type;
    IMessageReceiver receiver;

    Pair(Class<?> type, IMessageReceiver receiver) {
      this.type = type;
      this.receiver = receiver;
    }
  }

  /**
   * The start time is taken at construction; the listener stays null unless the three-argument
   * constructor is used.
   */
  public Session(long sessionId, IMessageSender sender) {
    this.sessionId = sessionId;
    this.sender = sender;
    startedTime = Time.getNowInMillis();
  }

  public Session(long sessionId, IMessageSender sender, ISessionListener listener) {
    this(sessionId, sender);
    this.listener = listener;
  }

  public long getStartedTime() {
    return startedTime;
  }

  public IMessageFactory getMessageFactory() {
    return messageFactory;
  }

  public void setMessageFactory(IMessageFactory messageFactory) {
    this.messageFactory = messageFactory;
  }

  public IMessageProvider getMessageProvider() {
    return messageProvider;
  }

  public void setMessageProvider(IMessageProvider messageProvider) {
    this.messageProvider = messageProvider;
  }

  public void setLocal(boolean isLocal) {
    this.isLocal = isLocal;
  }

  public boolean isLocal() {
    return isLocal;
  }

  public ISessionListener getSessionListener() {
    return listener;
  }

  public IMessageSender getMessageSender() {
    return sender;
  }

  /**
   * Example: with A registered, registering its subtype B finds no subtype of B, so B is appended,
   * giving [A, B]. Registering IMessage next matches A at index 0 and is inserted there, giving
   * [IMessage, A, B]. Registering A again replaces it in place. A B message then reaches B's
   * receiver because findReceiver scans backwards.
   */
  public void setMessageReceiver(IMessageReceiver receiver, Class<?> messageType) {
    if (IMessage.class.isAssignableFrom(messageType)) {
      int size = messageTypes.size();
      int i = 0;
      Class<?> foundType = null;

      for (i = 0; i < size; i++) {
        Pair pair = messageTypes.get(i);
        if (messageType.isAssignableFrom(pair.type)) {
          foundType = pair.type;
          break;
        }
      }

      Pair newPair = new Pair(messageType, receiver);
      // i is the index of the first subtype found, or the list size when the loop found none.
      if (foundType != null && foundType.equals(messageType)) {
        messageTypes.set(i, newPair);
      } else {
        messageTypes.add(i, newPair);
      }

      return;
    }

    // Registering a class that is not an IMessage is rejected.
    throw new ClassCastException("Attempt to receiver for a non-message type: " + messageType);
  }

  public long getSessionId() {
    return sessionId;
  }

  /**
   * The later of the sender's read and write times.
   */
  public long getLastActivityTime() {
    return Math.max(getLastReadTime(), getLastWriteTime());
  }

  public final long getLastReadTime() {
    return sender.getLastReadTime();
  }

  public final long getLastWriteTime() {
    return sender.getLastWriteTime();
  }

  public boolean isActive() {
    return sender.isActive();
  }

  /**
   * A message with no matching receiver is logged and dropped.
   */
  public void receiveMessage(IMessage message) {
    IMessageReceiver receiver = findReceiver(message);
    if (receiver != null) {
      receiver.receiveMessage(message);
    } else {
      log.warning("**** No receiver assigned for message type " + message.getClass() + ", " + this);
    }
  }

  public final void sendMessage(IMessage message) throws MessagingClosed, MessageException {

    try {
      // The message is tied to this session before the sender sees it.
      message.setSession(this);
      sender.sendMessage(message);
    } catch (MessagingClosed e) {
      log.fine("MessageSender is closed.  Closing session=" + this);
      close();
      throw e;
    } catch (MessageDiscardedException e) {
      // swallow if message was discarded...Session is fine.
      log.info("MESSAGE DISCARDED: " + message.getClass() + ": " + this);
    }
  }

  public void sendRequest(IRequestMessage message) throws MessageException {
    sendRequest(message, null);
  }

  public void sendRequest(IRequestMessage message, Object context) throws MessagingClosed, MessageException {
    MessageContext ctx = new MessageContext(message, context);
    // The context is stored before sending so it is already present if a reply arrives quickly; a
    // Long key lets getMessageContext find it with an equal Long.
    put(new Long(message.getRequestId()), ctx);
    sendMessage(message);
  }

  public void sendRequest(IRequestMessage message, Object target, Object context) throws MessagingClosed, MessageException {
    MessageContext ctx = new MessageContext(message, target, context);
    put(new Long(message.getRequestId()), ctx);
    sendMessage(message);
  }

  /**
   * The closed flag makes repeated calls do nothing; the provider is told first, then the sender
   * is closed.
   */
  public void close() {
    if (!closed) {
      closed = true;

      if (messageProvider != null) {
        messageProvider.closeSession(this);
      } else {
        log.warning("Unable to close session, no message provider reference!");
      }

      if (sender != null) {
        sender.close();
      }
    }
  }

  public void put(Object key, Object value) {
    container.put(key, value);
  }

  public void putAll(Map<Object, Object> map) {
    container.putAll(map);
  }

  public Object get(Object key) {
    return container.get(key);
  }

  public MessageContext getMessageContext(long requestId) {
    // A missing entry returns null; a value of another type stored under the same Long key makes
    // the cast throw.
    return (MessageContext) get(new Long(requestId));
  }

  public boolean containsKey(Object key) {
    return container.containsKey(key);
  }

  public Object remove(Object key) {
    return container.remove(key);
  }

  /**
   * Returns the receiver of the last registered message type the message is an instance of, or null if none matches.
   */
  private IMessageReceiver findReceiver(IMessage message) {
    Class<?> type = message.getClass();
    int size = messageTypes.size();
    for (int i = size - 1; i >= 0; i--) {
      Pair pair = messageTypes.get(i);
      if (pair.type.isAssignableFrom(type)) {
        return pair.receiver;
      }
    }
    return null;
  }

  public Location getLocalLocation() {
    return localLocation;
  }

  public void setLocalLocation(Location location) {
    localLocation = location;
  }

  public ILocation getRemoteLocation() {
    return remoteLocation;
  }

  public void setRemoteLocation(Location location) {
    remoteLocation = location;
  }

  public boolean isClosed() {
    return closed;
  }

  /**
   * Synchronized so that a value set on one thread is seen by another thread reading it.
   */
  public synchronized Exception getStartException() {
    return startException;
  }

  public synchronized void setStartException(Exception startException) {
    this.startException = startException;
  }

  /**
   * True for site-local, link-local or loopback remote addresses; false when there is no remote
   * location or the conversion throws an IOException, which is logged.
   */
  public boolean isSiteLocal() {
    boolean lan = false;

    if (remoteLocation != null) {
      try {
        byte[] addr = Inet4Address.getAddress(remoteLocation.getAddress());
        InetAddress ia = InetAddress.getByAddress(addr);
        lan = ia.isSiteLocalAddress() || ia.isLinkLocalAddress() || ia.isLoopbackAddress();
      } catch (IOException e) {
        log.warning("Exception calling isSiteLocal()! " + this + ", " + e);
      }
    }
    return lan;
  }

  public boolean isDirect() {
    return direct;
  }

  public void setDirect(boolean direct) {
    this.direct = direct;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder("Session[id=");
    b.append(sessionId);
    b.append(", closed=").append(closed);
    b.append(", isLocal=").append(isLocal);
    b.append(", lat=").append(Time.getTimeString(getLastActivityTime()));
    b.append(", lrt=").append(Time.getTimeString(getLastReadTime()));
    b.append(", lwt=").append(Time.getTimeString(getLastWriteTime()));
    b.append(", #pending=").append(sender.getNumberPendingMessages());
    b.append(", enqueued=").append(isActive());

    // Direct sessions leave out the local and remote locations.
    if (direct) {
      b.append(", DIRECT");
    } else {
      b.append(", local=").append(localLocation);
      b.append(", remote=").append(remoteLocation);
    }

    b.append("]");
    return b.toString();
  }

}
