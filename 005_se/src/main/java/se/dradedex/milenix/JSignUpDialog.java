/*
 * Lets the user create a myMileNix account. OK is enabled only while both the user name and the
 * password hold at least two characters, and signUp() posts them as a form, with the interface
 * language, from a SwingWorker. When the reply arrives on the event thread, its result element
 * decides the outcome: ok shows any message and closes the dialog, and anything else shows the
 * message, or the whole reply, as an error. Callers read isSignupOk() after the modal dialog
 * returns.
 */
package se.dradedex.milenix;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.milenix.resty.web.RobustResty;

import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Elements;

/**
 * Creates a myMileNix account: the chosen user name and password are posted to the account
 * activation address, and the server's answer is shown.
 */
public class JSignUpDialog extends JSmartDialog {

  private boolean signupOk;
  JLabel userNameLabel = new JLabel(Msg.get("ui.userName"));
  JTextField userName = new JSmartTextField(16);
  JLabel passwordLabel = new JLabel(Msg.get("ui.password"));
  JPasswordField password = new JPasswordField(16);

  Action okAction = new AbstractAction(Msg.get("ok")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      signUp();
    }
  };
  Action cancelAction = new AbstractAction(Msg.get("cancel")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      setVisible(false);
    }
  };

  public JSignUpDialog(Dialog owner) {
    super(owner, Msg.get("publish.myMileNixAccount"), true);
    getContentPane().setLayout(new RiverLayout());
    getContentPane().add("label", userNameLabel);
    getContentPane().add("tab hfill", userName);
    getContentPane().add("br label", passwordLabel);
    getContentPane().add("tab hfill", password);
    // Both fields need at least 2 characters, as when adding an account.
    DocumentListener fieldsListener = new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { updateOkEnabled(); }
      public void removeUpdate(DocumentEvent e) { updateOkEnabled(); }
      public void changedUpdate(DocumentEvent e) { updateOkEnabled(); }
    };
    userName.getDocument().addDocumentListener(fieldsListener);
    password.getDocument().addDocumentListener(fieldsListener);
    updateOkEnabled();
    registerActions(okAction, cancelAction);
    pack();
    setLocationRelativeTo(owner);
  }

  private void updateOkEnabled() {
    // The condition length() > 1 is the two-character minimum, so a one-letter user name keeps OK
    // disabled.
    okAction.setEnabled(userName.getText().length() > 1 && password.getPassword().length > 1);
  }

  /**
   * Posts the account in the background. The dialog closes once the server has accepted it.
   */
  private void signUp() {
    // OK stays disabled while the request runs, so the form can't be posted twice. done() enables
    // it again through updateOkEnabled().
    okAction.setEnabled(false);
    Map<String, String> data = new HashMap<>();
    data.put("userName", userName.getText());
    data.put("password", new String(password.getPassword()));
    data.put("language", Config.getConfig().getInterpretedLanguage());
    data.put("confirmed", "true");
    new SwingWorker<String, Void>() {
      @Override
      protected String doInBackground() throws Exception {
        URL url = new URL(MileNixSite.getTrueInstance().getMyMileNixActivationUrl());
        // This runs off the event thread, so the dialog stays responsive while the server answers.
        return new RobustResty().text(url.toURI(), RobustResty.form(data));
      }

      @Override
      protected void done() {
        updateOkEnabled();
        try {
          // get() rethrows a failure of doInBackground() wrapped in an ExecutionException, which
          // is handled below.
          String doc = get();
          String result = Elements.contentOfElement("result", doc);
          String message = Elements.contentOfElement("message", doc);
          // A reply without a message element may carry an htmlMessage instead.
          if (message == null) {
            message = Elements.contentOfElement("htmlMessage", doc);
          }
          signupOk = "ok".equals(result);
          if (signupOk) {
            if (message != null) {
              JOptionPane.showMessageDialog(JSignUpDialog.this, message, Msg.get("wiz.signupOkTitle"), JOptionPane.INFORMATION_MESSAGE);
            }
            setVisible(false);
          } else {
            JOptionPane.showMessageDialog(JSignUpDialog.this, message != null ? message : doc,
                    Msg.get("publish.myMileNixHosting"), JOptionPane.ERROR_MESSAGE);
          }
        } catch (Exception ex) {
          // The wrapped cause, such as a network error, carries the useful message. The exception
          // itself is used when it has no cause.
          Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
          JOptionPane.showMessageDialog(JSignUpDialog.this, cause.getMessage(),
                  Msg.get("publish.myMileNixHosting"), JOptionPane.ERROR_MESSAGE);
        }
      }
    }.execute();
  }

  /**
   * @return whether the server accepted the new account
   */
  public boolean isSignupOk() {
    // This stays false when the dialog is cancelled or when the request fails before a reply.
    return signupOk;
  }
}
