package edu.cyverix.utils.logger;

/** Handler parameters of the configuration are invalid. */
public class ParamsException extends Exception
{
    public ParamsException(String msg)
    {
        super(msg);
    }
}
