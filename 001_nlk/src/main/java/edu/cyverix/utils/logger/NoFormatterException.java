package edu.cyverix.utils.logger;

/** A formatter of the configuration could not be set. */
public class NoFormatterException extends Exception
{
    public NoFormatterException(String msg)
    {
        super(msg);
    }
}
