package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.Msg;
import se.dradedex.util.LambdaAction;

/**
 * A modal editor for HTML text, with syntax colouring.
 */
public class JHtmlEditor extends JSmartDialog {
    private final JSmartSyntaxTextArea textArea = new JSmartSyntaxTextArea(20, 70);
    private String result;

    public JHtmlEditor(Window owner, String text) {
        super(owner, Msg.get("ui.openHTMLEditor"), true);
        textArea.setText(text);
        textArea.setCaretPosition(0);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
        registerActions(new LambdaAction<>(Msg.get("ok"), e -> {
            result = textArea.getText();
            dispose();
        }), new LambdaAction<>(Msg.get("cancel"), e -> dispose()));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    /**
     * Opens the editor over the component and waits until it is closed.
     *
     * @return the edited text, or null when the editor was cancelled
     */
    public static String showEditor(Component comp, String text) {
        JHtmlEditor editor = new JHtmlEditor(comp == null ? null : SwingUtilities.getWindowAncestor(comp), text);
        editor.setLocationRelativeTo(comp);
        editor.setVisible(true);
        return editor.result;
    }
}
