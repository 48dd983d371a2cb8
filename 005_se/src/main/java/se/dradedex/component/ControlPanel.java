/*
 * Panel that lays out its children with RiverLayout unless given another layout, can carry a title
 * drawn as a curved titled border, and passes enable and disable on to its children and the title
 * color. The title border is a CompoundBorder whose inside border is the TitledBorder; getTitle,
 * getTitledBorder and setEnabled all read it back through that shape. Every add overload passes
 * the child through transparentize before adding it.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.ManagesImport;
import se.dradedex.util.Platform;

/**
 * This is a JPanel with layout RiverLayout by default.
 *
 */
public class ControlPanel extends JPanel implements JComponentHolder, ManagesImport
{
   /**
    * Passed to the border factory when a title is set, so changing it only affects borders built
    * by later setTitle calls.
    */
   private boolean useExtraSpace = true;

   public ControlPanel()
   {
      super(new RiverLayout());
      setBorder(null);
      transparentize(this);

   }

   public ControlPanel(LayoutManager layout)
   {
      super(layout);
      setBorder(null);
      transparentize(this);

   }

   public ControlPanel(String title)
   {
      this();
      setTitle(title);
   }

   public String getTitle()
   {
      TitledBorder tb = getTitledBorder();
      return tb != null ? tb.getTitle() : null;
   }

   public void setTitle(String title)
   {
      setBorder(createControlPanelBorder(title));
   }


   /**
    * Same as setTitle.
    *
    * @param title
    */
   public void setText(String title)
   {
      setTitle(title);
   }

   private Border createControlPanelBorder(String title)
   {
      // An empty title yields a null border, so setTitle("") removes an existing title.
      if (title.length() <= 0) return null;

      return MileNixBorders.createTitledCurveBorder(title, useExtraSpace);
   }

   public TitledBorder getTitledBorder()
   {
      // Any border that is not a CompoundBorder, including no border, reports no titled border.
      if (getBorder() instanceof CompoundBorder)
      {
         TitledBorder tb = (TitledBorder) ((CompoundBorder) getBorder()).getInsideBorder();
         // A titled border without its own font gets the default JLabel font, so callers get a
         // usable font back.
         if (tb.getTitleFont() == null)
         {
            Font f = (new JLabel("")).getFont();
            tb.setTitleFont(f);
         }
         return tb;
      }
      else return null;
   }


   public void setEnabled(boolean enable)
   {
      super.setEnabled(enable);
      // If the border is not a CompoundBorder wrapping a TitledBorder, the cast fails; the
      // exception is swallowed and only the children are updated.
      try
      {
         if (getBorder() != null)
            ((TitledBorder) ((CompoundBorder) getBorder()).getInsideBorder())
                    .setTitleColor(enable ? MileNixColor.textText : MileNixColor.textInactiveText);
      }
      catch (NullPointerException e)
      {
         // ignore
      }
      catch (ClassCastException e)
      {
         // ignore
      }

      Component[] comps = getComponents();

      for (Component comp : comps)
      {
         comp.setEnabled(enable);

         // Disabling the scroll pane does not reach the component it shows, so its viewport view
         // is set as well.
         if (comp instanceof JScrollPane)
         {
            ((JScrollPane) comp).getViewport().getView().setEnabled(enable);
         }
      }
   }

   public void add(Component c, Object constraint)
   {
      transparentize(c);
      super.add(c, constraint);
   }

   public Component add(String name, Component c)
   {
      transparentize(c);
      return super.add(name, c);
   }

   public void add(Component c, Object constraint, int index)
   {
      transparentize(c);
      super.add(c, constraint, index);
   }

   public Component add(Component c, int index)
   {
      transparentize(c);
      return super.add(c, index);
   }

   public Component add(Component c)
   {
      transparentize(c);
      return super.add(c);
   }

   public void transparentize(Component c)
   {
      if (Platform.isMac() && MileNix.isUsingSystemLAF())
      {
      }
   }

   public void setUseExtraSpace(boolean extraSpace)
   {
      this.useExtraSpace = extraSpace;
   }

   @Override
   public void importVariables(Map<String, Object> skinVariables)
   {
   }
}
