/*
 * Converts between text such as "640x480" and java.awt.Dimension for formatted text fields, and
 * supplies a combo box editor that normalizes typed sizes through that formatter. main opens a
 * small demo frame with an editable size combo box and a button that prints the selected and
 * edited values.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class DimensionFormatter extends JFormattedTextField.AbstractFormatter
{
   @Override
   public Object stringToValue(String text) throws ParseException
   {
      try
      {
         // First replace some delimiters if entered
         text = text.replace('X', 'x');
         text = text.replace('*', 'x');
         text = text.replace(',', 'x');
         // Example: "800*600" becomes "800x600" and splits into 800 and 600. Only the first two
         // tokens are used, so "1x2x3" gives 1x2.
         String[] tokens = text.split("x");
         return new Dimension(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]));
      }
      catch (NumberFormatException | ArrayIndexOutOfBoundsException ex)
      {
         // A missing height such as "800", non-digits, or spaces around the numbers such as "800 x
         // 600" all end here as a ParseException at offset 0.
         throw new ParseException("Format needs to be widthxheight", 0);
      }
   }

   @Override
   public String valueToString(Object value) throws ParseException
   {
      Dimension dim = (Dimension) value;

      // A null value is shown as "0x0".
      if (dim == null)
      {
         dim = new Dimension(0, 0);
      }

      return dim.width + "x" + dim.height;
   }



   private static class DimensionComboBoxEditor extends BasicComboBoxEditor
   {
      public Object getItem()
      {
         // The cast holds because the base editor's field is built by createEditorComponent below.
         JFormattedTextField f = (JFormattedTextField) editor;

         try
         {
            // Round-trips the text through the formatter, so "1024,768" comes back as "1024x768".
            // Text that does not parse is returned by the base editor as it is.
            return f.getFormatter().valueToString(f.getFormatter().stringToValue(editor.getText()));
         }
         catch (ParseException ex)
         {
            return super.getItem();
         }
      }

      @Override
      protected JTextField createEditorComponent()
      {
         JFormattedTextField editor = new JFormattedTextField(new DimensionFormatter());

         editor.setColumns(9);

         return editor;
      }
   }



   public static void main(String[] args)
   {
      JFrame f = new JFrame("");

      final JFormattedTextField tf = new JFormattedTextField(new DimensionFormatter());

      final JComboBox sizes = new JComboBox(new Object[]{"200x200", "300x300", "400x400"});
      sizes.setEditable(true);
      sizes.setEditor(new DimensionComboBoxEditor());

      sizes.addActionListener(e ->
      {
         System.out.println("ActionEvent: " + e);
      });

      tf.setColumns(10);

      f.getContentPane().setLayout(new FlowLayout());

      f.add(sizes);
      f.add(new JTextField("another"));

      JButton check = new JButton("Check");
      check.addActionListener(e ->
      {
         System.out.println("Selected fruit: " + sizes.getSelectedItem());
         sizes.setSelectedItem(((JTextField)sizes.getEditor().getEditorComponent()).getText());
         System.out.println(((JTextField)sizes.getEditor().getEditorComponent()).getText());
      });

      f.add(check);


      f.pack();
      f.setLocationRelativeTo(null);
      f.setVisible(true);

   }
}
