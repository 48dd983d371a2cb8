package se.dradedex.component;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.JLabel;

/**
 * A status label whose text can be covered for a while: pushText shows a text on top and popText
 * brings back the one below it.
 */
public class JStackLabel extends JLabel {
    private final Deque<String> stack = new ArrayDeque<>();

    public JStackLabel() {
        super(" ");
    }

    public void pushText(String text) {
        stack.push(getText());
        super.setText(text);
    }

    public void popText() {
        if (!stack.isEmpty()) super.setText(stack.pop());
    }

    /**
     * Sets the text at the bottom of the stack; it shows unless a pushed text covers it.
     */
    @Override
    public void setText(String text) {
        if (stack == null || stack.isEmpty()) {
            super.setText(text);
        } else {
            stack.removeLast();
            stack.addLast(text);
        }
    }
}
