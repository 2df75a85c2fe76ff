/*
 * Shows a labelled progress bar in a padded panel; each updateUnitsCompleted call resets the bar's
 * maximum, value and "done / total" text.
 */
package core.util;

import core.base.CoreDialog;
import core.base.CoreWnd;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A dialog showing how many units of a job are done.
 */
public class CoreProgressDialog extends CoreDialog
{
    public CoreProgressDialog(CoreWnd parent, String title)
    {
        super(parent, title, false);
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        _bar.setStringPainted(true);
        p.add(_bar, BorderLayout.CENTER);
        getContentPane().add(p);
        pack();
    }

    public void updateUnitsCompleted(int completed, int total)
    {
        // A total of 0 or less gives a maximum of 1, so the range is never empty; the label still
        // shows the given total, as in "0 / 0".
        _bar.setMaximum(Math.max(total, 1));
        _bar.setValue(completed);
        _bar.setString(completed + " / " + total);
    }

    protected JProgressBar _bar = new JProgressBar();
}
