package weblogic.socket;

import java.io.IOException;

public final class MaxMessageSizeExceededException extends IOException
{

    public MaxMessageSizeExceededException(String allowed)
    {
        super("[" + allowed + "]");
    }

    public MaxMessageSizeExceededException()
    {
       super();
    }

}
