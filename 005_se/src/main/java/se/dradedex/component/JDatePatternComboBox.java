package se.dradedex.component;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * An editable combo box of date and time patterns (as SimpleDateFormat takes them) offering some
 * common ones. An empty field shows a background text, such as the default pattern.
 */
public class JDatePatternComboBox extends JComboBox<String> {
    private static final String[] PATTERNS = {
        "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm", "dd/MM/yyyy HH:mm", "MM/dd/yyyy h:mm a",
        "d MMM yyyy", "MMMM d, yyyy", "EEEE d MMMM yyyy", "yyyyMMdd'T'HHmmss"
    };

    public JDatePatternComboBox() {
        super(PATTERNS);
        setEditor(new BasicComboBoxEditor() {
            @Override
            protected JTextField createEditorComponent() {
                JBackgroundTextField field = new JBackgroundTextField(9);
                field.setBorder(null);
                return field;
            }
        });
        setEditable(true);
        setSelectedItem("");
    }

    /**
     * @return the text field the pattern is edited in
     */
    public JBackgroundTextField getEditorComponent() {
        return (JBackgroundTextField) getEditor().getEditorComponent();
    }
}
