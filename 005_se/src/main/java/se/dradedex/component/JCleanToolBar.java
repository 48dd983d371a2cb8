/*
 * Non-floatable tool bar that turns actions into JToolBarButton instances, without labels unless
 * asked, and can mark a run of components as one segmented group through the
 * "JButton.segmentPosition" client property.
 */
package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

public class JCleanToolBar extends JToolBar
{
   public JCleanToolBar()
   {
      init();
   }

   public JCleanToolBar(Action... actions)
   {
      init();

      for (Action a : actions)
      {
         add(a);
      }
   }

   private void init()
   {
      setFloatable(false);
   }

   @Override
   public JButton add(Action a)
   {
      return add(a, false);
   }

   public JButton add(Action a, boolean showLabel)
   {
      return (JButton)super.add(new JToolBarButton(a, showLabel));
   }


   public void addFirst(JComponent comp)
   {
      comp.putClientProperty("JButton.segmentPosition", "first");
      super.add(comp);
   }

   public void addMiddle(JComponent comp)
   {
      comp.putClientProperty("JButton.segmentPosition", "middle");
      super.add(comp);
   }

   public void addLast(JComponent comp)
   {
      comp.putClientProperty("JButton.segmentPosition", "last");
      super.add(comp);
   }

   public void addGroup(Action... actions)
   {
      // Zero actions add nothing; one action is added as a plain button with no segment position.
      if (actions.length == 0)
      {
         return;
      }
      else if (actions.length == 1)
      {
         add(actions[0]);
      }
      else
      {
         addFirst(new JToolBarButton(actions[0], false));

         // With two actions this loop does not run, giving only a first and a last segment.
         for (int i = 1; i < actions.length - 1; i++)
         {
            addMiddle(new JToolBarButton(actions[i], false));
         }

         addLast(new JToolBarButton(actions[actions.length - 1], false));
      }
   }
}
