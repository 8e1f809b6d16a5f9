/*
 * Decodes Base64 text with the JDK's MIME decoder, which skips characters outside the Base64
 * alphabet.
 */
package weblogic.utils.encoders;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder extends CharacterDecoder {
  public byte[] decodeBuffer(String s) throws IOException {
    try {
      return Base64.getMimeDecoder().decode(s);
    } catch (IllegalArgumentException e) {
      throw new IOException("Not base64: " + e.getMessage());
    }
  }
}
