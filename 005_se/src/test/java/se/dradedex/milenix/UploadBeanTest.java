/*
 * Builds a small fixed album of pages and one binary file, starts an FTP or SFTP server on this
 * machine, and runs MileNixConsole.main with upload options, then compares every file byte for
 * byte with what arrived. The FTP test runs the console twice with the same arguments, first with
 * -uploadAll and then, after one page changes, with -smartUpload, using an Ftplet to record which
 * paths the server stored. The SFTP test takes the server details from an account named in a
 * project file instead of options, and writes the server's host key into known_hosts first.
 * ftpServer and freePort are also used by MileNixTest.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console upload (-uploadAll, -smartUpload) through MileNixConsole and UploadBean to real
 * FTP and SFTP servers on this machine.
 */
public class UploadBeanTest {

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        // The launcher's static block sets the file encoding the engine reads
        Class.forName("se.dradedex.milenix.Main");
    }

    /** A made album: files in folders */
    static Path album(Path dir) throws IOException {
        // Two folders, three pages and one binary file; a zero and a 255 byte in pixel.bin show
        // whether bytes pass unchanged.
        Files.createDirectories(dir.resolve("slides"));
        Files.createDirectories(dir.resolve("res"));
        Files.writeString(dir.resolve("index.html"), "<html>index</html>");
        Files.writeString(dir.resolve("slides/a.html"), "<html>a</html>");
        Files.writeString(dir.resolve("slides/b.html"), "<html>b</html>");
        Files.write(dir.resolve("res/pixel.bin"), new byte[] {0, 1, 2, (byte) 255});
        return dir;
    }

    /** Every file of the album has arrived unchanged, and the manifest beside them */
    static void assertArrived(Path album, Path remote) throws IOException {
        try (Stream<Path> files = Files.walk(album)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                // The file's path inside the album, such as slides/a.html, resolved against the
                // remote folder.
                Path arrived = remote.resolve(album.relativize(f).toString());
                assertTrue(Files.isRegularFile(arrived), arrived.toString());
                // mismatch gives -1 only when both files have the same bytes.
                assertEquals(-1, Files.mismatch(f, arrived), arrived.toString());
            }
        }
        assertTrue(Files.isRegularFile(remote.resolve(AlbumManifest.NAME)));
    }

    /** An FTP server for the user "user" with the password "secret", writing into home */
    public static FtpServerFactory ftpServer(Path home, int port) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // WritePermission lets the user store files; the home directory is where they land.
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        return factory;
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            // Port 0 lets the system pick an unused port; the socket is closed on return so the
            // server can bind it.
            return s.getLocalPort();
        }
    }

    @Test
    void consoleUploadsToFtpAndSmartUploadSendsOnlyTheChangedFile() throws Exception {
        Path album = album(tmp.resolve("album"));
        Path root = Files.createDirectories(tmp.resolve("ftp"));
        Set<String> stored = new TreeSet<>();
        int port = freePort();
        FtpServerFactory factory = ftpServer(root, port);
        Map<String, Ftplet> ftplets = new HashMap<>();
        ftplets.put("stored", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
                // The server calls this on its own threads, so adds are synchronized; the argument
                // is the path as sent, such as /web/slides/b.html.
                synchronized (stored) {
                    stored.add(request.getArgument());
                }
                return FtpletResult.DEFAULT;
            }
        });
        factory.setFtplets(ftplets);
        FtpServer server = factory.createServer();
        server.start();
        try {
            // One argument list serves both runs, only the last option differs.
            String[] args = {"-directory", tmp.toString(), "-outputDirectory", album.toString(), "-remoteDirectory", "web",
                "-ftpServer", "localhost", "-ftpPort", String.valueOf(port), "-ftpUser", "user", "-ftpPassword", "secret"};
            MileNixConsole.main(Stream.concat(Stream.of(args), Stream.of("-uploadAll")).toArray(String[]::new));
            assertArrived(album, root.resolve("web"));

            Files.writeString(album.resolve("slides/b.html"), "<html>b, changed</html>");
            // Cleared after the first run so only what the smart upload stores is counted.
            stored.clear();
            MileNixConsole.main(Stream.concat(Stream.of(args), Stream.of("-smartUpload")).toArray(String[]::new));
            // Only the changed page and the manifest are sent again; a.html, index.html and
            // pixel.bin are not.
            assertEquals(Set.of("/web/slides/b.html", "/web/" + AlbumManifest.NAME), stored);
            assertArrived(album, root.resolve("web"));
        } finally {
            server.stop();
        }
    }

    @Test
    void consoleUploadsOverSftpToTheAccountOfTheProject() throws Exception {
        Path album = album(tmp.resolve("album"));
        Path root = Files.createDirectories(tmp.resolve("sftp"));
        // A fresh 256-bit EC host key for each run.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair hostKey = generator.generateKeyPair();
        SshServer sshd = SshServer.setUpDefaultServer();
        // Port 0 lets the server pick an unused port, read back with getPort once it has started.
        sshd.setPort(0);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        // Only the user "user" with the password "secret" is let in.
        sshd.setPasswordAuthenticator((name, password, session) -> "user".equals(name) && "secret".equals(password));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // The virtual file system roots every SFTP path at root, so the remote folder web lands at
        // root/web.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        // The server's key is known, as once the user has accepted it
        File configDir = MiniConfig.getMiniConfig().configDir;
        configDir.mkdirs();
        // The OpenSSH known_hosts form for a port other than 22: the host in brackets, a colon and
        // the port, then the public key.
        Files.writeString(new File(configDir, "known_hosts").toPath(),
                "[localhost]:" + sshd.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
        AccountProfile account = new AccountProfile("SFTP server");
        account.setFtpServer("localhost");
        account.setFtpPort(sshd.getPort());
        account.setFtpUser("user");
        account.setFtpPassword("secret");
        account.setTransferProtocol(TransferProtocol.sftp);
        AccountManager.getInstance().addAccount(account);
        try {
            Path project = Files.createDirectories(tmp.resolve("project"));
            // Backslashes in a Windows path are doubled because the settings file treats a
            // backslash as an escape, so C:\a is written C:\\a.
            Files.writeString(project.resolve("milenix-settings.jap"), "outputDirectory=" + album.toString().replace("\\", "\\\\")
                    + "\naccountProfileName=" + account.getName() + "\nremoteDirectory=web\n");
            // Only the project file and -uploadAll are given, so server, port, user, password and
            // protocol all come from the account the project names.
            MileNixConsole.main(new String[] {"-projectFile", project.resolve("milenix-settings.jap").toString(), "-uploadAll"});
            assertArrived(album, root.resolve("web"));
        } finally {
            // Removed even when a check fails, so AccountManager keeps no account from this test,
            // and the server stops at once.
            AccountManager.getInstance().removeAccount(account);
            sshd.stop(true);
        }
    }
}
