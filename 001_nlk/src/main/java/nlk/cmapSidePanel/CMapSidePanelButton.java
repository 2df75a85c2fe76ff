package nlk.cmapSidePanel;

import core.base.Module;
import java.awt.Insets;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A button in the button strip of a CMapSidePanel. It stands for one module panel: clicking it
 * opens that panel in the side panel, clicking it again closes the side panel.
 */
public class CMapSidePanelButton extends JButton
{
    protected CMapSidePanel _parent;
    protected String _name;
    protected JPanel _panel;
    protected Module _owner;
    protected int _position;
    protected ImageIcon _normalIcon;
    protected ImageIcon _rolloverIcon;

    CMapSidePanelButton(CMapSidePanel parent, ImageIcon normal, ImageIcon rollover, ImageIcon pressed,
            String tipText, String name, JPanel panel, Module owner, int position)
    {
        _parent = parent;
        _name = name;
        _panel = panel;
        _owner = owner;
        _position = position;
        setSideButtonNormalIcon(normal);
        setSideButtonRolloverIcon(rollover);
        if (pressed != null)
            setPressedIcon(pressed);
        setSideButtonTipText(tipText);
        setMargin(new Insets(2, 2, 2, 2));
        setFocusable(false);
        setRolloverEnabled(true);
        // an icon without an image (missing resource) leaves the button empty: show the name
        if ((normal == null) || (normal.getIconWidth() <= 0))
            setText(name);
        addActionListener(e -> _parent.buttonClicked(this));
    }

    public String getSideButtonName()
    {
        return _name;
    }

    JPanel getSidePanel()
    {
        return _panel;
    }

    int getPosition()
    {
        return _position;
    }

    public void setSideButtonNormalIcon(ImageIcon icon)
    {
        _normalIcon = icon;
        setIcon(icon);
    }

    public ImageIcon getSideButtonNormalIcon()
    {
        return _normalIcon;
    }

    public void setSideButtonRolloverIcon(ImageIcon icon)
    {
        _rolloverIcon = icon;
        setRolloverIcon(icon);
    }

    public void setSideButtonTipText(String tipText)
    {
        setToolTipText(tipText);
    }

    /** Opens this button's panel in its side panel (expanding the side panel if needed). */
    public void expandParentSidePanel()
    {
        _parent.activateButton(this);
    }
}
