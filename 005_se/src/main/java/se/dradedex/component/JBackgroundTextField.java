/*
 * Text field that shows grey italic hint text while it is empty and unfocused, and trims its
 * content when focus leaves.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

public class JBackgroundTextField extends JSmartTextField
{
   private String backgroundText;

   public String getBackgroundText()
   {
      return backgroundText;
   }

   public void setBackgroundText(String backgroundText)
   {
      this.backgroundText = backgroundText;
      repaint();
   }

   public JBackgroundTextField(int chars)
   {
      super(chars);
      init();

   }

   private void init()
   {
      addFocusListener(new FocusListener()
      {
         @Override
         public void focusGained(FocusEvent e)
         {
            // Repainting on each focus change hides or shows the hint, since paintComponent checks
            // focus.
            JBackgroundTextField.this.repaint();
         }

         @Override
         public void focusLost(FocusEvent e)
         {
            // Trimming turns text of only spaces into empty text, so the hint shows again.
            JBackgroundTextField.this.setText(JBackgroundTextField.this.getText().trim());
            JBackgroundTextField.this.repaint();
         }
      });
   }

   @Override
   public void paintComponent(Graphics g)
   {
      super.paintComponent(g);

      if (!hasFocus() && getText().isEmpty() && backgroundText != null)
      {
         Graphics2D g2d = (Graphics2D)g;
         g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

         g.setColor(Color.gray);

         Font originalFont = g.getFont();
         g.setFont(originalFont.deriveFont(Font.ITALIC));

         FontMetrics fm = g.getFontMetrics();
         Rectangle2D rect = fm.getStringBounds(backgroundText, g);

         LineMetrics lm = fm.getLineMetrics(backgroundText, g);

         // The baseline is the ascent plus half the leftover height, which centers the text
         // vertically; for example height 24, string height 16 and ascent 12 give a baseline at
         // 16. The left inset is a fixed 6 pixels.
         g.drawString(backgroundText, 6, (int)(lm.getAscent() + (getHeight() - rect.getHeight()) / 2));

         // The original font is put back so later painting on this Graphics is not italic.
         g.setFont(originalFont);
      }
   }
}
