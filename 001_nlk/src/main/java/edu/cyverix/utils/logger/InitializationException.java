package edu.cyverix.utils.logger;

/** LogAdmin could not be started (or was already started). */
public class InitializationException extends Exception
{
    public InitializationException(String msg)
    {
        super(msg);
    }

    public InitializationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
