package se.dradedex.milenix.videoplayer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TimeCode;

/**
 * The video with its controls: play and pause, a slider to seek, the time played and the length,
 * the volume, and a button that makes the current frame the video's representing image, in a bar
 * over the foot of the video. A click on the video plays or pauses it. The player is released
 * when the window closes.
 */
public class MediaControl extends BorderPane {

    private static final String PLAY = "\u25B6";
    private static final String PAUSE = "\u2016";

    private final MediaPlayer mediaPlayer;
    private final MediaView mediaView;
    private final Button playButton = new Button(PLAY);
    private final Slider timeSlider = new Slider(0, 1, 0);
    private final Label timeLabel = new Label();
    private final Slider volumeSlider = new Slider(0, 1, 1);
    private boolean atEnd;

    public MediaControl(VideoPlayer videoPlayer, MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        mediaView = new MediaView(mediaPlayer);
        mediaView.setPreserveRatio(true);
        StackPane view = new StackPane(mediaView);
        view.setStyle("-fx-background-color: black;");
        setCenter(view);

        playButton.setTooltip(new Tooltip(Msg.get("video.playToolTip")));
        playButton.setMinWidth(32);
        Button snapshotButton = new Button(Msg.get("video.snapshot"));
        snapshotButton.setTooltip(new Tooltip(Msg.get("video.snapshotToolTip")));
        Label volumeLabel = new Label(Msg.get("video.volume"));
        volumeSlider.setPrefWidth(80);
        HBox.setHgrow(timeSlider, Priority.ALWAYS);
        HBox bar = new HBox(8, playButton, timeSlider, timeLabel, volumeLabel, volumeSlider, snapshotButton);
        bar.setAlignment(Pos.CENTER);
        bar.setPadding(new Insets(5, 10, 5, 10));
        // Laid over the foot of the video, as the player fits the video to the whole window.
        bar.setMaxHeight(Region.USE_PREF_SIZE);
        bar.setStyle("-fx-background-color: rgba(255, 255, 255, 0.8);");
        StackPane.setAlignment(bar, Pos.BOTTOM_CENTER);
        view.getChildren().add(bar);

        playButton.setOnAction(e -> togglePlay());
        mediaView.setOnMouseClicked(e -> togglePlay());
        snapshotButton.setOnAction(e -> videoPlayer.createSnapshot(
                TimeCode.fromMillis((long) mediaPlayer.getCurrentTime().toMillis())));
        volumeSlider.valueProperty().bindBidirectional(mediaPlayer.volumeProperty());

        mediaPlayer.setOnPlaying(() -> playButton.setText(PAUSE));
        mediaPlayer.setOnPaused(() -> playButton.setText(PLAY));
        mediaPlayer.setOnStopped(() -> playButton.setText(PLAY));
        mediaPlayer.setOnEndOfMedia(() -> {
            atEnd = true;
            mediaPlayer.pause();
            playButton.setText(PLAY);
        });
        mediaPlayer.setOnReady(this::updateValues);
        mediaPlayer.currentTimeProperty().addListener(o -> updateValues());
        // Dragging the knob or clicking the track seeks; the moves made by updateValues do not.
        timeSlider.valueProperty().addListener((o, oldValue, newValue) -> {
            Duration length = mediaPlayer.getTotalDuration();
            double played = length == null || length.toMillis() <= 0 ? 0
                    : mediaPlayer.getCurrentTime().toMillis() / length.toMillis();
            if (length != null && length.toMillis() > 0
                    && (timeSlider.isValueChanging() || Math.abs(newValue.doubleValue() - played) > 0.01)) {
                atEnd = false;
                mediaPlayer.seek(length.multiply(newValue.doubleValue()));
            }
        });
        // The player is let go when the window closes, so the sound stops.
        sceneProperty().addListener((o, oldScene, scene) -> {
            if (scene != null) {
                scene.windowProperty().addListener((ow, oldWindow, window) -> {
                    if (window != null) {
                        window.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> mediaPlayer.dispose());
                    }
                });
            }
        });
        mediaPlayer.setAutoPlay(true);
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    private void togglePlay() {
        MediaPlayer.Status status = mediaPlayer.getStatus();
        if (status == MediaPlayer.Status.UNKNOWN || status == MediaPlayer.Status.HALTED) {
            return;
        }
        if (status == MediaPlayer.Status.PLAYING && !atEnd) {
            mediaPlayer.pause();
        } else {
            if (atEnd) {
                mediaPlayer.seek(mediaPlayer.getStartTime());
                atEnd = false;
            }
            mediaPlayer.play();
            // A player played to its end stays playing, so its status tells of no new start.
            playButton.setText(PAUSE);
        }
    }

    /** Shows the time played on the slider and the label. */
    private void updateValues() {
        Duration now = mediaPlayer.getCurrentTime();
        Duration length = mediaPlayer.getTotalDuration();
        if (!timeSlider.isValueChanging() && length != null && length.toMillis() > 0) {
            timeSlider.setValue(now.toMillis() / length.toMillis());
        }
        String total = length == null || length.isUnknown() || length.isIndefinite() ? ""
                : " / " + TimeCode.fromMillis((long) length.toMillis()).toShortString();
        timeLabel.setText(TimeCode.fromMillis((long) now.toMillis()).toShortString() + total);
    }
}
