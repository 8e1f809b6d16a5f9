package weblogic.utils.compiler;

/**
 * A command-line tool: a subclass declares its options in its constructor, after this one's;
 * run() reads the arguments against them, then prepares and runs the tool's body.
 */
public abstract class Tool {

  protected Options opts = new Options();
  private final String[] args;

  public Tool(String[] args) {
    this.args = args;
    opts.addFlag("help", "Print this message.");
    opts.addFlag("verbose", "Tell what is done.");
  }

  public abstract void prepare();

  public abstract void runBody() throws Exception;

  /** A wrong option prints the usage and ends the program with status 1. */
  public void run() throws Exception {
    try {
      opts.parse(args);
    } catch (IllegalArgumentException e) {
      System.err.println(e.getMessage());
      System.err.println(usage());
      System.exit(1);
    }
    if (opts.getBooleanOption("help", false)) {
      System.out.println(usage());
      return;
    }
    prepare();
    runBody();
  }

  private String usage() {
    return "Usage: java " + getClass().getName() + " [options] files...\n" + opts.usage();
  }
}
