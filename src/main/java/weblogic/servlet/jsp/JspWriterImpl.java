package weblogic.servlet.jsp;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

import weblogic.servlet.internal.ServletOutputStreamImpl;

/**
 * The "out" of a page. At the top it writes, encoded in the response's character set, to the
 * response's output stream, whose buffer holds the page's buffer size and autoFlush; without a
 * buffer every write goes straight to the client. Inside a body tag it is the tag's body
 * content, kept in memory until the tag writes it out.
 */
public class JspWriterImpl extends BodyContent {

  private final ServletResponse response;
  private final ServletOutputStreamImpl stream;
  private final CharArrayWriter body;

  /** The page's writer over the response. */
  public JspWriterImpl(ServletResponse response, int bufferSize, boolean autoFlush) throws IOException {
    super(null);
    this.response = response;
    this.stream = (ServletOutputStreamImpl) response.getOutputStream();
    this.body = null;
    this.bufferSize = bufferSize;
    this.autoFlush = autoFlush;
  }

  /** A body content inside the enclosing writer. */
  public JspWriterImpl(JspWriter enclosing) {
    super(enclosing);
    this.response = null;
    this.stream = null;
    this.body = new CharArrayWriter();
    this.bufferSize = UNBOUNDED_BUFFER;
  }

  public void write(char[] c, int off, int len) throws IOException {
    if (body != null) {
      body.write(c, off, len);
      return;
    }
    stream.write(new String(c, off, len).getBytes(response.getCharacterEncoding()));
    if (bufferSize == NO_BUFFER) stream.flush();
  }

  public void write(String s) throws IOException {
    write(s.toCharArray(), 0, s.length());
  }

  public void newLine() throws IOException {
    write("\n");
  }

  public void print(boolean b) throws IOException { write(String.valueOf(b)); }
  public void print(char c) throws IOException { write(String.valueOf(c)); }
  public void print(int i) throws IOException { write(String.valueOf(i)); }
  public void print(long l) throws IOException { write(String.valueOf(l)); }
  public void print(float f) throws IOException { write(String.valueOf(f)); }
  public void print(double d) throws IOException { write(String.valueOf(d)); }
  public void print(char[] s) throws IOException { write(s, 0, s.length); }
  public void print(String s) throws IOException { write(String.valueOf(s)); }
  public void print(Object o) throws IOException { write(String.valueOf(o)); }
  public void println() throws IOException { newLine(); }
  public void println(boolean b) throws IOException { print(b); newLine(); }
  public void println(char c) throws IOException { print(c); newLine(); }
  public void println(int i) throws IOException { print(i); newLine(); }
  public void println(long l) throws IOException { print(l); newLine(); }
  public void println(float f) throws IOException { print(f); newLine(); }
  public void println(double d) throws IOException { print(d); newLine(); }
  public void println(char[] s) throws IOException { print(s); newLine(); }
  public void println(String s) throws IOException { print(s); newLine(); }
  public void println(Object o) throws IOException { print(o); newLine(); }

  /** Drops what is buffered; once the response is committed, that is an error. */
  public void clear() throws IOException {
    if (body == null && response.isCommitted()) throw new IOException("Response already committed");
    clearBuffer();
  }

  public void clearBuffer() throws IOException {
    if (body != null) {
      body.reset();
    } else if (!response.isCommitted()) {
      stream.clearBuffer();
    }
  }

  public void flush() throws IOException {
    if (body != null) throw new IOException("A body content cannot be flushed");
    response.flushBuffer();
  }

  public void close() throws IOException {
    if (body == null) flush();
  }

  public int getRemaining() {
    return body != null || bufferSize <= 0 ? 0 : Math.max(0, response.getBufferSize() - stream.getCount());
  }



  public Reader getReader() {
    return new CharArrayReader(body.toCharArray());
  }

  public String getString() {
    return body.toString();
  }

  public void writeOut(Writer out) throws IOException {
    body.writeTo(out);
  }
}
