/*
 * Loads a video file with JavaFX media and turns frames at given times into BufferedImages.
 * setMedia blocks its caller on workerLatch until the player reports READY, HALTED or an error;
 * fxSetMedia does the same setup without waiting or attaching the view. createSnapshot(TimeCode)
 * seeks, then snapshots on the JavaFX application thread, handing the work over with
 * Platform.runLater and waiting on the latch when called from another thread. lastFile,
 * lastTimeFromStart and bi cache the last file and frame so repeat calls skip work, and ex keeps
 * the last failure.
 */
package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import se.dradedex.util.IO;

public class MediaPlayerProcessor {
   private File lastFile;
   private Media media;
   private MediaPlayer mediaPlayer;
   private final MediaView mediaView = new MediaView();

   /**
    * Starts with a count of zero so an await returns at once; each wait replaces it with a fresh
    * latch of one.
    */
   private CountDownLatch workerLatch = new CountDownLatch(0);

   private BufferedImage bi;

   /**
    * Last failure from loading or snapshotting; isSupported is true only while this is null, and
    * setMedia rethrows it for the same file.
    */
   private IOException ex;

   /**
    * Time of the last good snapshot; a request for the same time returns bi unchanged.
    */
   private TimeCode lastTimeFromStart;

   /**
    * Extensions are checked lowercased, so "clip.MOV" passes and "clip.avi" fails.
    */
   private static Set<String> supportedtypes = new HashSet<String>() { {add("aif"); add("aiff"); add("fxm"); add("m3u8"); add("mp4"); add("m4a"); add("m4v"); add("mov");} };

   @Override
   protected void finalize() throws Throwable {
      super.finalize();
      if (mediaPlayer != null) 
         mediaPlayer.dispose();
   }
   
   public void dispose() {
      if (mediaPlayer != null) 
         mediaPlayer.dispose();
   }

   public void fxSetMedia(File inputVideo) throws IOException {
      // The same file as last time does nothing; a new file clears the cached media, error and
      // snapshot time first.
      if (!inputVideo.equals(lastFile)) {
         lastFile = inputVideo;
         media = null;
         ex = null;
         lastTimeFromStart = null;
         try {
            // An unsupported extension fails before any Media is built.
            if (!supportedtypes.contains(IO.extensionOf(inputVideo).toLowerCase()))
               throw new IOException("Unsupported media");
            media =  new Media(inputVideo.toURI().toString());
            if (mediaPlayer != null) 
               mediaPlayer.dispose();
            mediaPlayer = new MediaPlayer(media);
            mediaPlayer.setMute(true);
         } catch (MediaException ex) {
            throw new IOException(ex);
         }
      }
   }

   public void setMedia(File inputVideo) throws IOException {
      if (!inputVideo.equals(lastFile)) {
         lastFile = inputVideo;
         media = null;
         ex = null;
         lastTimeFromStart = null;
         try {
            if (!supportedtypes.contains(IO.extensionOf(inputVideo).toLowerCase()))
               throw new IOException("Unsupported media");
            media =  new Media(inputVideo.toURI().toString());
            if (mediaPlayer != null) 
               mediaPlayer.dispose();
            mediaPlayer = new MediaPlayer(media);
            // The error handler stores the failure and releases the latch so the waiting caller
            // wakes.
            mediaPlayer.setOnError(() -> {
               ex = new IOException(mediaPlayer.getError());
               workerLatch.countDown();
            });
            mediaPlayer.setMute(true);
            mediaView.setMediaPlayer(mediaPlayer);
            // The latch is replaced before the status listener is added; READY or HALTED releases
            // it.
            workerLatch = new CountDownLatch(1);
            mediaPlayer.statusProperty().addListener((observable, oldValue, newValue) -> {
               switch (newValue) {
                  case READY:
                     workerLatch.countDown();
                     break;
                  case HALTED:
                     ex = new IOException("Halted");
                     workerLatch.countDown();
                     break;
               }
            });
            try {
               workerLatch.await();
            } catch (InterruptedException ex) {
               throw new RuntimeException(ex);
            }
         } catch (IOException ex) {
            // Storing the failure makes a later call with the same file rethrow it rather than
            // reload.
            this.ex = ex;
            throw ex;
         } catch (MediaException ex) {
            this.ex = new IOException(ex);
            throw ex;
         }
      }
      else if (ex != null) {
         throw ex;
      }
   }

   public boolean isSupported() {
      return ex == null;
   }

   private BufferedImage doCreateSnapshot(MediaPlayer mp) {
      mediaView.setMediaPlayer(mp);
      WritableImage image = mediaView.snapshot(null, null);
      // Drawing the snapshot into a 3-byte BGR image of the media's width and height converts its
      // pixel format.
      bi = new BufferedImage(media.getWidth(), media.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
      BufferedImage read = SwingFXUtils.fromFXImage(image, null);
      bi.getGraphics().drawImage(read, 0, 0, null);
      return bi;
   }
   
   public BufferedImage createSnapshot(final MediaPlayer mp) throws IOException {
      // On the JavaFX application thread the snapshot is taken directly, without the latch.
      if (Platform.isFxApplicationThread()) {
         return doCreateSnapshot(mp);
      }
      // Must unlatch even on Errors or else we could block the caller thread
      // forever. Hence Throwable
      workerLatch = new CountDownLatch(1);
      Platform.runLater(() -> {
         try {
            doCreateSnapshot(mp);
         } catch (Throwable t) {
            ex = new IOException(t);
         } finally {
            workerLatch.countDown();
         }
      });
      try {
         workerLatch.await();
         if (ex != null) throw ex;
         return bi;
      } catch (InterruptedException ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Seeks and snapshots the media
    */
   public BufferedImage createSnapshot(TimeCode timeFromStart) throws IOException {
      // Equal times return the cached frame without seeking.
      if (timeFromStart.equals(lastTimeFromStart)) return bi;
      boolean done = false;
      try {
         mediaPlayer.seek(Duration.millis(timeFromStart.asMillis()));
         BufferedImage result = createSnapshot(mediaPlayer);
         done = true;
         return result;
      } finally {
         // Only a successful snapshot records the time; a failure clears it so the next request
         // retries.
         lastTimeFromStart = done ? timeFromStart : null;
      }
   }
}
