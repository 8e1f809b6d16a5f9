package weblogic.servlet.jsp;

import java.io.File;
import java.io.FileNotFoundException;

import javax.servlet.jsp.JspException;

import weblogic.boot.Source;
import weblogic.logging.LogOutputStream;
import weblogic.servlet.internal.ServletContextImpl;
import weblogic.utils.Classpath;
import weblogic.utils.classloaders.ClasspathClassLoader;
import weblogic.utils.compiler.CompilerInvoker;
import weblogic.utils.compiler.Options;

/**
 * Makes the servlets of a context's pages: a page whose class is missing, or stale (its page,
 * static includes or tag libraries changed since, or it was made by another build), is
 * translated and compiled into the working directory. Classes are looked for there first, then
 * in the context's class path, where pages compiled ahead of time may lie.
 */
public class Precompiler {

  private final ServletContextImpl ctx;
  private final File docroot;
  private final File workingDir;
  private final String compileCommand;
  private final boolean keepgenerated;
  private final boolean verbose;
  private final LogOutputStream log = new LogOutputStream("JSP");

  public Precompiler(ServletContextImpl ctx, File docroot) {
    this(ctx, docroot, null, null, false, ctx.getVerbose());
  }

  /**
   * A null working directory is the context's temporary directory; a null compile command
   * compiles in this virtual machine.
   */
  public Precompiler(ServletContextImpl ctx, File docroot, File workingDir, String compileCommand,
                     boolean keepgenerated, boolean verbose) {
    this.ctx = ctx;
    this.docroot = docroot;
    this.workingDir = workingDir != null ? workingDir : (File) ctx.getAttribute("javax.servlet.context.tempdir");
    this.compileCommand = compileCommand;
    this.keepgenerated = keepgenerated;
    this.verbose = verbose;
  }

  /** Makes each page below the document root that needs it; a page that fails is logged. */
  public void compile() throws Exception {
    compile(docroot, "");
  }

  private void compile(File dir, String path) {
    String[] names = dir.list();
    for (int i = 0; names != null && i < names.length; i++) {
      File f = new File(dir, names[i]);
      if (f.isDirectory()) {
        compile(f, path + "/" + names[i]);
      } else if (names[i].endsWith(".jsp")) {
        try {
          getPageClass(path + "/" + names[i], null);
        } catch (Exception e) {
          log.error("Cannot make the page " + path + "/" + names[i] + ": " + e.getMessage());
        }
      }
    }
  }

  /**
   * The class of the page at the path below the context: current (when null, the one found)
   * while it is fresh, else the page made anew. FileNotFoundException when there is no page to
   * make; JspException when it cannot be translated or compiled.
   */
  public Class getPageClass(String path, Class current) throws Exception {
    String uri = ctx.getContextPath() + path;
    Class c = current != null ? current : load(uri);
    if (c != null && !isStale(c)) return c;
    Source source = ctx.getResourceAsSource(path);
    if (source == null) throw new FileNotFoundException(path);
    if (verbose) log.debug("Translating " + uri + (c == null ? "" : ", its class is stale"));
    long start = System.currentTimeMillis();
    Options opts = new Options();
    CompilerInvoker javac = new CompilerInvoker(opts);
    ServletJspContext jc = new ServletJspContext(ctx.getResourceFinder());
    jc.setAttribute("uri", uri);
    Jsp2Java jsp2java = new Jsp2Java(opts, jc);
    String cp = ctx.getClasspath();
    opts.setOption("d", workingDir.getPath());
    opts.setOption("contextPath", ctx.getContextPath());
    opts.setOption("classpath", workingDir + File.pathSeparator + (cp == null ? "" : cp + File.pathSeparator) + Classpath.get());
    if (compileCommand != null) opts.setOption("compiler", compileCommand);
    String[] files = jsp2java.generate(new Source[] {source});
    javac.setWantCompilerErrors(true);
    javac.setNoExit(true);
    try {
      javac.compile(files);
    } catch (Exception e) {
      throw new JspException("Compilation of " + uri + " failed:\n" + javac.getCompilerErrors());
    } finally {
      if (!keepgenerated) new File(files[0]).delete();
    }
    log.info("Compiled " + uri + " in " + (System.currentTimeMillis() - start) + " ms");
    return load(uri);
  }

  private Class load(String uri) {
    try {
      return new ClasspathClassLoader(workingDir.getPath(), ctx.getServletClassLoader()).loadClass(Jsp2Java.className(uri));
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /** A class that does not hold the times it was made from is stale too. */
  private boolean isStale(Class c) {
    try {
      String version = (String) c.getField("_jspVersion").get(null);
      if (c.getField("_jspNeverStale").getBoolean(null)) return !utils.version.BUILD_VERSION.equals(version);
      String[] sources = (String[]) c.getField("_jspSources").get(null);
      long[] stamps = (long[]) c.getField("_jspStamps").get(null);
      for (int i = 0; i < sources.length; i++) {
        if (ctx.isResourceStale(sources[i], stamps[i], version)) return true;
      }
      return false;
    } catch (Exception e) {
      return true;
    }
  }
}
