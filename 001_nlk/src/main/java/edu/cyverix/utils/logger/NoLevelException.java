package edu.cyverix.utils.logger;

/** A level of the configuration is missing or invalid. */
public class NoLevelException extends Exception
{
    public NoLevelException(String msg)
    {
        super(msg);
    }
}
