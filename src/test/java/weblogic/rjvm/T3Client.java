/*
 * A separate JVM that builds a JNDI environment from its arguments with WLInitialContextFactory
 * and the URL. Credentials are added only when both user and password are given. Jobs whose names
 * start with "jdbc" bypass naming and use the remote JDBC driver. The "naming" job binds, lists
 * and unbinds; the "rmi" job calls the bound "test.calc". Each job prints lines that T3JobsTest
 * compares, and a failed context prints the exception's class and still exits normally.
 */
package weblogic.rjvm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;

/**
 * A client program on its own JVM: T3Client JOB URL [USER PASSWORD] runs a job against the
 * server at the URL and prints what comes back.
 */
public class T3Client {

  public static void main(String[] args) throws Exception {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
    env.put(Context.PROVIDER_URL, args[1]);
    // With only three arguments the user is ignored, since the password is missing.
    if (args.length > 3) {
      env.put(Context.SECURITY_PRINCIPAL, args[2]);
      env.put(Context.SECURITY_CREDENTIALS, args[3]);
    }
    // "jdbcLeft" opens a connection and leaves it open; any other name starting with "jdbc" runs
    // the full job.
    if (args[0].startsWith("jdbc")) {
      jdbc(args[1], args[0].equals("jdbcLeft"));
      return;
    }
    Context ctx;
    try {
      ctx = new InitialContext(env);
    } catch (Exception e) {
      // A wrong password shows up here, for example as javax.naming.AuthenticationException.
      System.out.println("context: " + e.getClass().getName());
      return;
    }
    if (args[0].equals("naming")) {
      // Names are bound with "." and looked up with "/", and the expected "lookup: 7 x" shows both
      // separators address the same entries.
      ctx.bind("my.thing", new Date(7));
      ctx.rebind("my/other", "x");
      System.out.println("lookup: " + ((Date) ctx.lookup("my/thing")).getTime() + " " + ctx.lookup("my.other"));
      StringBuilder names = new StringBuilder();
      // Each entry prints by its toString, which the test expects as "name: class".
      for (NamingEnumeration e = ctx.list("my"); e.hasMore(); ) names.append(" ").append(e.next());
      System.out.println("list:" + names);
      // "my" resolves to a subcontext that finds "thing" relative to itself.
      System.out.println("sub: " + ((Date) ((Context) ctx.lookup("my")).lookup("thing")).getTime());
      ctx.unbind("my.thing");
      ctx.unbind("my.other");
      // When no exception is thrown, nothing is printed, and the caller's expected output lacks
      // its "unbound" line.
      try {
        ctx.lookup("my.thing");
      } catch (NameNotFoundException e) {
        System.out.println("unbound: " + e.getClass().getName());
      }
    } else if (args[0].equals("rmi")) {
      RemoteTestObjects.Calc calc = (RemoteTestObjects.Calc) ctx.lookup("test.calc");
      System.out.println("add: " + calc.add(2, 3));
      System.out.println("describe: " + calc.describe("s", 4L, 0.5, true, Arrays.asList("o")));
      try {
        calc.fail("boom");
      } catch (RemoteTestObjects.CalcException e) {
        System.out.println("thrown: " + e.getMessage());
      }
      RemoteTestObjects.Counter c = calc.counter();
      // The counter is new, so it prints 1 then 2.
      System.out.println("counter: " + c.next() + " " + c.next());
      System.out.println("user: " + calc.whoAmI());
    }
  }

  static void jdbc(String url, boolean left) throws Exception {
    // Loading the driver class registers it with DriverManager. The properties name the server and
    // the "remotePool" pool that the server configures.
    Class.forName("weblogic.jdbc20.rmi.Driver");
    Properties p = new Properties();
    p.put("weblogic.server.url", url);
    p.put("connectionPoolID", "remotePool");
    Connection c = DriverManager.getConnection("jdbc:weblogic:rmi", p);
    // Leaving it open lets the test open more connections than the pool's maximum.
    if (left) return; // not closed
    Statement st = c.createStatement();
    // The table is temporary and may survive on a pooled connection, so old rows are deleted
    // first.
    st.execute("create temp table if not exists t3_items (id int, name varchar(20), at timestamp)");
    st.execute("delete from t3_items");
    st.close();
    PreparedStatement ins = c.prepareStatement("insert into t3_items values (?, ?, ?)");
    ins.setInt(1, 1);
    ins.setString(2, "one");
    ins.setTimestamp(3, new Timestamp(1000));
    System.out.println("inserted: " + ins.executeUpdate());
    // Rows 2 and 3 are batched, one row each, so executeBatch prints [1, 1]. Row 2's nulls come
    // back as "null null".
    ins.setInt(1, 2);
    ins.setNull(2, Types.VARCHAR);
    ins.setNull(3, Types.TIMESTAMP);
    ins.addBatch();
    ins.setInt(1, 3);
    ins.setString(2, "three");
    ins.setTimestamp(3, new Timestamp(3000));
    ins.addBatch();
    System.out.println("batch: " + Arrays.toString(ins.executeBatch()));
    ins.close();
    PreparedStatement sel = c.prepareStatement("select id, name, at from t3_items where id = ?");
    for (int id = 1; id <= 3; id++) {
      sel.setInt(1, id);
      ResultSet rs = sel.executeQuery();
      while (rs.next()) {
        Timestamp at = rs.getTimestamp(3);
        // A null timestamp prints as null rather than calling getTime.
        System.out.println("row: " + rs.getInt(1) + " " + rs.getString(2) + " " + (at == null ? null : at.getTime()));
      }
      rs.close();
    }
    // Metadata of the prepared select: 3 columns, the second named "name".
    ResultSetMetaData md = sel.getMetaData();
    System.out.println("columns: " + md.getColumnCount() + " " + md.getColumnName(2) + " " + md.getColumnTypeName(3));
    sel.close();
    try {
      // The misspelled SQL fails on the server, and its class and SQLState reach the client.
      c.prepareStatement("selec 1").executeQuery();
    } catch (SQLException e) {
      System.out.println("bad sql: " + e.getClass().getName() + " " + e.getSQLState());
    }
    c.close();
  }
}
