package nlk.acl.gui;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * The ACL entry dialog's principal label, which the principal search uses: its icons for groups
 * and for individuals.
 */
public class ACLEntryDialog
{
    public static class PrincipalLabel extends JLabel
    {
        public Icon _groupIcon = new ImageIcon(ACLEntryDialog.class.getResource("/nlk/acl/gui/images/group.png"));
        public Icon _individualIcon = new ImageIcon(ACLEntryDialog.class.getResource("/nlk/acl/gui/images/individual.png"));
    }
}
