/*
 * IOException whose message constructor wraps the text in brackets, so "x" gives "[x]".
 */
package weblogic.socket;

import java.io.IOException;

public final class MaxMessageSizeExceededException extends IOException
{

    public MaxMessageSizeExceededException(String msg)
    {
        super("[" + msg + "]");
    }

    public MaxMessageSizeExceededException()
    {
       super();
    }

}
