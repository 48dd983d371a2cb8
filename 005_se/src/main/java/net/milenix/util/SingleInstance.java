package net.milenix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps mileNix to one running instance: the first start listens on a local socket whose
 * port it writes to a file, later starts hand their arguments over to it through that
 * socket.
 */
public final class SingleInstance {
    private SingleInstance() {}

    /** The first line of a hand-over: the protocol proves itself with it. */
    private static final String HELLO = "mileNix instance";

    /**
     * Hands over the given arguments to the first start via the instance file's socket.
     * Returns false when there is no first start to hand the arguments over to - and,
     * then, the starting process stays and starts for its part.
     */
    public static boolean handOver(File portFile, String[] args) {
        if (!portFile.exists())
            return false;
        try {
            // The file holds the port as decimal text. A damaged file throws
            // NumberFormatException, which gives false.
            int port = Integer.parseInt(Files.readString(portFile.toPath()).trim());
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
                socket.setSoTimeout(3000);
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // protocol: a token line, one line per argument, an empty line, then the
                // first start must answer the same token back - only then is the hand-over
                // taken as done
                out.println(HELLO);
                for (String arg : args)
                    out.println(arg.isEmpty() ? " " : arg.replace("\n", " "));
                out.println();
                // The hand-over only counts when the token comes back. No answer within three
                // seconds throws SocketTimeoutException, which gives false.
                return HELLO.equals(in.readLine());
            }
        } catch (IOException | NumberFormatException ex) {
            // nobody is there answering: the first start is gone - this start carries on
            return false;
        }
    }

    /**
     * Listens for hand-overs. Every well-formed one is answered with the token, then
     * started is called with its arguments. Broken hand-overs are just logged.
     */
    public static void listen(File portFile, Consumer<String[]> started) {
        try {
            // Port 0 lets the system pick a free port. Binding to loopback accepts local
            // connections only.
            ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Files.writeString(portFile.toPath(), String.valueOf(server.getLocalPort()));
            // The file goes on a normal JVM exit. After a crash it stays, and handOver then fails
            // to connect and returns false.
            portFile.deleteOnExit();
            Thread t = new Thread(() -> {
                // Connections are served one at a time. Each socket is closed by
                // try-with-resources, and errors are logged without ending the loop.
                while (true) try (Socket socket = server.accept()) {
                    // a peer that talks but doesn't finish keeps its socket for three
                    // seconds, not forever
                    socket.setSoTimeout(3000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String hello = in.readLine();
                    // ignore connections that don't start with the token
                    if (!HELLO.equals(hello))
                        continue;
                    List<String> args = new ArrayList<>();
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                        args.add(line);
                    // confirm the hand-over, then pass the arguments on
                    new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(HELLO);
                    // started runs on the listener thread, and no other hand-over is accepted
                    // until it returns.
                    started.accept(args.toArray(new String[0]));
                } catch (IOException | RuntimeException ex) {
                    ex.printStackTrace(System.err);
                }
            }, "Second start listener");
            // As a daemon, the thread doesn't keep the JVM alive.
            t.setDaemon(true);
            t.start();
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }
}
