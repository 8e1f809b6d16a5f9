package weblogic.jms.server;

/**
 * A consumer's hold on a queue's messages. What a connection consumer's cursor takes stays
 * with the queue until it is acknowledged.
 */
final class MessageCursor {

  boolean keep;
}
