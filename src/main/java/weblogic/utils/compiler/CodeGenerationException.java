package weblogic.utils.compiler;

/**
 * Code, or a name in it, could not be made for a class.
 */
public class CodeGenerationException extends Exception {
}
