package nlk.base;

import nlk.exception.InvalidParameterXcp;

/**
 * An entity placed by the position of its centre.
 */
public interface PositionalEntity
{
    int getX();

    int getY();

    void setX(int x) throws InvalidParameterXcp;

    void setY(int y) throws InvalidParameterXcp;
}
