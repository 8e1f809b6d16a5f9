/*
 * Compiles Java sources with settings the constructor declares on the shared Options, which
 * compile reads when it runs. Without a compiler option it uses the JDK compiler in this JVM if
 * there is one; otherwise it starts a process, javac by default. Either way the output is kept for
 * getCompilerErrors, and the flags decide whether it is printed and whether a failure ends the
 * program.
 */
package weblogic.utils.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import weblogic.utils.Classpath;

/**
 * Compiles Java source files with the options' class path into the options' output directory:
 * in this virtual machine with the JDK's compiler, or by running the command that the option
 * "compiler" names.
 */
public class CompilerInvoker {

  private final Options opts;
  private boolean wantErrors;
  private boolean verbose;
  private boolean noExit;
  private String errors = "";

  public CompilerInvoker(Options opts) {
    this.opts = opts;
    opts.addOption("classpath", "path", "Class path to compile against (default: this program's class path).");
    opts.addOption("d", "directory", "Directory the generated and compiled files are written to (default: .).");
    opts.addOption("compiler", "command", "Java compiler command to run (default: the compiler in this Java virtual machine).");
  }

  /** Keep the compiler's messages for getCompilerErrors rather than print them. */
  public void setWantCompilerErrors(boolean b) {
    wantErrors = b;
  }

  public void setVerboseCompiler(boolean b) {
    verbose = b;
  }

  /** On failure, throw rather than end the program. */
  public void setNoExit(boolean b) {
    noExit = b;
  }

  public String getCompilerErrors() {
    return errors;
  }

  public void compile(String[] files) throws Exception {
    String dir = opts.getOption("d", ".");
    // The result of mkdirs is ignored, so an existing directory is no failure.
    new File(dir).mkdirs();
    Vector args = new Vector();
    String[] fixed = {"-d", dir, "-classpath", opts.getOption("classpath", Classpath.get()),
                      "-encoding", "UTF-8", "-nowarn", "-proc:none"};
    for (int i = 0; i < fixed.length; i++) args.addElement(fixed[i]);
    if (verbose) args.addElement("-verbose");
    for (int i = 0; i < files.length; i++) args.addElement(files[i]);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String command = opts.getOption("compiler", null);
    int status;
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    if (command == null && javac != null) {
      String[] a = new String[args.size()];
      args.copyInto(a);
      status = javac.run(null, out, out, a);
    } else {
      StringTokenizer st = new StringTokenizer(command == null ? "javac" : command);
      // The command may hold several words, e.g. "javac -J-Xmx512m"; each token is inserted in
      // order in front of the fixed arguments, giving javac -J-Xmx512m -d dir and so on.
      for (int i = 0; st.hasMoreTokens(); i++) args.insertElementAt(st.nextToken(), i);
      Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
      try (InputStream in = p.getInputStream()) {
        // Reading the merged output to its end before waitFor keeps the child from blocking on a
        // full pipe.
        in.transferTo(out);
      }
      status = p.waitFor();
    }
    errors = out.toString();
    // Messages print unless the caller keeps them, and a verbose successful run prints them even
    // when kept.
    if (!wantErrors || (verbose && status == 0)) System.err.print(errors);
    if (status != 0) {
      // System.exit does not return, so the throw is reached only with noExit set.
      if (!noExit) System.exit(1);
      throw new Exception("Compilation failed: " + files[0]);
    }
  }
}
