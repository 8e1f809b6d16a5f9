/*
 * Reads the whole stream at construction, finds the first PEM block's body and base64-decodes it,
 * so reads then come from those bytes in memory.
 */
package weblogic.security;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * The DER bytes of the first PEM block ("-----BEGIN ...-----", base64, "-----END ...-----") of a
 * stream.
 */
public class PEMInputStream extends FilterInputStream {

  public PEMInputStream(InputStream in) throws IOException {
    super(decode(in));
  }

  private static InputStream decode(InputStream in) throws IOException {
    String text = new String(in.readAllBytes(), "ISO-8859-1");
    int begin = text.indexOf("-----BEGIN ");
    // The body starts after the newline ending the BEGIN line; a missing marker or newline leaves
    // -1, which carries through to the error below.
    int body = begin < 0 ? -1 : text.indexOf('\n', begin);
    int end = body < 0 ? -1 : text.indexOf("-----END ", body);
    if (end < 0) throw new IOException("No PEM block");
    try {
      // The MIME decoder skips the line breaks inside the body.
      return new ByteArrayInputStream(Base64.getMimeDecoder().decode(text.substring(body + 1, end)));
    } catch (IllegalArgumentException e) {
      throw new IOException("Bad PEM block: " + e.getMessage());
    }
  }
}
