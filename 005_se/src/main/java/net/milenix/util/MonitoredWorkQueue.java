package net.milenix.util;

import java.awt.Component;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.FocusManager;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import se.dradedex.component.VerticalLayout;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.util.Debug;

/**
 * Runs submitted tasks on a work-stealing pool. awaitCompletion blocks the caller and shows an
 * abort dialog only if the tasks outlast millisToPopup. The first failing task aborts the whole
 * queue.
 */
public class MonitoredWorkQueue<T>
{
   private final ExecutorService executor = Executors.newWorkStealingPool();
   private int millisToPopup = 500;
   private final Component parentComponent;
   private String message = "";
   private final JLabel messageLabel = new JLabel();
   private final String title;
   private JDialog dialog;
   private volatile boolean aborted;
   private Runnable errorHandler;
   private boolean allowInterrupt = true;
   Component focusOwner;

   public MonitoredWorkQueue(Component parentComponent, String title)
   {
      this.parentComponent = parentComponent;
      this.title = title;
   }

   public MonitoredWorkQueue(Component parentComponent, String message, String title)
   {
      this.parentComponent = parentComponent;
      setMessage(message);
      this.title = title;
   }

   /**
    * Adapts a Task to a Callable returning null, so the returned Future always yields null.
    */
   public Future<T> submit(Task task)
   {
      return submit(() ->
      {
         task.call();
         return null;
      });
   }

   public Future<T> submit(Callable<T> task)
   {
      Future<T> future = executor.submit(new Callable<T>()
      {
         @Override
         public T call() throws Exception
         {
            try
            {
               return task.call();
            }
            catch (OperationAbortedException ex)
            {
               // An OperationAbortedException aborts the queue without reporting an error. It is
               // rethrown so the Future completes exceptionally.
               abort();
               throw ex;
            }
            catch (Exception ex)
            {
               // Only the first failure is reported. Once aborted, later failures (for example
               // from interrupts caused by shutdownNow) are rethrown silently.
               boolean first;
               synchronized (MonitoredWorkQueue.this)
               {
                  first = !aborted;
                  aborted = true;
               }
               if (first)
               {
                  if (errorHandler != null)
                  {
                     errorHandler.run();
                  }
                  else
                  {
                     // The default report is shown on the EDT, not on this worker thread.
                     SwingUtilities.invokeLater(() -> Debug.showErrorDialog(parentComponent, ex));
                  }

                  abort();
               }
               throw ex;
            }
         }
      });

      return future;
   }


   /**
    * When an exception occurs in a submitted task this handler will be called by a different thread than EDT.
    * Make sure to be aware of this in the onErrorHandler in order to not cause deadlock.
    */
   public void onError(Runnable errorHandler)
   {
      // Replaces the default error dialog. It is not called for OperationAbortedException or for
      // failures after an abort.
      this.errorHandler = errorHandler;
   }

   public String getMessage()
   {
      return message;
   }

   public void setMessage(String message)
   {
      this.message = message;
      messageLabel.setText(message);
   }

   public void abort()
   {
      // shutdownNow interrupts running tasks and drops queued ones. shutdown lets them finish.
      // Either way the executor accepts no new tasks.
      if (allowInterrupt)
      {
         executor.shutdownNow();
      }
      else
      {
         executor.shutdown();
      }
      aborted = true;
   }


   public boolean isAllowInterrupt()
   {
      return allowInterrupt;
   }

   public void setAllowInterrupt(boolean allowInterrupt)
   {
      this.allowInterrupt = allowInterrupt;
   }


   protected void dialogOpening()
   {
   }

   protected void dialogClosed()
   {
   }

   /**
    * Await termination of all tasks executed with submit().
    * Open a cancel dialog after millisToPopup millis.
    * A call to awaitCompletion should only be done once.
    */
   public void awaitCompletion()
   {
      // Shutting down first is needed for awaitTermination to ever return true. After this, submit
      // is rejected by the executor.
      executor.shutdown();
      try
      {
         // Batches that finish within millisToPopup never show a dialog.
         boolean terminatedNormally = executor.awaitTermination(millisToPopup, TimeUnit.MILLISECONDS);
         if (!terminatedNormally)
         {
            // If we reached this point, task had not completed yet

            JPanel content = new JPanel(new VerticalLayout(8));
            content.add(messageLabel);

            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            content.add(bar);

            String abortString = Msg.get("abort");
            JOptionPane op = new JOptionPane(content,
                    JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
                    null, new Object[]
            {
               abortString
            });

            dialog = op.createDialog(parentComponent, title);
            // This watcher hides the dialog once all tasks end, which makes the modal
            // setVisible(true) return. It is a daemon thread, so it cannot keep the JVM alive.
            BackgroundThread.invoke(() ->
            {
               try
               {
                  executor.awaitTermination(1, TimeUnit.DAYS);
                  SwingUtilities.invokeLater(() -> dialog.setVisible(false));
               } catch (InterruptedException e)
               {
               }
            });

            // The tasks may have finished while the dialog was being built. In that case the
            // dialog is not shown. The watcher hides it on the EDT, so a late hide still reaches
            // the showing dialog.
            if (!executor.isTerminated())
            {
               focusOwner = FocusManager.getCurrentManager().getFocusOwner();

               dialogOpening();
               dialog.setVisible(true);

               if (focusOwner != null)
               {
                  focusOwner.requestFocus();
               }
               SwingUtilities.invokeLater(() -> dialogClosed());
            }

            // The user pressed abort or closed the dialog
            if (op.getValue() != JOptionPane.UNINITIALIZED_VALUE)
            {
               // When the watcher hid the dialog, the value stays UNINITIALIZED_VALUE and no abort
               // happens.
               abort();
            }
         }
      }
      catch (InterruptedException e)
      {
      }
   }


   public int getMillisToPopup()
   {
      return millisToPopup;
   }

   /**
    * Millis to wait until showing "working" dialog. Default = 500.
    *
    * @param millisToPopup
    */
   public void setMillisToPopup(int millisToPopup)
   {
      this.millisToPopup = millisToPopup;
   }

   public boolean isAborted()
   {
      return aborted;
   }

   private static class BackgroundThread
   {
      public static Thread invoke(Runnable r)
      {
         Thread bgThread = new Thread(r, "Background thread");
         bgThread.setDaemon(true);
         bgThread.start();
         return bgThread;
      }
   }
}
