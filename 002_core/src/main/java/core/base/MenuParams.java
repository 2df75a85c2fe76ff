package core.base;

/**
 * Label, order (lower comes first) and mnemonic of a menu.
 */
public class MenuParams
{
    public MenuParams(String label, int order, int mnemonic)
    {
        _label = label;
        _order = order;
        _mnemonic = mnemonic;
    }

    public String _label;
    public int _order;
    public int _mnemonic;
}
