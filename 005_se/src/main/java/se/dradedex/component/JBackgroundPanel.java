/*
 * Draws an optional background image scaled down to fit inside the panel insets and image border,
 * centered in the panel, with the border painted around it. The image can be set directly or
 * produced by a Callable on a single background thread after a 300 ms delay; bgLock and
 * cancellation make the most recent set call win. Each paint records the drawn rectangle and the
 * scale factor, which the getters then expose.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.border.Border;

import se.dradedex.util.NamedThreadFactory;

/**
 * This is a panel that can display a background image by use of the method setBackgroundImage(Image) or
 * setBackgroundImageAsync(Callable).
 * <p>
 * Additionally, a border around the image can be set by use of the method setImageBorder(Border).
 *
 */
public class JBackgroundPanel extends JPanel
{
   protected Image bg;
   protected Border imageBorder;
   private Rectangle bounds = new Rectangle();
   /**
    * A single thread that exits after 300 ms idle, so no thread is kept while nothing is loading.
    */
   private final ScheduledExecutorService bgExecutor = createBgExecutor();
   private Future imageFuture;
   private final Object bgLock = new Object();

   private static ScheduledExecutorService createBgExecutor()
   {
      ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("Background panel executor"));
      executor.setKeepAliveTime(300, TimeUnit.MILLISECONDS);
      executor.allowCoreThreadTimeOut(true);
      return executor;
   }

   public JBackgroundPanel()
   {
   }

   public int getImageTopCornerXCoordinate()
   {
      return bounds.x;
   }

   public int getImageTopCornerYCoordinate()
   {
      return bounds.y;
   }

   public Rectangle getImageBounds()
   {
      // Returns the live rectangle that each paint overwrites, not a copy.
      return bounds;
   }

   /**
    * Ratio of the image's natural size to its drawn size at the latest paint: 1 when the image
    * fits, 2 when it is drawn at half size.
    */
   protected double scaleFactor = 1;

   public double getScaleFactor()
   {
      return scaleFactor;
   }

   public void setBackgroundImage(Image bg)
   {
      synchronized (bgLock)
      {
         // Cancelling the pending load under bgLock stops a slower async load from replacing this
         // image afterwards.
         if (imageFuture != null && !imageFuture.isDone())
         {
            imageFuture.cancel(true);
         }

         this.bg = bg;
      }
      repaint();
   }

   public void setBackgroundImageAsync(Callable<Image> task)
   {
      // A new request within the 300 ms delay cancels the earlier one before it runs, so rapid
      // calls only load the last image.
      if (imageFuture != null && !imageFuture.isDone())
      {
         imageFuture.cancel(true);
      }

      imageFuture = bgExecutor.schedule(() ->
      {
         try
         {
            // If the task throws, the exception is ignored and the current image stays.
            Image im = task.call();

            synchronized (bgLock)
            {
               // cancel(true) interrupts a running load; checking the flag under bgLock discards
               // its result if it was cancelled, including by setBackgroundImage.
               if (!Thread.currentThread().isInterrupted())
               {
                  bg = im;
                  repaint();
               }
            }
         }
         catch (Exception e)
         {
            // Ignore
         }
      }, 300, TimeUnit.MILLISECONDS);
   }

   public Image getBackgroundImage()
   {
      return bg;
   }

   public Dimension getDisplayableImageSize()
   {
      return (Dimension) getSize().clone();
   }

   public void setImageBorder(Border border)
   {
      imageBorder = border;
   }

   @Override
   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      Graphics2D g2d = (Graphics2D) g;

      if (bg != null)
      {
         int iw = bg.getWidth(null);
         int ih = bg.getHeight(null);
         int cw = getWidth();
         int ch = getHeight();

         Insets in = getInsets();
         Insets imageBorderInsets = new Insets(0, 0, 0, 0);

         if (imageBorder != null)
         {
            imageBorderInsets = imageBorder.getBorderInsets(this);
         }

         // The area open to the image excludes both the panel insets and the image border insets.
         int boundingWidth = cw - in.left - imageBorderInsets.left - in.right - imageBorderInsets.right;
         int boundingHeight = ch - in.top - imageBorderInsets.top - in.bottom - imageBorderInsets.bottom;

         Dimension scaledDim = calcDimension(iw, ih, new Dimension(boundingWidth, boundingHeight));
         iw = scaledDim.width;
         ih = scaledDim.height;

         // Centering uses the full panel size, not the bounding area, so uneven insets do not
         // shift the image.
         int ix = (cw - iw) / 2;
         int iy = (ch - ih) / 2;

         bounds.setBounds(ix, iy, iw, ih);
         g2d.drawImage(bg, ix, iy, iw, ih, null);

         if (imageBorder != null)
         {
            imageBorder.paintBorder(this, g2d, ix - imageBorderInsets.left, iy - imageBorderInsets.top, iw + imageBorderInsets.left + imageBorderInsets.right,
                  ih + imageBorderInsets.top + imageBorderInsets.bottom);
         }
      }
   }

   private Dimension calcDimension(int width, int height, Dimension boundingBox)
   {
      // Images that already fit are drawn at natural size; they are never enlarged.
      if (width <= boundingBox.width &&
            height <= boundingBox.height)
      {
         scaleFactor = 1;
         return new Dimension(width, height);
      }

      double widthScale = ((double) width) / boundingBox.width;
      double heightScale = ((double) height) / boundingBox.height;

      // Example: 800x400 into 400x300 gives scales 2.0 and 1.33. The larger, 2.0, is used, so the
      // image becomes 400x200 and, in a 400x300 panel with no insets, is drawn at (0, 50).
      double maxScale = Math.max(widthScale, heightScale);
      scaleFactor = maxScale;

      // Adding 0.5 before truncating rounds to the nearest pixel.
      return new Dimension((int) (width / maxScale + 0.5), (int) (height / maxScale + 0.5));
   }
}
