/*
 * Opens a JavaFX window that plays an album object's video and can save the current frame as that
 * object's representing image. The constructor builds the player on the FX application thread,
 * directly or through Platform.runLater. In the runLater case it waits on a latch released when
 * the player becomes ready, halts with an error, reports an error, or init throws. lastError
 * carries a failure from the FX thread back to the constructor, which rethrows it. createSnapshot
 * captures and writes the frame on the Swing event thread while flashing the view and playing a
 * shutter sound.
 */
package se.dradedex.milenix.videoplayer;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.media.AudioClip;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MediaPlayerProcessor;
import se.dradedex.milenix.TimeCode;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;

public class VideoPlayer {

    Stage stage;
    AlbumObject ao;
    private Throwable lastError;
    private MediaPlayer mediaPlayer;
    MediaPlayerProcessor mediaPlayerProcessor = new MediaPlayerProcessor();
    /**
     * Released by whichever comes first: ready status, halted status with an error, the error
     * handler, or a failed init.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    public VideoPlayer(AlbumObject ao) throws IOException {
        this.ao = ao;
        if (Platform.isFxApplicationThread()) {
            init();
        } else {
            latch = new CountDownLatch(1);
            // init must run on the FX thread because it creates a Stage; its failures are stored
            // and the half-built player disposed so the waiting constructor can rethrow.
            Platform.runLater(() -> {
                try {
                    init();
                } catch (IOException | RuntimeException ex) {
                    if (mediaPlayer != null) {
                        mediaPlayer.dispose();
                    }
                    lastError = ex;
                    latch.countDown();
                }
            });
            try {
                // Wait a limited time for the player to become ready or report an error
                latch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            // A timeout or interrupt with no recorded error returns normally, and the window can
            // still open later when the player reaches READY.
            if (lastError != null) {
                // Media errors are wrapped in an IOException, IOExceptions pass through, anything
                // else is wrapped in a RuntimeException.
                if (lastError instanceof MediaException) {
                    throw new IOException(lastError);
                }
                if (lastError instanceof IOException) {
                    throw (IOException) lastError;
                }
                throw new RuntimeException(lastError);
            }
        }
    }

    private void init() throws IOException {
        Platform.setImplicitExit(false); // Keep the FX runtime alive when the last window is closed

        mediaPlayerProcessor.fxSetMedia(ao.getFile());

        stage = new Stage(StageStyle.DECORATED);

        stage.setTitle(ao.getName());

        // Media takes a URI string, hence the file-to-URI conversion.
        Media media = new Media(ao.getFile().toURI().toString());
        mediaPlayer = new MediaPlayer(media);

        MediaControl mediaControl = new MediaControl(this, mediaPlayer);
        Scene scene = new Scene(mediaControl, 800, 500);
        stage.setScene(scene);

        // On READY the video size is fitted within 90% of the primary screen's visual bounds (1920
        // by 1080 bounds give a 1728 by 972 box), then the stage is sized, centered and shown.
        mediaPlayer.statusProperty().addListener((ObservableValue<? extends MediaPlayer.Status> observable, MediaPlayer.Status oldValue, MediaPlayer.Status newValue) -> {
            if (newValue == MediaPlayer.Status.READY) {
                latch.countDown();
                Rectangle2D r = Screen.getPrimary().getVisualBounds();
                Dimension dim = GraphicsUtilities.fitWithinBounds(media.getWidth(), media.getHeight(), new Dimension((int) (r.getWidth() * 0.9), (int) (r.getHeight() * 0.9)));
                stage.setWidth(dim.width);
                stage.setHeight(dim.height);
                stage.centerOnScreen();
                stage.show();
            } else if (newValue == MediaPlayer.Status.HALTED && mediaPlayer.getError() != null) {
                // A halted player counts as a failure, so a waiting constructor sees the error. The
                // error may come just after the status, and then the error handler reports it.
                lastError = mediaPlayer.getError();
                latch.countDown();
                MileNix.logger.fine(mediaPlayer.getError().toString());
            }
        });

        // Binding the view's fit size to the stage makes the video follow window resizes.
        mediaControl.getMediaView().fitWidthProperty().bind(stage.widthProperty());
        mediaControl.getMediaView().fitHeightProperty().bind(stage.heightProperty());

        // If the status listener already released the latch, this extra countDown has no effect.
        mediaPlayer.setOnError(() -> {
            lastError = mediaPlayer.getError();
            mediaPlayer.stop();
            latch.countDown();
            MileNix.logger.fine(mediaPlayer.getError().toString());
        });
    }

    /**
     * The frame is captured later on the Swing event thread, written as a JPEG to the representing
     * image file, and the icon refreshed; a write failure opens an error dialog.
     */
    void createSnapshot(TimeCode time) {
        SwingUtilities.invokeLater(() -> {
            try {
                BufferedImage snapshot = mediaPlayerProcessor.createSnapshot(mediaPlayer);
                File repFile = ao.getRepresentingImageFile();
                FileFilters.saveJPEG(snapshot, repFile, MileNixContext.getInstance().getEngine());
                ao.updateRepresentingIcon();
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(null, ex);
            }
        });
        //Show a brief flash to indicate that the snapshot has been taken without interfering with the current player status
        ColorAdjust colorAdjust = new ColorAdjust();
        // Brightness falls from 1 to 0 over one second, and the effect is removed when finished so
        // later frames are unaffected.
        stage.getScene().getRoot().setEffect(colorAdjust);
        Timeline flashTimeline
                = new Timeline(new KeyFrame(Duration.ZERO,
                                new KeyValue(colorAdjust.brightnessProperty(), 1, Interpolator.LINEAR)),
                        new KeyFrame(Duration.seconds(1),
                                new KeyValue(colorAdjust.brightnessProperty(), 0, Interpolator.LINEAR)));
        flashTimeline.setOnFinished(event -> stage.getScene().getRoot().setEffect(null));
        flashTimeline.play();

        //Play a sound to indicate a snapshot!
        AudioClip shutterSound = new AudioClip(getClass().getResource("camera-shutter-click-03.wav").toExternalForm());
        // The sound file is resolved relative to this class's package and loaded anew for each
        // snapshot.
        shutterSound.play();
    }

}
