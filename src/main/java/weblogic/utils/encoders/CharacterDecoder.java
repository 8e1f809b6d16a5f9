/*
 * Base type for decoders that turn text into bytes.
 */
package weblogic.utils.encoders;

import java.io.IOException;

public abstract class CharacterDecoder {
  public abstract byte[] decodeBuffer(String s) throws IOException;
}
