package edu.cyverix.utils;

import java.io.Serializable;

/**
 * Stands for a null reply on the wire: a service that returns null is answered with a NullObject.
 */
public class NullObject implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String toString()
    {
        return "NullObject";
    }
}
