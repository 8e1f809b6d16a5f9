/*
 * Queue-side session state that creates queues and temporary queues, browses them and builds a
 * QueueRegistration for each consumer. Outgoing delivery drains the session's message stream while
 * holding recoverLock. Each wrapper carries its registration as data, which lets a failed delivery
 * be put back on that registration's destination queue. When a consumer is removed, the
 * `recovering` flag makes the outgoing loop put its current message back, reschedule itself and
 * release the lock. The removal then takes recoverLock and pushes that subscriber's pending
 * messages back to the destination for other consumers.
 */
package weblogic.jms.server;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Queue;

import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.JMSQueueSessionRemote;
import weblogic.jms.common.MessageImpl;
import weblogic.jms.common.MessageQueue;
import weblogic.jms.common.MessageWrapper;
import weblogic.jms.common.TemporaryQueueImpl;
import weblogic.jms.common.TimeoutException;
import weblogic.kernel.Kernel;
import weblogic.utils.Debug;
import weblogic.utils.expressions.Expression;

class QueueSessionState extends SessionState implements JMSQueueSessionRemote
{
	private static final boolean debug = false;

	private Object recoverLock = new Object();
	private boolean recovering = false;

	QueueSessionState(boolean transacted,
		int ackMode, int sessionID, JMSConnection conn)
		throws JMSException
	{
		super(transacted, ackMode, sessionID, conn);
	}

	public Queue createQueue(String name)
		throws JMSException
	{
		return registry.getManager().findOrCreateQueue(name);
	}

	public TemporaryQueueImpl createTemporaryQueue()
		throws JMSException
	{
		// Temporary queue names are "$QUEUE:" plus the manager's next id, so id 7 gives
		// "$QUEUE:7".
		String name = "$QUEUE:" +
			connection.getManager().nextTemporaryDestId();

		TemporaryQueueImpl queue = new TemporaryQueueImpl(name, this);
		registry.addTemporaryDestination(queue);
		return queue;
	}

	public MessageQueue browseQueue(Queue queue, Expression selector)
		throws JMSException
	{
		return registry.browseQueue(queue, selector);
	}

	protected SessionRegistration getRegistration(String messageSelector,
		 boolean noLocal, DestinationImpl dest,
		  int subscriberID)
		throws InvalidSelectorException
	{
		return new QueueRegistration(
			messageSelector, noLocal, dest, subscriberID);
	}

	protected void removeRegistration(SessionRegistration reg)
		throws JMSException
	{
		// The subscription is dropped from the registry first; its undelivered messages are
		// rerouted afterwards.
		registry.removeSubscription(this, reg);

		QueueRegistrations qregs =
			((QueueRegistration)reg).getQueueRegistrations();

		// Without a QueueRegistrations there is no queue to hand pending messages back to.
		if (qregs == null)
			return;

		recovering = true; // Hack to keep messages off

		// Holding recoverLock keeps processOutgoingMessages from handing out this subscriber's
		// messages while they are being moved.
		synchronized (recoverLock)
		{
			MessageQueue q = new MessageQueue();

			// Messages tagged with this subscriber's ID move from the session stream into the
			// local queue q.
			messageStream.transferMessages(reg.getSubscriberID(), q);

			// With a null selector, get returns each message in turn. Each goes back to the
			// destination, whose deliver may pass it straight to another session registration.
			MessageWrapper dup = q.get(null);

			while (dup != null)
			{
				qregs.deliver(dup);
				dup = q.get(null);
			}

			((QueueRegistration)reg).removeCursor();
		}

		recovering = false; // Hack to allow messages back on
	}

	protected void acknowledge(MessageWrapper w)
		throws JMSException
	{
		MessageImpl m = w.getMessage();
		// Only persistent messages have a store record to delete; acknowledging a non-persistent
		// message does nothing here.
		if (m.getJMSDeliveryMode() == DeliveryMode.PERSISTENT)
			store.deleteMessage(m.getId());
	}

	protected boolean processOutgoingMessages()
		throws JMSException
	{
		synchronized (recoverLock)
		{
			MessageWrapper w = messageStream.get();
			while (w != null)
			{
				if (recovering)
				{
					// Puts the message back, reschedules the stream and leaves the loop, so that
					// removeRegistration can take recoverLock; the rescheduled stream delivers it.
					messageStream.unget();
					Kernel.execute(messageStream);
					return true;
				}

				try
				{
					// getData returns the registration that SessionRegistration.deliver attached
					// to the wrapper.
					deliverMessage(w, (QueueRegistration)w.getData());
				}
				catch (JMSException e)
				{
					messageStream.unget();

					// The message that was just put back is taken again through the stream's
					// MessageQueue view, so it can be requeued.
					w = ((MessageQueue)messageStream).get(null);

					//
					// If a message failed Receive, put back onto
					// queue and inform client.
					//
					if (w != null)
					{
						QueueRegistration reg =
							(QueueRegistration)w.getData();

						QueueRegistrations qregs =
							reg.getQueueRegistrations();

						// Requeuing on the destination lets a different registration receive the
						// message.
						qregs.deliver(w);

						// only report the error when there is no listener
						if (!reg.hasListener())
						{
							try
							{
								// Timeouts are not reported to the client.
								if (!(e instanceof TimeoutException))
									super.deliverException(e, reg);

							}
							catch (Exception e2)
							{
								// A failure to report the error is only logged, so the delivery
								// loop keeps running.
								Debug.say("Could not send error to client");
							}
						}
					}
				}

				w = messageStream.get();
			}
		}

		// This method always reports true, including when it stops early to reschedule.
		return true;
	}

	protected boolean deliverMessage(MessageWrapper w,
		 SessionRegistration reg)
		throws JMSException
	{
		if (super.deliverMessage(w, reg))
		{
			if (reg.hasListener())
			{
				// with a listener, ask for further delivery without a timeout
				reg.requestDelivery(SessionRegistration.TIMEOUT_NEVER);
			}
			return true;
		}
		return false;
	}
}
