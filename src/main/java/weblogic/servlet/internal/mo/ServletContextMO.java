package weblogic.servlet.internal.mo;

/**
 * The management view of a servlet context, which a management console sets.
 */
public class ServletContextMO {
}
