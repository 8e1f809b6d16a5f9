package weblogic.ejb.internal;

/**
 * The kinds of a bean's invocation (the type preInvoke is given). A session bean's create and
 * remove run outside any transaction; a remove has had its access checked already.
 */
interface MethodConstants {
  int BUSINESS = 0;
  int CREATE = 1;
  int REMOVE = 2;
  int FINDER = 4;
}
