package weblogic.common.internal;

/**
 * Makes the links of the HTML an object shows itself as.
 */
public interface LinkMaker {
}
