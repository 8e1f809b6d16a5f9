/*
 * Registration of one consumer on a destination, holding its selector, its noLocal flag and the
 * session it delivers into. Registrations form a singly linked chain through `next`. deliverOne
 * walks the chain to the first match, while deliverAll delivers to each match and counts them.
 * Selector results are cached in a per-message evaluations table keyed by selector text, so
 * registrations that share a selector evaluate it once. Messages are rejected until activate binds
 * a session.
 */
package weblogic.jms.server;

import com.sun.java.util.collections.Set;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.MessageImpl;
import weblogic.jms.common.MessageWrapper;
import weblogic.utils.UnsyncHashtable;
import weblogic.utils.expressions.Expression;
import weblogic.utils.expressions.ExpressionParser;
import weblogic.utils.expressions.ExpressionParserException;

class SessionRegistration
{
	/**
	 * Sentinel timeouts sit at the top of the long range; TIMEOUT_NO_WAIT is one below
	 * TIMEOUT_NEVER so the two stay distinct.
	 */
	public static final long TIMEOUT_NEVER = Long.MAX_VALUE;
	public static final long TIMEOUT_NO_WAIT = Long.MAX_VALUE - 1;

	protected long timeout;
	protected SessionState session;
	protected DestinationImpl dest;
	protected String selector;
	protected Expression expr;
	protected int subscriberID;
	protected SessionRegistration next;
	protected boolean noLocal;
	private boolean hasListener = false;

	private static final boolean verbose = false;

    SessionRegistration(String selector, boolean noLocal,
		 DestinationImpl dest,  int subscriberID)
		 throws InvalidSelectorException
    {
		// this.selector is still null here, so any non-null selector is parsed; a null selector
		// leaves expr null.
		setSelector(selector);
        this.selector = selector;
		this.noLocal = noLocal;
        this.dest = dest;
        this.subscriberID = subscriberID;
    }

	/**
	 * Leaves session null, so every message is rejected until activate is called.
	 */
	SessionRegistration()
	{
	}

	String getSelector()
	{
		return selector;
	}

	int getSubscriberID()
	{
		return subscriberID;
	}

	void setSubscriberID(int subscriberID)
	{
		this.subscriberID = subscriberID;
	}

	void setDestination(DestinationImpl dest)
	{
		this.dest = dest;
	}

	DestinationImpl getDestination()
	{
		return dest;
	}

	/**
	 * Does nothing in this class.
	 */
	void setRegistrations(Registrations regs)
	{
	}

	void hasListener(boolean hasListener) throws JMSException
	{
		this.hasListener = hasListener;
	}

	boolean hasListener()
	{
		return this.hasListener;
	}

	void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	long getTimeout()
	{
		return timeout;
	}

	void activate(SessionState session)
		throws JMSException
	{
		this.session = session;
	}
	/**
	 * Changes the selector and reparses the expression
	 **/
	void setSelector(String selector)
		throws InvalidSelectorException
	{
		// Don't do work or use excessive resources if selector hasn't changed
		if (selector == null || selector.equals(this.selector))
			return;
		// If selector has changed, parse the new expression
		try
		{
	        expr = (new ExpressionParser()).parse(selector);
	        // Assigned only after a successful parse, so a bad selector leaves the previous
	        // selector and expr in place.
	        this.selector = selector;
		}
		catch (ExpressionParserException e)
		{
			throw new InvalidSelectorException(selector);
		}
	}

	boolean deliverOne(MessageImpl m, UnsyncHashtable evaluations)
		throws InvalidSelectorException
	{
		// For the chain A->B->C, if A does not match and B does, only B receives the message; C is
		// never evaluated, and the result is true.
		if (evaluate(m, evaluations))
		{
			deliver(m);
			return true;
		} else if (next != null)
		{
			return next.deliverOne(m, evaluations);
		}

		return false;
	}

	int deliverAll(MessageImpl m, UnsyncHashtable evaluations, int count)
		throws InvalidSelectorException
	{
		// The count is threaded through the recursion: starting at 0 with A and C matching, the
		// result is 2.
		if (evaluate(m, evaluations))
		{
			++count;
			deliver(m);
		}
		if (next != null)
		{
			return next.deliverAll(m, evaluations, count);
		}
		return count;
	}

	void addRegistration(SessionRegistration reg)
	{
		// Appends at the tail by recursion; duplicates are not checked.
		if (next == null)
			next = reg;
		else
			next.addRegistration(reg);
	}

	// a message is rejected while there is no session, or when noLocal
	// excludes messages from the own connection
	protected boolean reject(MessageImpl m)
	{
		if (session == null || (noLocal && session.isLocal(m)))
			return true;

		return false;
	}

    private final boolean evaluate(MessageImpl m, UnsyncHashtable evaluations)
    {
		if (reject(m))
			return false;

        try
        {
			// Registrations sharing the same selector text reuse one EvaluationResult for the same
			// message.
			EvaluationResult result
				= (EvaluationResult)evaluations.get(selector);
			if (result == null)
			{
				result = new EvaluationResult(selector);
				evaluations.put(selector, result);
			}
			return result.evaluate(m);
        }
        catch (InvalidSelectorException e)
        {
        }
        catch (RuntimeException e)
        {
        }
		// Selector errors and runtime failures count as no match.
		return false;
    }


	protected void deliver(MessageImpl m)
	{
		if (session != null)
		{
			// The wrapper carries the subscriber ID and this registration, which lets session code
			// recover the registration through getData.
			MessageWrapper w = new MessageWrapper(m, subscriberID, 0);
			w.setData(this);

			session.deliver(w);
		}
	}

	// records the requested timeout; no delivery is done here
	boolean requestDelivery(long timeout)
		throws JMSException
	{
		this.timeout = timeout;
		return false;
	}

	/**
	 * The search starts at this node. If r is this node, nothing is relinked, so the caller must
	 * replace its head with getNext, as removeConnectionConsumer does. The result is null when r
	 * is absent.
	 */
	SessionRegistration removeRegistration(SessionRegistration r)
	{
		SessionRegistration prev = null;
		SessionRegistration cur = this;
		do
		{
			if (cur == r)
			{
				if (prev != null)
					prev.next = cur.next;
				return cur;
			}
			prev = cur;
			cur = cur.next;
		}
		while (cur != null);

		return null;
	}

	SessionRegistration getNext()
	{
		return next;
	}

	// message m has been sent; add to set any subscriberID its selector
	// matches
	synchronized void addConsumers(
		MessageImpl m, UnsyncHashtable evaluations, Set consumers)
	{
		if (session != null && evaluate(m, evaluations))
		{
			// The Set keeps each subscriber ID only once.
			consumers.add(new Integer(subscriberID));
		}
	}

	void destroy()
		throws JMSException
	{
		// Closes this registration and then each one after it in the chain.
		close();
		if (next != null)
			next.destroy();
	}

	void close()
		throws JMSException
	{
		if (session != null)
		{
			session.removeSubscriber(subscriberID);
			subscriberID = -1;
		}
	}

	public int unprocessedMessageCount()
	{
		// Without a session, each count is zero.
		if (session == null)
			return 0;

		return session.unprocessedMessageCount();
	}

	public int unacknowledgedMessageCount()
	{
		if (session == null)
			return 0;

		return session.unacknowledgedMessageCount();
	}

	public int transactionCount()
	{
		if (session == null)
			return 0;

		return session.transactionCount();
	}

	SessionState getSession()
	{
		return session;
	}
}
