package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays the program's short sounds, files in the res folder of the program folder. A
 * missing file or a system without sound plays nothing.
 */
public class Sounds {

    private Sounds() {
    }

    /**
     * Starts playing the sound and returns at once.
     *
     * @param name the file name, e.g. "Ping.aiff"
     */
    public static void play(String name) {
        File file = new File(new File(Config.getConfig().progDir, "res"), name);
        if (!file.isFile()) {
            return;
        }
        Thread player = new Thread(() -> {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
                Clip clip = AudioSystem.getClip();
                clip.addLineListener(e -> {
                    if (e.getType() == LineEvent.Type.STOP) {
                        clip.close();
                    }
                });
                clip.open(in);
                clip.start();
            } catch (UnsupportedAudioFileException | LineUnavailableException | IOException | IllegalArgumentException ex) {
                MileNix.logger.fine("Can't play " + file + ": " + ex);
            }
        }, "Sound " + name);
        player.setDaemon(true);
        player.start();
    }
}
