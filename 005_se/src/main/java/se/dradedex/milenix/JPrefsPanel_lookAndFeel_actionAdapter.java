/*
 * Forwards action events from the look-and-feel control to
 * JPreferencesWindow.lookAndFeel_actionPerformed, so that window handles the change.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JPrefsPanel_lookAndFeel_actionAdapter implements ActionListener {
    JPreferencesWindow adaptee;

    JPrefsPanel_lookAndFeel_actionAdapter(JPreferencesWindow adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        adaptee.lookAndFeel_actionPerformed(e);
    }
}
