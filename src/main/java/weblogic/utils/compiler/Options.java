package weblogic.utils.compiler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The options of a command-line tool: each option is declared with a description (and, when it
 * takes a value, the name of that value), then read from the arguments as "-name value" or
 * "-flag"; what follows the options are the tool's arguments. Declaring an option again replaces
 * its description.
 */
public class Options {

  private final Hashtable argNames = new Hashtable();  // option to its value's name, "" for a flag
  private final Hashtable descriptions = new Hashtable();
  private final Hashtable aliases = new Hashtable();
  private final Hashtable values = new Hashtable();
  private final Vector order = new Vector();
  private String[] args = new String[0];

  public void addOption(String name, String argName, String desc) {
    if (!order.contains(name)) order.addElement(name);
    argNames.put(name, argName);
    descriptions.put(name, desc);
  }

  public void addFlag(String name, String desc) {
    addOption(name, "", desc);
  }

  public void addAlias(String alias, String name) {
    aliases.put(alias, name);
  }

  /** Reads the options, then the arguments; an option not declared is refused. */
  public void parse(String[] argv) {
    int i = 0;
    for (; i < argv.length && argv[i].startsWith("-") && argv[i].length() > 1; i++) {
      String name = argv[i].substring(1);
      if (aliases.get(name) != null) name = (String) aliases.get(name);
      String argName = (String) argNames.get(name);
      if (argName == null) throw new IllegalArgumentException("Unknown option: " + argv[i]);
      if (argName.length() == 0) {
        values.put(name, "true");
      } else if (++i < argv.length) {
        values.put(name, argv[i]);
      } else {
        throw new IllegalArgumentException("Option " + argv[i - 1] + " needs a " + argName);
      }
    }
    args = new String[argv.length - i];
    System.arraycopy(argv, i, args, 0, args.length);
  }

  public void setOption(String name, String value) {
    values.put(name, value);
  }

  /** The arguments after the options. */
  public String[] args() {
    return args;
  }

  public String getOption(String name, String def) {
    String v = (String) values.get(name);
    return v == null ? def : v;
  }

  public boolean getBooleanOption(String name, boolean def) {
    String v = (String) values.get(name);
    return v == null ? def : Boolean.valueOf(v).booleanValue();
  }

  /** One line an option, in the order they were declared. */
  public String usage() {
    StringBuffer sb = new StringBuffer("where options include:\n");
    for (Enumeration e = order.elements(); e.hasMoreElements(); ) {
      String name = (String) e.nextElement();
      String argName = (String) argNames.get(name);
      sb.append("    -").append(name).append(argName.length() == 0 ? "" : " <" + argName + ">")
        .append("\n        ").append(descriptions.get(name)).append('\n');
    }
    return sb.toString();
  }
}
