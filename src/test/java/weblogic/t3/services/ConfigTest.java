package weblogic.t3.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Properties;

import org.junit.Test;

public class ConfigTest {

  static Config config(String text) throws Exception {
    Properties p = new Properties();
    p.load(new StringReader(text));
    return new Config(p);
  }

  static void assertRefused(Config c, Property p, String message) {
    try {
      c.addProperty(p);
      fail(p.getName() + " took a bad value");
    } catch (ConfigurationException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void declaredPropertiesTakeTheConfiguredValues() throws Exception {
    Config c = config("t.int= 42 \nt.bool=TRUE\nt.list=a, b,c\nt.str=x\n");
    IntegerProperty i = new IntegerProperty("t.int", "", 7, 1, 100);
    BooleanProperty b = new BooleanProperty("t.bool", "", false);
    StringListProperty l = new StringListProperty("t.list", "", null);
    StringProperty s = new StringProperty("t.str", "", "d");
    StringProperty unset = new StringProperty("t.unset", "", "dflt");
    for (Property p : new Property[] {i, b, l, s, unset}) c.addProperty(p);
    assertEquals(42, i.getValue());
    assertEquals(true, b.getValue());
    assertArrayEquals(new String[] {"a", "b", "c"}, l.getStringListValue());
    assertEquals("x", s.getValue());
    assertEquals("dflt", unset.getValue());
  }

  @Test
  public void aSystemPropertyWinsOverTheFile() throws Exception {
    System.setProperty("t.win", "fromCommandLine");
    try {
      StringProperty s = new StringProperty("t.win", "", null);
      config("t.win=fromFile\n").addProperty(s);
      assertEquals("fromCommandLine", s.getValue());
    } finally {
      System.clearProperty("t.win");
    }
  }

  @Test
  public void badValuesAreRefusedWithThePropertysName() throws Exception {
    Config c = config("t.int=abc\nt.range=0\nt.bool=yes\n");
    assertRefused(c, new IntegerProperty("t.int", "", 7, 1, 100), "Bad value 'abc' for t.int: not an integer");
    assertRefused(c, new IntegerProperty("t.range", "", 7, 1, 100), "Bad value '0' for t.range: must lie between 1 and 100");
    assertRefused(c, new BooleanProperty("t.bool", "", false), "Bad value 'yes' for t.bool: expected true or false");
    // a default outside the range is taken as given
    assertEquals(-1, new IntegerProperty("t.port", "", -1, 1, 9999).getValue());
  }

  @Test
  public void fileSettingsAreTakenFromTheHome() throws Exception {
    InputFileProperty in = new InputFileProperty("t.in", "", "none", (byte) 1);
    config("").addProperty(in);
    assertNull(in.getValue());
    assertEquals("none", in.getFileNameValue(0));
    OutputFileProperty out = new OutputFileProperty("t.out", "", "myserver/access.log", true);
    System.setProperty("weblogic.system.home", "/tmp/home");
    try {
      assertEquals("/tmp/home/myserver/access.log", out.getValue().getPath());
    } finally {
      System.clearProperty("weblogic.system.home");
    }
  }
}
