package net.milenix.jprint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.MileNixFrame;

/**
 * The explorer's print: one page per image of the folder, printed to a PostScript file.
 */
class JPrintDialogTest {

    @TempDir
    Path tmp;

    @Test
    void printsAPagePerImageOfTheFolder() throws Exception {
        // The launcher's static block sets the file encoding the engine reads
        Class.forName("se.dradedex.milenix.Main");
        PostScriptFileLookup.file = tmp.resolve("out.ps").toFile();
        File album = tmp.resolve("album").toFile();
        album.mkdirs();
        for (int i = 0; i < 3; i++) {
            ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(album, "img" + i + ".jpg"));
        }
        File project = tmp.resolve("album.jap").toFile();
        Files.writeString(project.toPath(), "directory=" + album + "\noutputDirectory=" + tmp.resolve("out") + "\n");
        MileNixFrame[] frame = new MileNixFrame[1];
        JPrintDialog[] dialog = new JPrintDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new MileNixFrame(project);
            dialog[0] = new JPrintDialog(frame[0].context);
        });
        try {
            SwingUtilities.invokeLater(dialog[0].printButton::doClick);
            // The printer's dialog, answered as the user would
            AbstractButton print = null;
            for (int i = 0; i < 200 && print == null; i++) {
                Thread.sleep(50);
                print = Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w != dialog[0])
                        .map(w -> find(w, "Print")).filter(b -> b != null).findFirst().orElse(null);
            }
            SwingUtilities.invokeAndWait(print::doClick);
            String ps = "";
            for (int i = 0; i < 200 && !ps.contains("%%EOF"); i++) {
                Thread.sleep(50);
                ps = Files.readString(PostScriptFileLookup.file.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
            }
            assertEquals(3, ps.split("%%Page: ").length - 1);
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                dialog[0].dispose();
                frame[0].dispose();
            });
        }
    }

    private static AbstractButton find(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton b = find(child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
