/*
 * Dialog holding FTP options: a port field and checkboxes for passive mode, forcing UTF-8 and
 * showing the server root directory. jbInit sets the texts, binds Escape and the OK button to hide
 * the dialog, and lays the controls out. Nothing here validates or stores the values; hiding the
 * dialog is the only effect of closing it.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JAdvancedAccountSettingsDialog extends JDialog implements
		JComponentHolder
{
	// UI Components

	// FTP settings
	JLabel ftpPortLabel = new JLabel();
	/**
	 * Four columns wide; the text is not checked for being a number here.
	 */
	JTextField ftpPort = new JSmartTextField(4);
	JCheckBox passiveMode = new JCheckBox();
	JCheckBox showServerRootDirectory = new JCheckBox();
	JCheckBox ftpForceUTF8 = new JCheckBox();

	// FTP options buttons
	JButton okButton = new JButton(Msg.get("ok"));

	// Actions
	Action closeAction = new AbstractAction("close")
	{
		public void actionPerformed(ActionEvent e)
		{
			setVisible(false);
		}
	};

	public JAdvancedAccountSettingsDialog(JPublishWizard parent, boolean modal)
			throws HeadlessException
	{
		super(parent, modal);
		try
		{
			jbInit();
			setLocationRelativeTo(parent);
		} catch (Exception e)
		{
			// If jbInit fails, the trace is printed, and the dialog stays partly built and is not
			// positioned relative to the parent.
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception
	{
		// Set dialog properties
		setTitle(Msg.get("ui.advancedPanel"));

		JComponent pane = getLayeredPane();
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child holds focus.
		pane.registerKeyboardAction(closeAction, "close", ks,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Define custom components
		ftpPortLabel.setText(Msg.get("ui.portToolTip"));
		showServerRootDirectory.setText(Msg.get("ui.showServerRootDirectory"));

		// FTP stuff
		passiveMode.setText(Msg.get("ui.passiveMode"));
		passiveMode.setToolTipText(Msg.get("ui.passiveModeToolTip"));
		ftpForceUTF8.setText(Msg.get("ui.ftpForceUTF8"));
		ftpForceUTF8.setToolTipText(Msg.get("ui.ftpForceUTF8ToolTip"));

		okButton.addActionListener(e -> setVisible(false));
		// Enter presses OK as the default button, which only hides the dialog.
		getRootPane().setDefaultButton(okButton);

		// Layout components
		Container c = getContentPane();
		c.setLayout(new RiverLayout());

		c.add("br", ftpPortLabel);
		c.add("tab", ftpPort);
		c.add("br", passiveMode);
		c.add("br", ftpForceUTF8);
		c.add("br", showServerRootDirectory);
		c.add("p center", okButton);

		pack();
	}

	public void setVisible(boolean visible)
	{
		// Simply delegates; the Escape action and the OK button both close the dialog through this
		// method.
		super.setVisible(visible);
	}
}
