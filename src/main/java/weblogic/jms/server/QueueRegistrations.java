package weblogic.jms.server;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import weblogic.jms.common.MessageImpl;
import weblogic.jms.common.MessageQueue;
import weblogic.jms.common.MessageWrapper;
import weblogic.utils.expressions.Expression;

/**
 * Registrations for a queue destination. Messages sit in one CursorQueue and each consumer reads
 * through its own cursor. Connection consumers form a chain headed by connectionConsumers.
 */
final class QueueRegistrations extends Registrations
{
	private CursorQueue mqueue;
	private QueuePoolRegistration connectionConsumers;
	private static final boolean verbose = false;

	private Hashtable messageWrapperMap = new Hashtable();

	QueueRegistrations(Destination dest, JMSPersistentStore store)
	{
		super(dest, store);
		mqueue = new CursorQueue(store, dest);
	}

	MessageCursor getCursor()
	{
		return mqueue.addCursor();
	}

	/**
	 * Puts the message on the queue, lets connection consumers take from it, then hands at most
	 * one message to session registrations. Returns 1 if a session registration received one, else
	 * 0.
	 */
	public synchronized int deliver(MessageWrapper w)
		throws JMSException
	{
		w.getMessage();
		mqueue.put(w);

		if (connectionConsumers != null)
		{
			/*
			 * Remember the message so that it can be acknowledged later
			 * for the connection consumers.
			 */

			saveQueuePoolMessageForAck(w);
			// This runs after the wrapper is saved, so acknowledge can map the message back to its
			// wrapper.
			connectionConsumers.deliverMessages();
		}

		// One timestamp is shared by every registration checked in this pass.
		long now = System.currentTimeMillis();
		for (Enumeration e = sessionRegistrations.elements(); e.hasMoreElements();)
		{
			QueueRegistration reg = (QueueRegistration)e.nextElement();
			MessageWrapper dup = reg.dequeueOne(now);
			if (dup != null)
			{
				reg.deliver(dup);
				// Stops at the first registration that yields a message, so one deliver call feeds
				// at most one session consumer.
				return 1;
			}
		}

		return 0;
	}

	MessageWrapper get(MessageCursor cursor, Expression selector)
		throws JMSException
	{
		return mqueue.get(cursor, selector);
	}

	public MessageQueue browseQueue(Expression selector)
		throws JMSException
	{
		return mqueue.browseQueue(selector);
	}

	/**
	 * Add a ConnectionConsumer to this JMSDestination and deliver any
	 * available messages to it.
	 *
	 * @param cc The ConnectionConsumer to be added
	 * @param messageSelector Only messages satisfying messageSelector will be
	 *                        added to the SessionPool
	 */
	public void addConnectionConsumer(JMSConnectionConsumer cc,
			String messageSelector)
		throws InvalidSelectorException, JMSException
	{
	    // Built outside the lock, so a bad selector throws before the chain is changed.
	    QueuePoolRegistration queuePoolRegistration = new QueuePoolRegistration(messageSelector, cc);

		synchronized (this)
		{
			// Wired before it is linked, so a delivery walking the chain never meets it unwired.
			queuePoolRegistration.setRegistrations(this);

			// The first consumer becomes the head and later ones are appended at the tail.
			if (connectionConsumers == null)
				connectionConsumers = queuePoolRegistration;
			else
				connectionConsumers.addRegistration(queuePoolRegistration);
		}

		// The initial delivery runs outside the lock.
		queuePoolRegistration.deliverMessages();
	}

	/**
	 * Remove a ConnectionConsumer from the JMSDestination
	 *
	 * @param cc The ConnectionConsumer to be removed
	 */
	public synchronized void removeConnectionConsumer(JMSConnectionConsumer cc)
		throws JMSException
	{
		if (connectionConsumers == null)
			throw new JMSException("No ConnectionConsumers");

		SessionRegistration sessionRegistration = connectionConsumers.getPoolRegistration(cc);

		// A head removal moves the head to the next node. Other nodes are unlinked inside the
		// chain.
		if (connectionConsumers == sessionRegistration)
			connectionConsumers = (QueuePoolRegistration)sessionRegistration.getNext();
		else
			connectionConsumers.removeRegistration(sessionRegistration);
	}

	/**
	 * Get the selector for the ConnectionConsumer of this JMSDestination
	 * @param cc The connection consumer to be queried
	 *
	 * @return The selector string.
	 */
	public synchronized String getConnectionConsumerSelector(JMSConnectionConsumer cc)
		throws JMSException
	{
		if (connectionConsumers == null)
			throw new JMSException("No ConnectionConsumers");

		return connectionConsumers.getPoolRegistration(cc).getSelector();
	}

	public void removeCursor(MessageCursor cursor)
		throws JMSException
	{
		mqueue.removeCursor(cursor);
	}

	public void dump()
	{
		mqueue.dump();
	}

	public void check(String label, boolean dump)
	{
		mqueue.check(label, dump);
	}

	public int getMessageCount()
	{
		return mqueue.getMessageCount();
	}

	public int getUncompressedCount()
	{
		return mqueue.getUncompressedCount();
	}

	public int getCompressedCount()
	{
		return mqueue.getCompressedCount();
	}

	public int getDeliveredCount()
	{
		return mqueue.getDeliveredCount();
	}

	public int getUnacknowledgedCount()
	{
		return mqueue.getUnacknowledgedCount();
	}

	public int getCursorCount()
	{
		return mqueue.getCursorCount();
	}

	synchronized void saveQueuePoolMessageForAck(MessageWrapper w)
	{
		MessageImpl m = w.getMessage();

		/*
		 * The wrapper may no longer hold a message; only keep those that do.
		 */

		if (m != null)
			messageWrapperMap.put(m, w);
	}

	/**
	 * Only messages saved for connection consumers are found here; others are ignored. The entry
	 * is removed, so a repeated acknowledge of the same message does nothing.
	 */
	void acknowledge(MessageImpl m)
		throws JMSException
	{
		MessageWrapper w = (MessageWrapper)messageWrapperMap.remove(m);
		if (w != null)
			mqueue.acknowledge(w);
	}

	public String toString()
	{
		return "QueueRegs:" + mqueue;
	}
}
