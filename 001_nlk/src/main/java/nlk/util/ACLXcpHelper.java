package nlk.util;

import java.awt.Component;

/**
 * What the account prompt needs from the code whose request was refused: the window to show
 * the prompt over.
 */
public class ACLXcpHelper
{
    public ACLXcpHelper(Component parent)
    {
        _parent = parent;
    }

    public Component getParentComponent()
    {
        return _parent;
    }

    private Component _parent;
}
