/*
 * Dialog for share security: a password-protect checkbox that enables or disables user name and
 * password fields, and an OK button that only hides the dialog. The fields are package-visible so
 * the caller can read their values after the dialog closes.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JShareSecuritySettingsDialog extends JDialog implements JComponentHolder {
    
    JCheckBox passwordProtect;
    Action passwordProtectAction;
    JLabel userNameLabel = new JLabel(Msg.getString("ui.userName"));
    JLabel passwordLabel = new JLabel(Msg.getString("ui.password"));
    JTextField userName = new JSmartTextField(12);
    JTextField password = new JSmartTextField();
    JButton okButton = new JButton(Msg.getString("ok"));
    
    /**
     * Any failure while building the dialog is printed and the partly built dialog is still
     * returned.
     */
    public JShareSecuritySettingsDialog(Frame parent, boolean modal) throws HeadlessException {
        super(parent, modal);
        try {
            jbInit();
            setLocationRelativeTo(parent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void jbInit() throws Exception {
        setTitle(Msg.getString("share.securitySettingsTitle"));
        
        // The handler ignores its event, so it can also be called with null to sync the fields
        // with the checkbox.
        passwordProtectAction = new AbstractAction(Msg.getString("share.passwordProtect")) {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                userName.setEnabled(passwordProtect.isSelected());
                password.setEnabled(passwordProtect.isSelected());
                
            }
        };
        passwordProtect = new JCheckBox(passwordProtectAction);
        
        // OK only hides the dialog; entered values stay in the fields for the caller.
        okButton.addActionListener(e -> setVisible(false));
        getRootPane().setDefaultButton(okButton);
        
        // Layout
        Container c = getContentPane();
        // The constraint strings passed to add decide where each component goes in RiverLayout.
        c.setLayout(new RiverLayout());
        
        c.add("br", passwordProtect);
        
        c.add("p", userNameLabel);
        c.add("tab hfill", userName);
        c.add("br", passwordLabel);
        c.add("tab hfill", password);
        
        c.add("p center", okButton);
        
        pack();
        
        // Runs once so the fields match the checkbox's initial unselected state and start
        // disabled.
        passwordProtectAction.actionPerformed(null);
    }
    
}
