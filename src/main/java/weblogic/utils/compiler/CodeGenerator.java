package weblogic.utils.compiler;

import weblogic.boot.Source;

/**
 * Writes Java source files from other sources; the options say where.
 */
public abstract class CodeGenerator {

  protected final Options opts;

  protected CodeGenerator(Options opts) {
    this.opts = opts;
  }

  /** Returns the paths of the Java files written, the first for the first source. */
  public abstract String[] generate(Source[] sources) throws Exception;
}
