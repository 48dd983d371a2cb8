package se.dradedex.component.search;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import se.dradedex.component.buttonbar.JButtonBarPane;

/**
 * A setting in a window: a component found by its label, button text, border title or tab
 * title. Opening it shows its window and tabs, and rings it.
 */
public class UITarget implements Target {

    private final JComponent component;
    private final String text;
    private final String searchText;

    public UITarget(JComponent component) {
        this(component, textOf(component));
    }

    private UITarget(JComponent component, String text) {
        this.component = component;
        String where = location(component);
        this.text = where.isEmpty() ? text : text + "  (" + where + ")";
        String toolTip = component.getToolTipText();
        this.searchText = toolTip != null ? this.text + " " + plain(toolTip) : this.text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getSearchText() {
        return searchText;
    }

    /**
     * Selects the tabs the component is in, shows its window and then rings the component.
     */
    @Override
    public void open(int modifiers) {
        for (Component c = component; c != null; c = c.getParent()) {
            Container parent = c.getParent();
            if (parent instanceof JTabbedPane && ((JTabbedPane) parent).indexOfComponent(c) >= 0) {
                ((JTabbedPane) parent).setSelectedComponent(c);
            }
            if (c instanceof JButtonBarPane) {
                showTabOf((JButtonBarPane) c);
            }
        }
        Timer ring = new Timer(300, e -> {
            component.scrollRectToVisible(SwingUtilities.getLocalBounds(component));
            component.requestFocusInWindow();
            HighlightRing.show(component);
        });
        ring.setRepeats(false);
        ring.start();
        Window window = SwingUtilities.getWindowAncestor(component);
        if (window != null) {
            if (window.isVisible()) {
                window.toFront();
            } else {
                // A modal window blocks here; the ring still comes
                window.setVisible(true);
            }
        }
    }

    private void showTabOf(JButtonBarPane pane) {
        for (Component c = component; c != null && c != pane; c = c.getParent()) {
            if (pane.indexOfTab(c) >= 0) {
                pane.show(c);
                return;
            }
        }
    }

    /**
     * The label, text or border title of the component, without HTML.
     */
    private static String textOf(JComponent c) {
        String text = null;
        if (c instanceof JLabel) {
            text = ((JLabel) c).getText();
        } else if (c instanceof AbstractButton) {
            text = ((AbstractButton) c).getText();
        }
        if (text == null || text.isBlank()) {
            TitledBorder title = titledBorder(c.getBorder());
            text = title != null ? title.getTitle() : c.getToolTipText();
        }
        return text != null ? plain(text) : "";
    }

    private static TitledBorder titledBorder(Border border) {
        if (border instanceof TitledBorder) {
            return (TitledBorder) border;
        } else if (border instanceof CompoundBorder) {
            TitledBorder title = titledBorder(((CompoundBorder) border).getOutsideBorder());
            return title != null ? title : titledBorder(((CompoundBorder) border).getInsideBorder());
        }
        return null;
    }

    private static String plain(String text) {
        String plain = text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return plain.endsWith(":") ? plain.substring(0, plain.length() - 1).trim() : plain;
    }

    /**
     * The titles of the dialog and of the tabs the component is in.
     */
    private static String location(Component component) {
        List<String> titles = new ArrayList<>();
        // A window's parent is its owner, which is left out
        for (Component c = component; c != null; c = c instanceof Window ? null : c.getParent()) {
            Container parent = c.getParent();
            if (parent instanceof JTabbedPane && ((JTabbedPane) parent).indexOfComponent(c) >= 0) {
                titles.add(0, ((JTabbedPane) parent).getTitleAt(((JTabbedPane) parent).indexOfComponent(c)));
            } else if (c instanceof Dialog && ((Dialog) c).getTitle() != null) {
                // The main window is left out: its title names the project, which would match
                titles.add(0, ((Dialog) c).getTitle());
            }
        }
        titles.removeIf(String::isBlank);
        return String.join(" › ", titles);
    }

    /**
     * Finds the settings under a window or panel: labelled components, buttons, titled panels
     * and tabs.
     */
    public static class Provider implements Target.Provider {

        private final Component root;
        private List<UITarget> targets;

        public Provider(Component root) {
            this.root = root;
        }

        @Override
        public List<UITarget> getTargets() {
            if (targets == null) {
                targets = new ArrayList<>();
                collect(root);
            }
            return targets;
        }

        private void collect(Component c) {
            if (c instanceof JComponent) {
                JComponent jc = (JComponent) c;
                String text = textOf(jc);
                // Labels stand for what they label; hidden labels and buttons are left out
                if (c instanceof JLabel && ((JLabel) c).getLabelFor() instanceof JComponent) {
                    if (c.isVisible() && !text.isEmpty()) {
                        targets.add(new UITarget((JComponent) ((JLabel) c).getLabelFor(), text));
                    }
                } else if ((c instanceof JLabel || c instanceof AbstractButton) ? c.isVisible() && !text.isEmpty()
                        : titledBorder(jc.getBorder()) != null && !text.isEmpty()) {
                    targets.add(new UITarget(jc, text));
                }
                if (c instanceof JTabbedPane) {
                    JTabbedPane tabs = (JTabbedPane) c;
                    for (int i = 0; i < tabs.getTabCount(); i++) {
                        if (tabs.getComponentAt(i) instanceof JComponent && tabs.getTitleAt(i) != null) {
                            targets.add(new UITarget((JComponent) tabs.getComponentAt(i), plain(tabs.getTitleAt(i))));
                        }
                    }
                }
            }
            // The parts of spinners and combo boxes, such as their arrow buttons, are no settings
            if (c instanceof Container && !(c instanceof JSpinner || c instanceof JComboBox)) {
                for (Component child : ((Container) c).getComponents()) {
                    collect(child);
                }
            }
        }
    }
}
