package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageDiscardedException;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.Connection;
import com.renrilin.nio.net.DisconnectedException;
import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * A single Message based connection.
 */
public class MessageConnection extends Connection implements IMessageSender {

	private static final int MAX_MESSAGE_BYTES = 1024 * 1024 * 25;

	// header size is 6 bytes - short for message type id, int for message byte array length
	private static final int HEADER_LENGTH = 6;

	private static final byte[] EMPTY = new byte[0];

	private final MessageBuffer readBuffer;

	private MessageQueue messageQueue;

	// work list with one entry
	private MessageQueuePacket packet;

	private Session session;

	private ISecurityProvider securityProvider;

	/*
	 * we keep messages in a list after they are no longer attached to incoming byte buffers. the underlying byte buffer arrays can be pretty large, we don't want to kill the GC.
	 */
	final ArrayList<MessageListItem> messageList = new ArrayList<MessageListItem>(75);

	private int maxSize = 65536;

	private int currentSize;

	private boolean enqueued;

	private final Object[] readMonitor = new Object[0];

	// if true, this connection will be discarding messages.
	private boolean discardMessages = false;

	public MessageConnection() {
		readBuffer = new MessageBuffer();

		// add one message for dequeue
		packet = new MessageQueuePacket(this);
	}

	/**
	 * If true this MessageConnection will discard messages as long as the underlying message queue is above some threshold.
	 */
	void setDiscardMessages(boolean discard) {
		discardMessages = discard;
	}

	public boolean isActive() {
		return enqueued;
	}

	public int getNumberPendingMessages() {
		return messageList.size();
	}

	private final void addMessage(short typeId, ByteBuffer dataBuffer) {
		MessageListItem item = new MessageListItem(typeId, dataBuffer);
		messageList.add(item);
		currentSize += item.dataBuffer.remaining();
		enqueueMessages();
	}

	/**
	 * Moved messages from messageList to packet.messages. Build the messages (in messageList) and enqueue them if an incoming queue is avaialble
	 */
	private final void enqueueMessages() {
		// only one thread can enqueue
		if (!enqueued) {
			packet.messages.clear();
			final int numMessages = messageList.size();
			if (numMessages > 0) {
				for (int i = 0; i < numMessages; i++) {
					final MessageListItem item = messageList.get(i);

					// TODO build a GC free MessageListBuffer that is capacity size so we don't have to copy the data out of the databuffers.
					final IMessage message = buildMessage(item.typeId, item.dataBuffer);
					if (message instanceof ClassMessage) {
						handleClassMessage((ClassMessage) message);
					} else {
						packet.messages.add(message);
					}
				}
				messageList.clear();
				currentSize = 0;
				// build the packet
				packet.enqueuedTime = System.currentTimeMillis();
				messageQueue.add(packet);
				enqueued = true;
				if (log.isLoggable(Level.FINER)) {
					log.finer("enqueueMessages() enqueing/handling messages " + packet.messages);
				}
			} // no message would indicate the two read buffers are not complete
		}
	}

	private final void handleClassMessage(ClassMessage message) {
		// this will handle locally stored classes
		final Session session = message.getSession();
		final IMessageFactory factory = session.getMessageFactory();

		final long remoteId = message.getTypeId();
		final Class type = message.getType();
		if (type == null) {
			// Remote end does not know where to load this class
			log.log(Level.WARNING, "SessionId: " + session.getSessionId() + " Unable to load dynamic class for typeId " + remoteId);
		} else if (!IMessage.class.isAssignableFrom(type)) {
			// Only message types may be registered with the message factory
			log.log(Level.WARNING, "SessionId: " + session.getSessionId() + " Ignoring non-message class " + type.getName() + " for typeId " + remoteId);
		} else {
			factory.addType(remoteId, type);
		}
	}

	/**
	 * Assemble the message and message data.
	 */
	private final IMessage buildMessage(short typeId, ByteBuffer dataBuffer) {
		try {
			byte[] messageData = dataBuffer.array();

			// Assemble the message
			final IMessage message = session.getMessageFactory().newInstance(typeId);
			if (message == null) {
				throw new DebugRuntimeException("buildMessage(): Disconnect! Unknown message typeId=" + typeId + ", session=" + session + ", dataBuffer=" + dataBuffer);
			}
			message.setSession(session);

			if (isMessageSecure(message)) {
				// Decrypt the message ...
				messageData = securityProvider.decrypt(session, messageData);
			}
			message.fromBytes(messageData);

			if (log.isLoggable(Level.FINER)) {
				log.finer("buildMessage() message built - typeId=" + typeId + ", sessionId=" + (session != null ? "" + session.getSessionId() : "NA") + ", message=" + message);
			}

			return message;
		} catch (Exception e) {
			throw new DebugRuntimeException("buildMessage(): Disconnect! Exception! typeId=" + typeId + ", session=" + session + ", dataBuffer=" + dataBuffer, e);
		}
	}

	/**
	 * Notify the other end of the class type for this message, if necessary.
	 */
	private final void notifyMessageType(IMessage message, boolean discardable) throws MessagingClosed, MessageException {
		final IMessageFactory factory = session.getMessageFactory();

		final long remoteId = message.getRemoteId();
		if (!factory.hasType(remoteId)) {
			final Class type = message.getClass();
			sendMessage(new ClassMessage(remoteId, type), discardable);
			factory.addType(remoteId, type);
		}
	}

	private final boolean isMessageSecure(IMessage message) {
		return message instanceof ISecureMessage && securityProvider != null;
	}

	private static final int readIntoBuffer(ReadableByteChannel in, ByteBuffer buffer) throws IOException {
		final int bytesRead = in.read(buffer);
		if (bytesRead == -1) {
			throw new IOException("End-of-stream - in=" + in);
		}
		return bytesRead;
	}

	private final boolean hasRoom() {
		return messageList.isEmpty() || currentSize < maxSize;
	}

	/**
	 * Attempting to read another message.
	 */
	void messagesHandled() {
		synchronized (readMonitor) {
			enqueued = false;
			enqueueMessages();
			getContext().addReadInterest();
		}
	}

	final void setMessageQueue(MessageQueue messageQueue) {
		this.messageQueue = messageQueue;
	}

	/**
	 * Sets the maximum number of bytes (roughly) we can store in the message buffers before reading pauses.
	 */
	void setInboundMessageBufferSize(int sizeInBytes) {
		maxSize = sizeInBytes;
	}

	public final Session getSession() {
		return session;
	}

	public void sendMessage(IMessage message) throws MessagingClosed, MessageException, MessageDiscardedException {
		// Allow message types to override the default setting.
		final boolean discardable = discardMessages || message instanceof IDiscardableMessage;
		sendMessage(message, discardable);
	}

	private void sendMessage(IMessage message, boolean discardable) throws MessagingClosed, MessageException, MessageDiscardedException {
		notifyMessageType(message, discardable);
		try {
			DataBuffer messageData;

			if (message instanceof ISharedMemoryMessage) {
				// This message implements the ISharedMemoryMessage interface
				// That means no serialization is done, but a reference to
				// the SharedMemoryBuffer is passed to the other side.
				// Encryption is not supported for shared memory buffers.
				assert !isMessageSecure(message);
				final SharedMemoryBuffer sharedMemoryBuffer = ((ISharedMemoryMessage) message).getSharedMemoryBuffer();

				sharedMemoryBuffer.reset();
				messageData = sharedMemoryBuffer;
			} else {
				// This message does not implement the ISharedMemoryMessage
				// interface. Therefore, we'll serialize the message
				// just like before
				byte[] bytes;
				if (isMessageSecure(message)) {
					bytes = securityProvider.encrypt(message);
				} else {
					bytes = message.toBytes();
				}

				// NOTE: we could have a 0-length body. For instance: a 'ping'
				if (bytes == null) {
					bytes = EMPTY;
				}

				// create the data buffer list
				messageData = new DataBuffer(ByteBuffer.wrap(bytes));
			}

			// at this point, messageData contains either a SharedMemoryBuffer
			// or a regular DataBuffer

			final int dataLength = messageData.getBuffer().remaining();

			final short typeId = (short) message.getRemoteId();

			final ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
			header.putShort(typeId);
			header.putInt(dataLength);
			header.flip();
			/*
			 * If the message is an IPriorityMessage then we reflect that in the DataBufferList as well...
			 */
			final boolean priority = message instanceof IPriorityMessage;
			// create the data buffer list ...
			final DataBufferList dataList = new DataBufferList(new DataBuffer[] { new DataBuffer(header), messageData }, priority);
			// if its discardable it will be discarded if the underlying connection is full.
			if (discardable && isFull(dataList)) {
				throw new MessageDiscardedException();
			}
			super.write(dataList);
			if (log.isLoggable(Level.FINER)) {
				log.finer("sendMessage() message=" + message + ", typeId=" + typeId + ", dataLength=" + dataLength + ", priority=" + priority + ", dataList=" + dataList);
			}
		} catch (DisconnectedException e) {
			log.info("MessageConnection caught " + e);
			throw new MessagingClosed();
		} catch (MessageDiscardedException e) {
			// propagate up
			throw e;
		} catch (Exception e) {
			throw new MessageException("Exception writing message=" + message + ", e=" + e + ", " + this, e);
		}
	}

	public final void setSession(Session session) {
		this.session = session;
		this.securityProvider = session.getMessageProvider().getSecurityProvider();
	}

	public void close() {
		super.close();
		synchronized (readMonitor) {
			messageList.clear();
			currentSize = 0;
		}
	}

	public int read() throws IOException {
		synchronized (readMonitor) {
			int bytesRead = 0;
			/*
			 * something bad can happen with NIO and ByteBuffers if we put more data into a ByteBuffer that is already at capacity. Then the pointers become all screwed up and we get in an endless loop.
			 * We attempt to prevent this here, by only performing a ByteBuffer read if there is available space.
			 */
			if (hasRoom()) {
				final ReadableByteChannel in = getContext().getChannel();
				if (in != null) {
					bytesRead = readBuffer.read(in);
				} else {
					/*
					 * This can happen if the session is already closed
					 */
					final String msg = "read() Channel is NULL, closed";
					throw new IOException(getContext() + " " + msg);
				}
			} else {
				/*
				 * We can't read anymore so we remove our read interest, which is something we would normally waiting for. Don't panic, we will addReadInterest() above via messagesHandled()
				 */

				getContext().removeReadInterest();
			}

			if (bytesRead == -1) {
				final String msg = "read() Remote socket closed";
				throw new IOException(getContext() + " " + msg);
			}
			return bytesRead;
		}
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("MessageConnection[ ");
		b.append("sessionId=");
		if (session != null) {
			b.append(session.getSessionId());
		}
		b.append(", readBuffer=").append(readBuffer);
		b.append(", limit = ").append(maxSize);
		b.append(", position = ").append(currentSize);
		b.append(", #items = ").append(messageList.size());
		b.append(", ").append(super.toString());
		b.append("]");
		return b.toString();
	}

	final class MessageBuffer {

		final ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);

		ByteBuffer dataBuffer;

		private short typeId = -1;

		final void clear() {
			header.clear();
			typeId = -1;
			dataBuffer = null;
		}

		/**
		 * Returns the number of bytes read.
		 */
		final int read(ReadableByteChannel in) throws IOException {
			int bytesRead = 0;

			if (header.hasRemaining()) {
				bytesRead += readIntoBuffer(in, header);
				if (!header.hasRemaining()) {
					// when done, allocate the dataBuffer
					header.flip();

					typeId = header.getShort();

					final int dataLength = header.getInt();
					/*
					 * Validate the data length, make sure its a valid number
					 */
					if (dataLength > MAX_MESSAGE_BYTES) {
						throw new DebugRuntimeException("Invalid message size! - MAX_MESSAGE_BYTES=" + MAX_MESSAGE_BYTES + ", dataLength=" + dataLength + ", header=" + header + ", header bytes=" + header.array()
							+ ", typeId=" + typeId);
					} else if (dataLength < 0) {
						throw new DebugRuntimeException("Invalid message size! - dataLength=" + dataLength + ", header=" + header + ", header bytes=" + header.array() + ", typeId=" + typeId);
					}
					dataBuffer = ByteBuffer.allocate(dataLength);
				}
			}

			if (dataBuffer != null) {
				if (dataBuffer.hasRemaining()) {
					bytesRead += readIntoBuffer(in, dataBuffer);
				}

				if (!dataBuffer.hasRemaining()) {
					// we've read in the entire message
					// reverse the dataBuffer
					dataBuffer.flip();

					addMessage(typeId, dataBuffer);

					// clear the read buffers, get another message
					clear();
				}
			}

			return bytesRead;
		}

	}

	static final class MessageListItem {
		final short			typeId;
		final ByteBuffer	dataBuffer;

		MessageListItem(short typeId, ByteBuffer dataBuffer) {
			this.typeId = typeId;
			this.dataBuffer = dataBuffer;
		}
	}

}
