package weblogic.servlet.internal.dd;

/**
 * A web application's deployment descriptor. Compile-only here: the web application issue makes
 * it.
 */
public class WebAppDescriptor {
}
