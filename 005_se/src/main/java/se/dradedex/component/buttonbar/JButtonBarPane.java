/*
 * Builds a tabbed pane from a row of grouped toggle buttons above a CardLayout panel. addTab makes
 * a button, a card and a Tab record tying them to the component. show selects the button, flips
 * the card and tells change listeners only when the selection really changes. remove takes all
 * three pieces out and moves the selection to a neighbouring tab.
 */
package se.dradedex.component.buttonbar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tabbed pane whose tabs are a bar of large icon buttons with the title under the icon, as in
 * settings windows. The rest of the bar, the slack panel, can hold other controls.
 */
public class JButtonBarPane extends JPanel {
    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private final JPanel slackPanel = new JPanel(new BorderLayout());
    private final JPanel cards = new JPanel(new CardLayout());
    private final ButtonGroup group = new ButtonGroup();
    private final List<Tab> tabs = new ArrayList<>();
    private Component selected;

    private static class Tab {
        final Component component;
        final JToggleButton button;
        final String key;

        Tab(Component component, JToggleButton button, String key) {
            this.component = component;
            this.button = button;
            this.key = key;
        }
    }

    public JButtonBarPane() {
        super(new BorderLayout());
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        bar.add(buttons, BorderLayout.WEST);
        bar.add(slackPanel, BorderLayout.CENTER);
        // The bar takes the top of the pane and the card panel all the rest.
        super.addImpl(bar, BorderLayout.NORTH, -1);
        super.addImpl(cards, BorderLayout.CENTER, -1);
    }

    public void addTab(String title, Icon icon, Component component) {
        JToggleButton button = new JToggleButton(title, icon);
        button.setVerticalTextPosition(JToggleButton.BOTTOM);
        button.setHorizontalTextPosition(JToggleButton.CENTER);
        button.setFocusable(false);
        button.putClientProperty("JButton.buttonType", "toolBarButton");
        // The card key is "tab" plus the component's identity hash, so it does not depend on the
        // title and stays the same after setTitleAt.
        Tab tab = new Tab(component, button, "tab" + System.identityHashCode(component));
        button.addActionListener(e -> show(component));
        tabs.add(tab);
        group.add(button);
        buttons.add(button);
        cards.add(component, tab.key);
        // Only the first tab added becomes selected; later tabs leave the selection as it is.
        if (selected == null) show(component);
        revalidate();
    }

    /**
     * @return the panel beside the tab buttons
     */
    public JPanel getSlackPanel() {
        return slackPanel;
    }

    public Component getSelectedComponent() {
        return selected;
    }

    /**
     * Shows the tab of the component.
     */
    public void show(Component component) {
        // Components that were never added as tabs are ignored.
        int i = indexOfTab(component);
        if (i < 0) return;
        Tab tab = tabs.get(i);
        // setSelected fires no action event, so this does not call show again; the button group
        // clears the previously selected button.
        tab.button.setSelected(true);
        ((CardLayout) cards.getLayout()).show(cards, tab.key);
        // Showing the tab that is already shown notifies no one.
        if (selected != component) {
            selected = component;
            fireStateChanged();
        }
    }

    /**
     * @return the index of the component's tab, or -1
     */
    public int indexOfTab(Component component) {
        // Tabs are matched by identity, not equals.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).component == component) return i;
        }
        return -1;
    }

    public void setTitleAt(int index, String title) {
        // The index is the tab's position among the current tabs; an index out of range throws
        // IndexOutOfBoundsException.
        tabs.get(index).button.setText(title);
    }

    @Override
    public void remove(Component component) {
        int i = indexOfTab(component);
        // Components that are not tabs, such as the bar itself, go to JPanel's own remove.
        if (i < 0) {
            super.remove(component);
            return;
        }
        Tab tab = tabs.remove(i);
        group.remove(tab.button);
        buttons.remove(tab.button);
        cards.remove(component);
        if (selected == component) {
            selected = null;
            // The tab before the removed one takes over, or the new first tab when index 0 was
            // removed: removing index 2 of four shows old index 1. With no tabs left, the
            // selection stays null and listeners are still told.
            if (!tabs.isEmpty()) show(tabs.get(Math.max(0, i - 1)).component);
            else fireStateChanged();
        }
        revalidate();
        repaint();
    }

    public void addChangeListener(ChangeListener l) {
        // listenerList is the listener list JComponent provides.
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    private void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }
}
