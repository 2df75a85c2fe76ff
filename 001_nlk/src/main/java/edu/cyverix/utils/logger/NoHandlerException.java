package edu.cyverix.utils.logger;

/** A logger of the configuration has no handler. */
public class NoHandlerException extends Exception
{
    public NoHandlerException(String msg)
    {
        super(msg);
    }
}
