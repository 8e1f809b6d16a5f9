/*
 * Runs a set of JMS queue jobs and prints one line per result. From the command line, main takes
 * the job and a provider URL; inside the server, the Servlet takes ?job= and writes to the
 * response. run() opens one started, auto-acknowledging connection and session. The "persist" and
 * "restarted" jobs use the fixed queue "durable", so persistence can be checked across a server
 * restart. Every other job runs queueJobs on queues named with a fresh nanoTime prefix, and
 * "server" additionally runs the connection-consumer job. The jobs wait with fixed timeouts and
 * sleeps, and report counts and sets rather than thread timing.
 */
package weblogic.jms;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.*;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A JMS client program: JmsClient JOB URL runs the queue jobs against the server at the URL over
 * t3 and prints what comes back; the servlet (?job=JOB) runs them in the server.
 */
public class JmsClient {

  public static void main(String[] args) throws Exception {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
    // args[1] is the provider URL and args[0] the job name.
    env.put(Context.PROVIDER_URL, args[1]);
    PrintWriter out = new PrintWriter(System.out);
    run(args[0], new InitialContext(env), out);
    out.flush();
  }

  public static class Servlet extends HttpServlet {
    protected void service(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
      try {
        run(req.getParameter("job"), new InitialContext(), res.getWriter());
      } catch (Exception e) {
        // A failure is written into the response as a stack trace instead of failing the request.
        e.printStackTrace(res.getWriter());
      }
    }
  }

  static String text(Message m) throws JMSException {
    // Expects a TextMessage or null; a missing message prints as "null".
    return m == null ? "null" : ((TextMessage) m).getText();
  }

  static void send(QueueSession s, Queue q, String text, int priority) throws JMSException {
    // Sends persistently with the given priority; a time-to-live of 0 means the message never
    // expires under JMS.
    s.createSender(q).send(s.createTextMessage(text), DeliveryMode.PERSISTENT, priority, 0);
  }

  /** The texts of what the receiver gets until it waits in vain. */
  static String drain(QueueReceiver r, long wait) throws JMSException {
    StringBuilder b = new StringBuilder();
    for (Message m; (m = r.receive(wait)) != null; ) b.append(' ').append(text(m));
    return b.toString();
  }

  static void await(List l, int n) throws InterruptedException {
    // Polls for up to 50 × 100 ms for n entries, then waits 300 ms more anyway, so any extra,
    // duplicate delivery lands in the list and shows in the count.
    for (int i = 0; i < 50 && l.size() < n; i++) Thread.sleep(100);
    Thread.sleep(300);
  }

  static void run(String job, Context ctx, PrintWriter out) throws Exception {
    QueueConnectionFactory f = (QueueConnectionFactory) ctx.lookup("weblogic.jms.QueueConnectionFactory");
    QueueConnection c = f.createQueueConnection();
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    // The connection must be started before its receivers and listeners get messages.
    c.start();
    Queue durable = s.createQueue("durable");
    if (job.equals("persist")) {
      for (int i = 1; i <= 3; i++) send(s, durable, "p" + i, 4);
      s.createSender(durable).send(s.createTextMessage("n1"), DeliveryMode.NON_PERSISTENT, 4, 0);
      // Consumes one message and leaves the rest in "durable" for a later "restarted" run to
      // drain.
      out.println("persist: " + text(s.createReceiver(durable).receive(2000)));
    } else if (job.equals("restarted")) {
      out.println("restarted:" + drain(s.createReceiver(durable), 1000));
    } else {
      // The nanoTime prefix gives each run new queues, so leftovers of earlier runs cannot be
      // received.
      queueJobs(f, c, s, "q" + System.nanoTime() + ".", out);
    }
    if (job.equals("server")) connectionConsumer(c, s, s.createQueue("burst" + System.nanoTime()), out);
    c.close();
  }

  static void queueJobs(QueueConnectionFactory f, QueueConnection c, QueueSession s, String p, PrintWriter out) throws Exception {
    // 1: send and receive in order, higher priority first
    Queue orders = s.createQueue(p + "orders");
    for (int i = 1; i <= 3; i++) send(s, orders, "order " + i, 4);
    MapMessage map = s.createMapMessage();
    map.setString("item", "pen");
    map.setInt("count", 2);
    s.createSender(orders).send(map);
    QueueReceiver r = s.createReceiver(orders);
    for (int i = 1; i <= 3; i++) out.println("received: " + text(r.receive(2000)));
    MapMessage got = (MapMessage) r.receive(2000);
    // count was set as an int and is read as a long, a conversion JMS allows; JMS message ids
    // start with "ID:".
    out.println("map: " + got.getString("item") + " " + got.getLong("count") + " " + got.getJMSMessageID().startsWith("ID:"));
    send(s, orders, "low", 1);
    send(s, orders, "high", 9);
    send(s, orders, "mid", 4);
    // Sent as priority 1, then 9, then 4; highest priority first gives high, mid, low.
    out.println("by priority: " + text(r.receive(2000)) + " " + text(r.receive(2000)) + " " + text(r.receive(2000)));
    // The queue is empty now, so receiveNoWait prints null.
    out.println("noWait: " + r.receiveNoWait());
    long t0 = System.currentTimeMillis();
    // The 450 ms threshold allows 50 ms of slack on the 500 ms wait.
    out.println("timeout: " + r.receive(500) + " " + (System.currentTimeMillis() - t0 >= 450));

    // 2: listeners of two sessions share a queue, each message given once
    Queue events = s.createQueue(p + "events");
    List heard = Collections.synchronizedList(new ArrayList());
    // 1 is the value of Session.AUTO_ACKNOWLEDGE.
    QueueSession ls = c.createQueueSession(false, 1), ls2 = c.createQueueSession(false, 1);
    ls.createReceiver(events).setMessageListener(m -> heard.add(m));
    ls2.createReceiver(events).setMessageListener(m -> heard.add(m));
    for (int i = 0; i < 6; i++) send(s, events, "e" + i, 4);
    await(heard, 6);
    TreeSet distinct = new TreeSet();
    for (Object m : heard.toArray()) distinct.add(text((Message) m));
    // If each message is given once, the size is 6 and all six texts are distinct.
    out.println("listeners: " + heard.size() + " " + distinct);
    ls.close();
    ls2.close();

    // 3: selectors
    Queue colors = s.createQueue(p + "colors");
    // Fields are text, color ("-" for none), priority, name and size.
    String[] sent = {"a red 7 apple 3", "b red 2 berry 12", "c blue 9 cherry 7", "d green 4 date 20", "e - 4 elder 1"};
    for (String v : sent) {
      String[] w = v.split(" ");
      TextMessage m = s.createTextMessage(w[0]);
      // "-" leaves color unset, so only e matches "color IS NULL".
      m.setStringProperty("color", w[1].equals("-") ? null : w[1]);
      m.setStringProperty("name", w[3]);
      m.setIntProperty("size", Integer.parseInt(w[4]));
      s.createSender(colors).send(m, DeliveryMode.PERSISTENT, Integer.parseInt(w[2]), 0);
    }
    out.print("selected:");
    // Trace: the priority and red test matches a (priority 7, not b's 2), LIKE matches b, IN
    // matches c, BETWEEN matches d (20; b's 12 is outside), and IS NULL matches e. Each receiver
    // consumes what it matches and is closed before the next selector.
    for (String sel : new String[] {"JMSPriority > 4 AND color = 'red'", "name LIKE 'b%'", "color IN ('blue', 'yellow')",
                                    "size BETWEEN 15 AND 25", "color IS NULL"}) {
      QueueReceiver sr = s.createReceiver(colors, sel);
      out.print(drain(sr, 300) + " |");
      sr.close();
    }
    try {
      // A selector cut off after "=" must be refused when the receiver is created.
      s.createReceiver(colors, "color = ");
    } catch (InvalidSelectorException e) {
      out.println("\ninvalid: " + e.getClass().getName());
    }

    // 4: a temporary queue for the reply, gone with its connection
    QueueConnection rc = f.createQueueConnection();
    QueueSession rs = rc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue requests = s.createQueue(p + "requests");
    // The responder on its own connection answers to each request's JMSReplyTo.
    rs.createReceiver(requests).setMessageListener(m -> {
      try {
        rs.createSender((Queue) m.getJMSReplyTo()).send(rs.createTextMessage("re: " + text(m)));
      } catch (JMSException e) {
        e.printStackTrace();
      }
    });
    rc.start();
    QueueConnection tc = f.createQueueConnection();
    QueueSession ts = tc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    TemporaryQueue tq = ts.createTemporaryQueue();
    TextMessage ping = ts.createTextMessage("ping");
    ping.setJMSReplyTo(tq);
    ts.createSender(requests).send(ping);
    tc.start();
    out.println("reply: " + text(ts.createReceiver(tq).receive(2000)));
    // Closing the connection that made the temporary queue deletes it, so the late send must fail
    // with InvalidDestinationException.
    tc.close();
    try {
      send(rs, tq, "late", 4);
    } catch (InvalidDestinationException e) {
      out.println("gone: " + e.getClass().getName());
    }
    rc.close();

    // 5: a browser lists the matching messages and leaves them
    Queue shelf = s.createQueue(p + "shelf");
    for (int i = 1; i <= 3; i++) {
      TextMessage m = s.createTextMessage("x" + i);
      m.setStringProperty("kind", i == 2 ? "b" : "a");
      s.createSender(shelf).send(m);
    }
    out.print("browse:");
    // The browser lists only kind 'a' (x1 and x3) and consumes nothing, so the receiver afterwards
    // still drains all three.
    for (Enumeration e = s.createBrowser(shelf, "kind = 'a'").getEnumeration(); e.hasMoreElements(); ) {
      out.print(" " + text((Message) e.nextElement()));
    }
    out.println(", then received" + drain(s.createReceiver(shelf), 500));

    // 6: a receiver closed with a message pushed to it gives it back, while its session's listener works
    Queue work = s.createQueue(p + "work"), jobs = s.createQueue(p + "jobs");
    QueueSession ws = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    CountDownLatch busy = new CountDownLatch(1), release = new CountDownLatch(1);
    List done = Collections.synchronizedList(new ArrayList()), taken = Collections.synchronizedList(new ArrayList());
    // The listener signals busy and then blocks until release, so the session's delivery is held
    // up while the receiver below is closed.
    ws.createReceiver(work).setMessageListener(m -> {
      busy.countDown();
      try {
        release.await();
      } catch (InterruptedException e) {
        return;
      }
      done.add(m);
    });
    QueueReceiver pushed = ws.createReceiver(jobs);
    Thread waiter = new Thread(() -> {
      try {
        // receive() returns null when the receiver is closed, which text() turns into "null"; a
        // failure is stored as the exception instead.
        taken.add(text(pushed.receive()));
      } catch (JMSException e) {
        taken.add(e);
      }
    });
    waiter.start();
    send(s, work, "w1", 4);
    send(s, work, "w2", 4);
    busy.await();
    Thread.sleep(300);
    send(s, jobs, "j1", 4);
    // Releases the listener 500 ms later, so pushed.close() runs while the listener is still
    // blocked.
    java.util.concurrent.CompletableFuture.delayedExecutor(500, java.util.concurrent.TimeUnit.MILLISECONDS).execute(release::countDown);
    pushed.close();
    waiter.join(5000);
    // j1 must come back to the queue, so a new receiver on jobs can get it.
    out.println("closed receiver: " + taken + ", other receiver: " + text(s.createReceiver(jobs).receive(2000)));
    await(done, 2);
    out.println("listener had: " + done.size());
    ws.close();

    // 7: client acknowledgement and recover
    QueueSession cs = c.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
    Queue acks = s.createQueue(p + "acks");
    send(s, acks, "k1", 4);
    send(s, acks, "k2", 4);
    QueueReceiver ar = cs.createReceiver(acks);
    out.print("first: " + text(ar.receive(2000)) + " " + text(ar.receive(2000)));
    // Neither message was acknowledged, so recover redelivers both, with k1 marked redelivered.
    cs.recover();
    Message k1 = ar.receive(2000), k2 = ar.receive(2000);
    out.print(", after recover: " + text(k1) + " " + k1.getJMSRedelivered() + " " + text(k2));
    // Under client acknowledgement this acknowledges every message the session has consumed so
    // far, so the second recover redelivers nothing and the receive gets null.
    k2.acknowledge();
    cs.recover();
    out.println(", after acknowledge: " + text(ar.receive(500)));
    cs.close();
  }

  /** 8: a connection consumer feeds a pool of three sessions, two messages at a time. */
  static void connectionConsumer(QueueConnection c, QueueSession s, Queue burst, PrintWriter out) throws Exception {
    List heard = Collections.synchronizedList(new ArrayList());
    LinkedBlockingQueue<ServerSession> free = new LinkedBlockingQueue<ServerSession>();
    for (int i = 0; i < 3; i++) {
      QueueSession ps = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      // The hash code tells which session's listener heard each message.
      ps.setMessageListener(m -> heard.add(ps.hashCode() + " " + m));
      free.add(new ServerSession() {
        public Session getSession() {
          return ps;
        }

        public void start() {
          new Thread(() -> {
            ps.run();
            free.add(this);
          }).start();
        }
      });
    }
    for (int i = 0; i < 4; i++) send(s, burst, "b" + i, 4);
    ConnectionConsumer cc = c.createConnectionConsumer(burst, null, () -> {
      try {
        return free.take();
      } catch (InterruptedException e) {
        throw new JMSException(e.toString());
      }
    }, 2);
    for (int i = 4; i < 10; i++) send(s, burst, "b" + i, 4);
    await(heard, 10);
    TreeSet sessions = new TreeSet(), messages = new TreeSet();
    for (Object h : heard.toArray()) sessions.add(((String) h).split(" ")[0]);
    // Counts the distinct words that follow the hash, taken from the messages' string forms.
    for (Object h : heard.toArray()) messages.add(((String) h).split(" ")[1]);
    out.println("connection consumer: " + heard.size() + " messages, " + messages.size() + " distinct, in "
                + (sessions.size() > 1 ? "several sessions" : "one session"));
    cc.close();
  }
}
