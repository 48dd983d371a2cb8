/*
 * Builds a modal dialog, titled from the message bundle, that shows the HTML-escaped message
 * beside the error icon and the printed stack trace in a collapsible scroll area below it. The
 * trace is printed once into a string that the text area and the copy action share; the copy
 * action puts the message, a blank line and the trace on the system clipboard. Expanding or
 * collapsing the details packs the dialog again, so its size follows the content.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.dradedex.milenix.Msg;
import se.dradedex.util.LambdaAction;

/**
 * A modal error dialog: the message, and the stack trace of the error under "more info". The
 * whole report can be copied to the clipboard.
 */
public class JErrorDialog extends JSmartDialog {

    public JErrorDialog(Component parent, String message, Throwable t) {
        // The owner is the window holding the parent component, so the modal dialog stays over
        // that window.
        super(windowOf(parent), Msg.get("ui.unexpectedErrorOccured"), true);
        StringWriter trace = new StringWriter();
        try (PrintWriter out = new PrintWriter(trace)) {
            t.printStackTrace(out);
        }
        JLabel label = new JLabel("<html><body style='width: 360px'>" + escape(message) + "</body></html>",
                UIManager.getIcon("OptionPane.errorIcon"), JLabel.LEADING);
        label.setIconTextGap(12);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        JTextArea traceArea = new JTextArea(trace.toString());
        traceArea.setEditable(false);
        traceArea.setCaretPosition(0);
        JScrollPane scroller = new JScrollPane(traceArea);
        scroller.setPreferredSize(new Dimension(520, 220));
        JCollapsiblePanel details = new JCollapsiblePanel(Msg.get("ui.moreInfo"), new BorderLayout());
        details.add(scroller);
        details.addPropertyChangeListener("expanded", e -> pack());

        getContentPane().add(label, BorderLayout.NORTH);
        getContentPane().add(details, BorderLayout.CENTER);
        ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(16, 16, 4, 16));

        addAction(new LambdaAction<>(Msg.get("ui.copyToClipboard"), e -> Toolkit.getDefaultToolkit()
                .getSystemClipboard().setContents(new StringSelection(message + "\n\n" + trace), null)));
        registerActions(new LambdaAction<>(Msg.get("ok"), e -> dispose()));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
    }

    private static Window windowOf(Component c) {
        // A null parent gives a null owner and a Window is its own owner; any other component
        // resolves to its enclosing window, which is null when the component is in none.
        return c == null || c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    }

    private static String escape(String s) {
        // String.valueOf turns a null message into the text "null"; the ampersand is replaced
        // first so that the entities added after it are not escaped a second time.
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
