/*
 * A bounded outgoing queue for one connection, sized in bytes, with a priority lane served ahead
 * of normal items. Producers call enqueue, which blocks while the queue lacks room or while
 * earlier callers are still waiting. The writer calls getNext, which removes the item it returned
 * last time and hands back the next one without removing it, so that item counts against capacity
 * until the following call. Adding an item registers write interest on the connection's context,
 * and draining the queue removes it. close wakes every blocked producer, which then fails with
 * ClosedException.
 */
package com.renrilin.nio.net;

import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SendBufferQueue {
	private static final Logger log = Logger.getLogger(SendBufferQueue.class.getName());

	private final IConnection connection;
	private final LinkedList<DataBufferList> items = new LinkedList<DataBufferList>();
	private final LinkedList<DataBufferList> priorityItems = new LinkedList<DataBufferList>();
	/**
	 * Item most recently returned by getNext, still at the head of its lane; null when nothing is
	 * in progress.
	 */
	private DataBufferList current;
	private boolean closed;
	/**
	 * Sum of getOriginalTotalBytes over the queued items, compared against maxSize; numItems
	 * counts those items across both lanes.
	 */
	private int queueSize;
	private int maxSize;
	private int numItems;
	/**
	 * Producers blocked in enqueue, and how many of them hold priority items; a nonzero
	 * waitingCount disables the enqueue fast path.
	 */
	private int waitingCount;
	private int waitingPriorityCount;
	/**
	 * Lock for every wait and notify; enqueue, getNext, close, setMaxSize and isFull synchronize
	 * on it.
	 */
	private final Monitor monitor = new Monitor();

	public SendBufferQueue(IConnection connection, int maxSize) {
		// maxSize bounds bytes, not items. An item larger than maxSize is still accepted when the
		// queue is empty.
		if (maxSize < 1) {
			throw new RuntimeException("Queue size must be at least 1!");
		}
		this.connection = connection;
		this.maxSize = maxSize;
	}

	/**
	 * The new limit applies at the next capacity check; this call wakes no waiter.
	 */
	public final void setMaxSize(int maxSize) {
		synchronized (monitor) {
			this.maxSize = maxSize;
		}
	}

	public final void enqueue(DataBufferList newItem) throws ClosedException {
		synchronized (monitor) {
			checkClosed();

			// If we have available capacity, add directly
			if (waitingCount == 0) {
				if (addToList(newItem)) {
					return;
				}
			}

			// Wait until we have an available slot; only waiting items get signalled when an additional
			// slot becomes available
			boolean finer = log.isLoggable(Level.FINER);
			waitingCount++;
			boolean priority = newItem.isPriority();
			if (priority) {
				waitingPriorityCount++;
			}
			if (finer) {
				finer("enqueue...waiting: cnt=" + waitingCount + ", pcnt=" + waitingPriorityCount + ", newItem=" + newItem.hashCode() + ":" + newItem);
			}
			long startTime = System.currentTimeMillis();
			// This loops because notifyAll wakes every waiter and only some will find room.
			// Interrupts are swallowed, so only room or close ends the wait.
			while (true) {
				try {
					monitor.wait();
				} catch (InterruptedException e) {
					// Clear interrupt status and continue
					Thread.interrupted();
				}
				// After close, each waiter leaves here with ClosedException without touching the
				// counters, which close has already reset.
				checkClosed();

				// Give priority items precedence
				if (priority || waitingPriorityCount == 0) {
					// Normal items only compete once no priority item is waiting.
					if (addToList(newItem)) {
						break;
					}
				}
			}
			if (finer) {
				finer("Waiting item has been added...returning: waited(ms)=" + (System.currentTimeMillis() - startTime) + ", cnt=" + waitingCount + ", pcnt=" + waitingPriorityCount + ", newItem=" + newItem.hashCode() + ":" + newItem);
			}
			if (priority) {
				waitingPriorityCount--;
			}
			waitingCount--;
			// Remaining waiters are woken again because room may be left after this item. For
			// example, with maxSize 100 and queueSize 40, adding a 30-byte item still leaves 30
			// bytes free.
			if (waitingCount > 0) {
				monitor.notifyAll();
			}
		}
	}

	private final void checkClosed() throws ClosedException {
		if (closed) {
			throw new ClosedException(this);
		}
	}

	/**
	 * Called only with the monitor held. On success the item joins the tail of its lane, its bytes
	 * and count are added, and write interest is requested on the connection.
	 */
	private final boolean addToList(DataBufferList newItem) {
		boolean added = false;
		if (isCapacityAvailable(newItem)) { // we have available capacity
			int numBytes = newItem.getOriginalTotalBytes();
			if (newItem.isPriority()) {
				priorityItems.add(newItem);
			} else {
				items.add(newItem);
			}
			queueSize += numBytes;
			numItems++;
			added = true;
			connection.getContext().addWriteInterest();
		}
		return added;
	}

	/**
	 * Non-blocking check that mirrors enqueue's fast path: it reports full whenever any producer
	 * is waiting, even if the item would fit.
	 */
	public final boolean isFull(DataBufferList newItem) {
		synchronized (monitor) {
			if ((waitingCount == 0) && isCapacityAvailable(newItem)) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * An empty queue accepts any item; otherwise the total must stay within maxSize. With maxSize
	 * 100 and queueSize 60, a 40-byte item fits (total 100) but a 41-byte item does not.
	 */
	private final boolean isCapacityAvailable(DataBufferList item) {
		int numBytes = item.getOriginalTotalBytes();
		return ((numItems == 0) || (queueSize + numBytes <= maxSize));
	}

	public final DataBufferList getNext() throws ClosedException {
		synchronized (monitor) {
			checkClosed();
			boolean finer = log.isLoggable(Level.FINER);
			// current was the head of its own lane when it was returned, and later items join a
			// tail, so removeFirst on that lane removes exactly current.
			if (current != null) {
				// Now we've completed the sending of the current object, so remove it
				if (finer) {
					log.finer("getNext(): Removing current. " + this);
				}
				if (current.isPriority()) {
					priorityItems.removeFirst();
				} else {
					items.removeFirst();
				}
				queueSize -= current.getOriginalTotalBytes();
				numItems--;
			}
			// Freed bytes may make room, so blocked producers are woken to check again.
			if (waitingCount > 0) {
				monitor.notifyAll();
			}
			// The priority lane is drained first. The chosen head is returned without removal and
			// stays counted until the next call.
			if (numItems == 0) {
				assert (queueSize == 0);
				// Nothing left to write, so remove
				connection.getContext().removeWriteInterest();
				current = null;
			} else if (priorityItems.size() > 0) {
				// Just get the first object, now that the current one has been removed from the list above
				current = priorityItems.getFirst();
			} else {
				// Just get the first object, now that the current one has been removed from the list above
				current = items.getFirst();
			}
			if (finer) {
				log.finer("getNext(): Returning current. " + this);
			}
			return current;
		}
	}

	/**
	 * Empties both lanes and zeroes the item and waiter counters; queued items are discarded
	 * unsent. Waiters and later calls to enqueue or getNext then fail with ClosedException.
	 */
	public final void close() {
		synchronized (monitor) {
			closed = true;
			waitingCount = 0;
			waitingPriorityCount = 0;
			items.clear();
			priorityItems.clear();
			numItems = 0;
			current = null;
			monitor.notifyAll();
		}
	}

	/**
	 * Thrown by enqueue and getNext once the queue is closed; the message embeds the queue's state
	 * from toString.
	 */
	public static final class ClosedException extends IOException {
		private static final long serialVersionUID = 1711111891558207824L;

		public ClosedException(SendBufferQueue bq) {
			super("BlockingQueue has been closed. " + bq);
		}

		@Override
		public String toString() {
			return "SendBufferQueue.Closed: " + getMessage();
		}
	}

	private final class Monitor {}

	/**
	 * Appends the queue's state to FINER messages; enqueue checks isLoggable first so these
	 * strings are built only when that level is on.
	 */
	private final void finer(String msg) {
		log.finer(msg + ": " + this);
	}

	/**
	 * Reads the fields without taking the monitor.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("SendBufferQueue[");
		buffer.append("current=").append(current);
		buffer.append(", closed=").append(closed);
		buffer.append(", queueSize=").append(queueSize);
		buffer.append(", maxSize=").append(maxSize);
		buffer.append(", numItems=").append(numItems);
		buffer.append(", waitingCount=").append(waitingCount);
		buffer.append(", waitingPriorityCount=").append(waitingPriorityCount);
		buffer.append(", items.size()=").append(items.size());
		buffer.append(", priorityItems.size()=").append(priorityItems.size());
		buffer.append("]");
		return buffer.toString();
	}
}
