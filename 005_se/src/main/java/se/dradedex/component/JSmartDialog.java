package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.milenix.component.JRememberedDialog;

/**
 * A dialog with a row of action buttons along its bottom, apart from its content pane: the content
 * pane may take any layout. registerActions sets the closing buttons at the right: the first
 * action is the default button and the last one is also performed by Escape. addAction puts an
 * extra button at the left. The dialog remembers its bounds.
 */
public class JSmartDialog extends JRememberedDialog {
    private JPanel contentPanel;
    private final JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    private final JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));

    public JSmartDialog(Window owner) {
        super(owner);
        init();
    }

    public JSmartDialog(Window owner, boolean modal) {
        super(owner, null, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        init();
    }

    public JSmartDialog(Window owner, String title) {
        super(owner, title);
        init();
    }

    public JSmartDialog(Window owner, String title, boolean modal) {
        super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        init();
    }

    public JSmartDialog(Window owner, String title, ModalityType modalityType) {
        super(owner, title, modalityType);
        init();
    }

    private void init() {
        JPanel root = new JPanel(new BorderLayout());
        contentPanel = new JPanel(new BorderLayout());
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setBorder(BorderFactory.createEmptyBorder(6, 8, 10, 8));
        buttons.add(leftButtons, BorderLayout.WEST);
        buttons.add(rightButtons, BorderLayout.EAST);
        buttons.setVisible(false);
        root.add(contentPanel, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        super.setContentPane(root);
    }

    /**
     * @return the pane above the buttons, where subclasses put their content
     */
    @Override
    public Container getContentPane() {
        return contentPanel != null ? contentPanel : super.getContentPane();
    }

    /**
     * Sets the closing buttons, in the given order. The first becomes the default button and Escape
     * performs the last.
     */
    public void registerActions(Action... actions) {
        rightButtons.removeAll();
        JButton first = null;
        for (Action a : actions) {
            JButton b = new JButton(a);
            if (first == null) first = b;
            rightButtons.add(b);
        }
        if (first != null) getRootPane().setDefaultButton(first);
        if (actions.length > 0) {
            Action escape = actions[actions.length - 1];
            getRootPane().registerKeyboardAction(e -> escape.actionPerformed(
                    new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "escape")),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        rightButtons.getParent().setVisible(true);
        rightButtons.revalidate();
    }

    /**
     * Adds a button for the action at the left of the button row.
     */
    public void addAction(Action action) {
        if (leftButtons.getComponentCount() > 0) leftButtons.add(Box.createHorizontalStrut(4));
        leftButtons.add(new JButton(action));
        leftButtons.getParent().setVisible(true);
        leftButtons.revalidate();
    }
}
