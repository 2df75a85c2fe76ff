package edu.cyverix.utils.logger;

/** The named logger does not exist. */
public class NoLoggerException extends Exception
{
    public NoLoggerException(String msg)
    {
        super(msg);
    }
}
