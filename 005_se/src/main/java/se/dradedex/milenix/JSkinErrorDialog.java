/*
 * Builds a modal error dialog over the main frame, titled with the current skin. It shows the
 * exception's message, wrapped, above a scrollable stack trace, with an OK button that hides the
 * dialog.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Shows an error of the current skin's templates or scripts: the message, which tells the file and
 * line where known, and the details for the skin's developer.
 */
public class JSkinErrorDialog extends JDialog {

  public JSkinErrorDialog(MileNixContext context, Throwable ex) {
    super(context.getFrame(), Msg.get("ui.skinError", context.getEngine().getSkin()), true);
    JPanel content = new JPanel(new BorderLayout(12, 12));
    content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    content.add(new JLabel(UIManager.getIcon("OptionPane.errorIcon")), BorderLayout.WEST);

    JTextArea message = new JTextArea(ex.getMessage());
    message.setEditable(false);
    message.setLineWrap(true);
    message.setWrapStyleWord(true);
    message.setOpaque(false);
    // The column count gives the wrapping message a preferred width, which pack() then sizes the
    // dialog by.
    message.setColumns(60);
    StringWriter trace = new StringWriter();
    ex.printStackTrace(new PrintWriter(trace));
    JTextArea details = new JTextArea(trace.toString(), 12, 60);
    details.setEditable(false);
    // Placing the caret at the start makes the scroll pane show the top of the trace, where the
    // exception is named.
    details.setCaretPosition(0);
    JPanel texts = new JPanel(new BorderLayout(6, 6));
    texts.add(message, BorderLayout.NORTH);
    texts.add(new JScrollPane(details), BorderLayout.CENTER);
    content.add(texts, BorderLayout.CENTER);

    JButton close = new JButton(Msg.get("ok"));
    close.addActionListener(e -> setVisible(false));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    buttons.add(close);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    // Pressing Enter closes the dialog.
    getRootPane().setDefaultButton(close);
    pack();
    setLocationRelativeTo(getOwner());
  }
}
