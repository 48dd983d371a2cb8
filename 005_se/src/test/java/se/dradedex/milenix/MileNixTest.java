/*
 * Starts the whole program once through Main.main, waits for its main window, and then drives that
 * one shared frame from the test thread, doing each Swing read and action through
 * SwingTests.onEDT. The frame and the temporary folder are static, so both tests share them and
 * each loads its own project into the frame. Polling loops with short sleeps wait on the dialogs,
 * the background maker and the uploader. One test makes a project from a folder and hands a file
 * over from a second start; the other times Make and Make All and uploads the album to a local FTP
 * server.
 */
package se.dradedex.milenix;

import static se.dradedex.milenix.SwingTests.onEDT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.util.SingleInstance;

import se.dradedex.explorer.MileNixExplorerTest;

/**
 * The program's start: Main starts MileNix, which shows the main window; a project is made there
 * from a folder of images, and a second start hands its files over to it.
 */
class MileNixTest {

    /**
     * Static, so one folder serves the whole class, like the one frame.
     */
    @TempDir
    static Path tmp;

    /**
     * The main window Main opened, set once in start and used by every test.
     */
    static MileNixFrame frame;

    /**
     * Writes one 80x60 black JPEG named name into dir, creating dir first, and returns the file.
     */
    static File image(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    static List<String> shown() throws Exception {
        // Names of the objects the album explorer shows, read on the event dispatch thread and
        // sorted so the checks don't depend on display order.
        return onEDT(() -> frame.albumExplorer.explorer.objects().map(jao -> jao.ao.getName()).sorted().collect(Collectors.toList()));
    }

    /** Runs an action of the window and waits until the makes it has started are done */
    static void make(Action action) throws Exception {
        onEDT(() -> {
            action.actionPerformed(null);
            return null;
        });
        // Polls every 100 ms up to 600 times, about a minute, until the maker has no tasks; when
        // time runs out it returns anyway and the asserts that follow fail.
        for (int i = 0; i < 600 && !frame.multiMaker.maker.getTasks().isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Switched off before the start so the window does not come up with settings an earlier
        // run left behind.
        Config.getConfig().setRestorePreviousSettings(false);
        Main.main(new String[0]);
        // Waits up to 10 seconds for MileNix to set mainFrame and show it, checked on the event
        // dispatch thread.
        for (int i = 0; i < 100 && !onEDT(() -> MileNix.mainFrame != null && MileNix.mainFrame.isShowing()); i++) {
            Thread.sleep(100);
        }
        frame = MileNix.mainFrame;
    }

    @AfterAll
    static void dispose() throws Exception {
        // Puts back ask, which the first test changed to copy.
        Config.getConfig().setFileAddMethod(Config.FileAddMethod.ask);
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    void aProjectMadeFromAFolderOfImagesListsThem() throws Exception {
        File dir = tmp.resolve("Holiday").toFile();
        image(dir, "a.jpg");
        image(dir, "b.jpg");
        image(dir, "c.jpg");
        // A folder without project opens the new-project dialog, made from that folder
        SwingUtilities.invokeLater(() -> frame.loadProject(dir));
        MileNixExplorerTest.answer("OK", "Summer by the Sea");
        // Waits up to 10 seconds for the project to finish loading after the dialog is answered.
        for (int i = 0; i < 100 && !frame.albumExplorer.isProjectLoaded(); i++) {
            Thread.sleep(100);
        }
        assertEquals(dir, frame.getRoot().getFile());
        // The typed name is the album's title, also in the settings window
        assertEquals("Summer by the Sea", onEDT(() -> frame.settingsWindow.generalPanel.albumTitle.getText()));
        // The project's settings are written into the image folder itself.
        assertTrue(new File(dir, "milenix-settings.jap").exists());
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), shown());

        // A second start of the program hands its files over to this one, which adds them
        Config.getConfig().setFileAddMethod(Config.FileAddMethod.copy);
        File extra = image(tmp.resolve("extra").toFile(), "d.jpg");
        // The port the running program listens on is read from instance.port in the config folder;
        // handOver gives true when it delivered the path.
        assertTrue(SingleInstance.handOver(new File(MiniConfig.getMiniConfig().configDir, "instance.port"), new String[] { extra.getPath() }));
        for (int i = 0; i < 100 && shown().size() < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg", "d.jpg"), shown());
        // With the copy method the file is copied into the project folder, not just listed from
        // where it was.
        assertTrue(new File(dir, "d.jpg").exists());
    }

    @Test
    void makeAllRewritesEveryImageAndMakeAndUploadInBackgroundSendsToTheChosenAccount() throws Exception {
        File dir = MileNixConsoleTest.images(tmp.resolve("Six").toFile(), 6, 800, 600);
        // A settings file is written first, so loadProject finds a project and no new-project
        // dialog appears, unlike in the first test.
        Files.writeString(new File(dir, "milenix-settings.jap").toPath(), "directory=" + dir + "\nskin=Tiger\n");
        SwingUtilities.invokeLater(() -> frame.loadProject(dir));
        // Waits up to 10 seconds until the frame's root is this folder and Make is enabled, which
        // shows the project is loaded.
        for (int i = 0; i < 100 && !onEDT(() -> dir.equals(frame.getRoot().getFile()) && frame.actions.makeAction.isEnabled()); i++) {
            Thread.sleep(100);
        }
        // With no outputDirectory in the settings the album lands in the album folder inside the
        // project, the default the console's help lists.
        File album = new File(dir, "album");
        make(frame.actions.makeAction);
        Map<File, Long> made = new HashMap<>();
        for (String folder : new String[] {"slides", "thumbs"}) {
            for (File f : new File(album, folder).listFiles((d, n) -> n.endsWith(".jpg"))) {
                made.put(f, f.lastModified());
            }
        }
        // Six images, each with one slide and one thumbnail: 6 x 2 = 12.
        assertEquals(12, made.size());
        // A pause of a second, so rewritten files get a different modified time even where the
        // file system counts in whole seconds.
        Thread.sleep(1000);
        make(frame.actions.makeAllAction);
        for (File f : made.keySet()) {
            assertNotEquals((long) made.get(f), f.lastModified(), f.getPath());
        }

        // The account is chosen, connected and given the album folder in the publish window
        Path ftp = Files.createDirectories(tmp.resolve("ftp"));
        // freePort finds an unused port, and the server is started on it before the account points
        // there.
        int port = UploadBeanTest.freePort();
        FtpServerFactory factory = UploadBeanTest.ftpServer(ftp, port);
        FtpServer server = factory.createServer();
        server.start();
        AccountProfile account = new AccountProfile("FTP server");
        account.setFtpServer("127.0.0.1");
        account.setFtpPort(port);
        account.setFtpUser("user");
        account.setFtpPassword("secret");
        AccountManager.getInstance().addAccount(account);
        try {
            onEDT(() -> {
                frame.actions.showPublishWindowAction.actionPerformed(null);
                frame.publishWizard.accountsStep.selectAccount(account.getName());
                frame.publishWizard.accountsStep.connectAction.actionPerformed(null);
                return null;
            });
            // Waits up to 10 seconds for the server step, which shows the connection was made.
            for (int i = 0; i < 100 && !onEDT(frame.publishWizard.serverStep::isShowing); i++) {
                Thread.sleep(100);
            }
            // The album folder is typed, and the window closed without its own Upload
            onEDT(() -> {
                frame.publishWizard.serverStep.albumFolder.setText("web");
                frame.publishWizard.setVisible(false);
                return null;
            });
            make(frame.actions.makeAndUploadInBackgroundAction);
            // said holds the text of the message box the test answers with OK; it names the remote
            // folder.
            String said = MileNixExplorerTest.answer(Msg.get("ok"), null);
            assertTrue(said.contains("/web/"), said);
            // Waits up to 30 seconds for the manifest to arrive and the uploader to run out of
            // tasks.
            for (int i = 0; i < 300 && !(Files.exists(ftp.resolve("web/" + AlbumManifest.NAME)) && frame.multiMaker.uploader.getTasks().isEmpty()); i++) {
                Thread.sleep(100);
            }
            // mismatch gives -1 only when both files have the same bytes.
            assertEquals(-1, Files.mismatch(new File(album, "index.html").toPath(), ftp.resolve("web/index.html")));
            for (File f : made.keySet()) {
                // Each slide and thumbnail image is expected under web with its folder name, as in
                // web/slides/img00.jpg.
                assertTrue(Files.isRegularFile(ftp.resolve("web/" + f.getParentFile().getName() + "/" + f.getName())), f.getPath());
            }
            // After the upload the project's albumURL property is set, and the embed code carries
            // it.
            String url = (String) frame.getRoot().getProperties().get("albumURL");
            assertTrue(frame.engine.makeEmbedCode().contains(url), url);
        } finally {
            // The account and server are removed and the project saved even when a check fails, so
            // nothing from this test leaks into the shared AccountManager or the project.
            AccountManager.getInstance().removeAccount(account);
            server.stop();
            onEDT(frame::saveProject);
        }
    }
}
