/*
 * A command-line tool that precompiles JSP files given as arguments. The constructor registers the
 * tool's options and creates one `CompilerInvoker` shared by every file. For each file, `runBody`
 * builds a fresh `ServletJspContext`, stores the docroot, flags, encoding, class loader and a
 * simulated request URI in it, and runs `Jsp2Java`. It then compiles the generated Java source.
 * `determineURI` turns the file's location under the docroot into that URI, and a file outside the
 * docroot fails with `FileNotFoundException`. A compilation failure prints the compiler errors and
 * exits with status 1. Otherwise `main` exits with status 0 after `Tool.run` returns.
 */
package weblogic;

import java.io.File;
import java.io.FileNotFoundException;

import weblogic.boot.FileSource;
import weblogic.boot.Source;
import weblogic.servlet.JSPServlet;
import weblogic.servlet.jsp.Jsp2Java;
import weblogic.servlet.jsp.JspContext;
import weblogic.servlet.jsp.ServletJspContext;
import weblogic.utils.Classpath;
import weblogic.utils.classloaders.ClasspathClassFinder;
import weblogic.utils.classloaders.ClasspathClassLoader;
import weblogic.utils.compiler.CodeGenerator;
import weblogic.utils.compiler.CompilerInvoker;
import weblogic.utils.compiler.Tool;

/**
 * Executable class that takes a list of JSPs and precompiles them.
 */

public class jspc extends Tool {

  /**
   * Created once in the constructor and reused for every JSP, with its settings reapplied on each
   * pass of the loop.
   */
  CompilerInvoker compiler;

  /**
   * Registers the tool's own options on the shared option set before any option is read.
   */
  public jspc(String[] args) {
    super(args);
    super.opts.addOption("docroot", "directory", "Directory to be considered as the document root for resolving relative files.");
    super.opts.addFlag("verboseJavac", "whether to invoke java compiler with -verbose (default false, use -verbose also)");
    super.opts.addFlag("neverStale", "The generated JSP class will never be recompiled by the WebLogic Server, even if the source changes. Note: If run inside a different release/service-pack of WebLogic Server the class will be recompiled from the source (to check for incompatibilities)");
    super.opts.addAlias("docRoot", "docroot");

    super.opts.addOption("contextPath", "path", "Context path, if any, to prepend to the simulated request URI that is munged into the classname for the generated code. (It is important that the simulated URI match the actual URI you will use at runtime).");
    super.opts.addAlias("cp", "contextPath");

    compiler = new CompilerInvoker(super.opts);
    // Asks for compiler errors to be kept so they can be printed after a failed or "jvc" compile.
    compiler.setWantCompilerErrors(true);

    // create instance to get options added
    new Jsp2Java(super.opts, new ServletJspContext(null));
  }


  /**
   * Prefixes console messages with the tool name.
   */
  private static void say(String s) {
    System.out.println("[jspc] " + s);
  }

  /**
   * Strips a trailing "/..", "../", "/" or "/." from the normalised docroot, checks that the
   * source path begins with it, and returns the context path followed by the rest of the path.
   * Example: docroot "/web/" gives root "/web" of length 4, so "/web/a/b.jsp" with context path
   * "/app" yields "/app/a/b.jsp".
   */
  private static String determineURI(File docroot, File sourceFile, String contextPath)
    throws FileNotFoundException {

    String rootDir = JSPServlet.fixUri(docroot.getAbsolutePath().replace(File.separatorChar, '/'));
    int rootLength = rootDir.length();

    // For "/web/sub/..", dropping three characters leaves "/web/sub", and cutting at the last
    // slash leaves "/web".
    if (rootDir.endsWith("/..")) {
      rootLength -= 3;
      String cutDirStr = rootDir.substring(0, rootLength);
      int stopindex = cutDirStr.lastIndexOf("/");
      rootDir = cutDirStr.substring(0, stopindex);
      rootLength = rootDir.length();
    } else if (rootDir.endsWith("../")) {
      // For "/web/sub/../", dropping four characters leaves "/web/sub", and cutting at the last
      // slash leaves "/web".
      rootLength -= 4;
      String cutDirStr =  rootDir.substring(0, rootLength);
      int stopindex = cutDirStr.lastIndexOf("/");
      rootDir = cutDirStr.substring(0, stopindex);
      rootLength = rootDir.length();
    } else if (rootDir.endsWith("/")) {
      rootLength -= 1;
      rootDir = rootDir.substring(0, rootLength);
    } else if (rootDir.endsWith("/.")) {
      rootLength -= 2;
      rootDir = rootDir.substring(0, rootLength);
    }
    String path = sourceFile.getAbsolutePath();

    path = path.replace(File.separatorChar, '/');

    // The first character is compared without regard to case, so drive letters such as "C" and "c"
    // match; the rest must match exactly.
    if (path.startsWith(rootDir.substring(1), 1) &&
        path.substring(0, 1).equalsIgnoreCase( rootDir.substring(0, 1))) {
      return contextPath + path.substring(rootLength);
    } else {
      // Thrown when the source does not lie under the docroot, which stops the whole run.
      throw new FileNotFoundException(
        "ERROR: Source file\n" + path + "\n" +
        "can not be found in the docroot\n" + rootDir + "\n" +
        "Put the source in the docroot or specify the correct docroot with jspc option \"-docroot\".");
    }
  }


  /**
   * No preparation is needed; all work happens in `runBody`.
   */
  public void prepare() {
  }

  public void runBody() throws Exception {
    String[] files = super.opts.args();
    // A missing `-docroot` option means the current directory.
    String docRootPath = super.opts.getOption("docroot", ".");

    // convert the docroot to the platform's file separator
    docRootPath = docRootPath.replace('/', File.separatorChar);
    boolean verbose = super.opts.getBooleanOption("verbose", false);
    boolean verboseJavac = super.opts.getBooleanOption("verboseJavac", false);
    File docRoot = new File(docRootPath);

    boolean neverStaleJSP = super.opts.getBooleanOption("neverStale", false);

    // default to the full java classpath
    String classpath = super.opts.getOption("classpath", Classpath.get());

    // One class loader over the whole classpath is shared by every page's context.
    ClasspathClassLoader cl = new ClasspathClassLoader(classpath);

    // A single-element array reused for each file, because `generate` takes an array of sources.
    Source[] source = new Source[1];

    // The context path defaults to empty, so the simulated URI is the file's path relative to the
    // docroot.
    String cp = super.opts.getOption("contextPath", "");
    // Each file gets a new context and generator, so attributes from one page do not carry over to
    // the next.
    for (int i=0; i<files.length; i++) {

      // The classpath is directory path + all classpath entries
      JspContext ctx = new ServletJspContext(new ClasspathClassFinder(
        docRootPath + File.pathSeparator + classpath));

      // Generator options come from the same option set the constructor extended.
      CodeGenerator jsp2java = new Jsp2Java(super.opts, ctx);

      // and pass the following values into the pageContext:

      // pass the docRoot
      ctx.setAttribute("docroot", docRoot);

      // Passes the `-neverStale` flag to the generator through the context.
      ctx.setAttribute("neverStale", new Boolean(neverStaleJSP));

      // pass the encoding for the JSP page
      String encName = super.opts.getOption("encoding", null);

      // An encoding attribute is set only when the option was given.
      if (encName != null) {
        ctx.setAttribute("encoding", encName);
      }

      // pass the classloader to use
      ctx.setAttribute("classloader", cl);

      // set the verbose mode
      ctx.setAttribute("verbose", new Boolean(verbose));

      // resolve the source file to an absolute path
      String pathname = new File(files[i].replace('/', File.separatorChar)).getAbsolutePath().replace(File.separatorChar,'/');

      // Normalises the absolute path with the same `fixUri` applied to the docroot, so the prefix
      // check in `determineURI` compares like with like.
      pathname = JSPServlet.fixUri(pathname);
      File src = new File(pathname.replace('/', File.separatorChar));

      // Simulate a URI as if user was hitting this page in a browser;
      // it must match the real uri users will use to access this page,
      // since it is munged into the generated classname
      String simulated = determineURI(docRoot, src, cp);

      // The simulated URI is the value the generator uses to name the generated class.
      ctx.setAttribute("uri",simulated);

      source[0] = new FileSource(src);

      // Start time for the parse timing reported in verbose mode.
      long start = System.currentTimeMillis();
      if (verbose)  say("parsing " + src.getAbsolutePath() + ":");
      // The first generated path is the Java source handed to the compiler.
      String[] gen = jsp2java.generate(source);
      // make sure the file separator is right for different OS
      gen[0] = gen[0].replace('/', File.separatorChar);
      if (verbose) {
        say("parsed " + source[0] + " in " +
          (System.currentTimeMillis()-start) + " ms.");
        say("generated java file " + gen[0] + ", invoking java compiler:");
      }

      // Compiler settings are applied again on every iteration.
      compiler.setVerboseCompiler(verboseJavac);
      compiler.setNoExit(true);
      try {
        compiler.compile(gen);
        // Compiler errors are printed on success only when the selected compiler name contains
        // "jvc".
        if (super.opts.getOption("compiler", "javac").indexOf("jvc") > -1) {
          String errors = compiler.getCompilerErrors();
          if (errors != null && errors.length() > 0) {
            System.err.println(errors);
          }
        }
      } catch (Exception e) {
        // The first failing file ends the run with status 1, and any remaining files are not
        // compiled.
        System.err.println("compilation of jsp file " + files[i] +
          " (java file " + gen[0] + " failed):");
        System.err.println(compiler.getCompilerErrors());
        System.exit(1);
      }
    }
  }

  /**
   * Exits with status 0 only when `run` returns normally; an exception propagates out of `main`.
   */
  public static void main(String[] args) throws Exception {
      Tool tool = new jspc(args);
      tool.run();
      System.exit(0);
  }

}
