package weblogic.ejb.extensions;

/**
 * A query a finder of a home runs.
 */
public interface Query {
}
