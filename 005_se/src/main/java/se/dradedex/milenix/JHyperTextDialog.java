package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * A modal message whose text is HTML with working links. With a confirmation text, OK is enabled
 * only once the user has ticked that text, and Cancel is offered too.
 */
public class JHyperTextDialog extends JDialog {

  private boolean okPressed;

  public JHyperTextDialog(Window parent, String title, String html, int messageType) {
    this(parent, title, html, messageType, null);
  }

  public JHyperTextDialog(Window parent, String title, String html, int messageType, String confirmationText) {
    super(parent, title, ModalityType.APPLICATION_MODAL);
    JPanel content = new JPanel(new BorderLayout(12, 12));
    content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    String iconKey = switch (messageType) {
      case JOptionPane.ERROR_MESSAGE -> "OptionPane.errorIcon";
      case JOptionPane.WARNING_MESSAGE -> "OptionPane.warningIcon";
      case JOptionPane.QUESTION_MESSAGE -> "OptionPane.questionIcon";
      case JOptionPane.INFORMATION_MESSAGE -> "OptionPane.informationIcon";
      default -> null;
    };
    if (iconKey != null) {
      content.add(new JLabel(UIManager.getIcon(iconKey)), BorderLayout.WEST);
    }
    JHtmlBox box = new JHtmlBox(html);
    // A fixed width lets the text wrap, and gives the height it then needs.
    box.setSize(480, Short.MAX_VALUE);
    box.setPreferredSize(new Dimension(480, box.getPreferredSize().height));
    JScrollPane scroller = new JScrollPane(box);
    scroller.setBorder(null);
    content.add(scroller, BorderLayout.CENTER);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    JButton ok = new JButton(Msg.get("ok"));
    ok.addActionListener(e -> {
      okPressed = true;
      setVisible(false);
    });
    buttons.add(ok);
    if (confirmationText != null) {
      JCheckBox confirmed = new JCheckBox(confirmationText);
      confirmed.addActionListener(e -> ok.setEnabled(confirmed.isSelected()));
      ok.setEnabled(false);
      buttons.add(confirmed, 0);
      JButton cancel = new JButton(Msg.get("cancel"));
      cancel.addActionListener(e -> setVisible(false));
      buttons.add(cancel);
    }
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    getRootPane().setDefaultButton(ok);
    pack();
    setLocationRelativeTo(parent);
  }

  /**
   * @return whether the dialog was closed with OK
   */
  public boolean isOkPressed() {
    return okPressed;
  }
}
