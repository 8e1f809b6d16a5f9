package weblogic.servlet.internal.session;

/**
 * A session kept in memory.
 */
public class MemorySession extends SessionData {
}
