/*
 * Turns the configured text into an array of trimmed items, which replaces the default array.
 */
package weblogic.t3.services;

import java.util.StringTokenizer;

/**
 * A comma-separated list of strings.
 */
public class StringListProperty extends Property {

  private String[] value;

  public StringListProperty(String name, String description, String[] dflt) {
    super(name, description, dflt);
    value = dflt;
  }

  public String[] getStringListValue() { return value; }

  public void setStringValue(String s, int level) {
    // StringTokenizer skips empty items between commas, so "a,,b" gives {"a", "b"}, but "a, ,b"
    // keeps an empty string after the trim.
    StringTokenizer st = new StringTokenizer(s, ",");
    value = new String[st.countTokens()];
    for (int i = 0; i < value.length; i++) value[i] = st.nextToken().trim();
  }
}
