/*
 * Finds a text field's popup items for cut and undo by their localized labels and clicks them on
 * the event thread. One undo must bring back the whole cut text.
 */
package se.dradedex.component;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.SwingTests;

/**
 * The right-click menu of the program's text fields.
 */
class JSmartTextFieldTest {

    /**
     * Throws when no item has that text, which fails the test.
     */
    static JMenuItem item(JPopupMenu popup, String text) {
        return (JMenuItem) Arrays.stream(popup.getComponents())
                .filter(c -> c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
                .findFirst().orElseThrow();
    }

    @Test
    void aCutIsUndoneInOneStep() throws Exception {
        SwingTests.onEDT(() -> {
            JSmartTextField field = new JSmartTextField();
            field.setInitialText("Summer trip");
            // Selects "trip" (characters 7 to 11), so the cut leaves "Summer ".
            field.select(7, 11);
            JPopupMenu popup = field.getPopupMenu();
            item(popup, Msg.get("edit.cut")).doClick();
            assertEquals("Summer ", field.getText());
            item(popup, Msg.get("edit.undo")).doClick();
            assertEquals("Summer trip", field.getText());
            return null;
        });
    }
}
