package net.milenix.util;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.dradedex.milenix.MiniConfig;
import se.dradedex.util.Platform;

/**
 * Registers mileNix to start in the background when the user logs in
 * (open, modify or remove, the operating system's native way).
 */
public final class LoginItem {
    /** Appended to the start-up command: starts in the background. */
    public static final String BACKGROUND_ARG = "--background";

    private LoginItem() {}

    private static final String NAME = "mileNix";
    private static final String MAC_LABEL = "net.milenix.sharing";

    public static boolean isEnabled() {
        try {
            if (Platform.isMac())
                return macAgentFile().exists();
            if (Platform.isWindows()) {
                // With null data this only checks that a string value named NAME exists under Run.
                // 0 is ERROR_SUCCESS. Because of RRF_RT_REG_SZ, a value of another type fails and
                // reads as disabled.
                return Advapi.INSTANCE.RegGetValueW(HKEY_CURRENT_USER, new WString(RUN_KEY),
                        new WString(NAME), RRF_RT_REG_SZ, null, null, new IntByReference()) == 0;
            }
            return linuxAutostartFile().exists();
        } catch (RuntimeException | UnsatisfiedLinkError ex) {
            ex.printStackTrace(System.err);
            return false;
        }
    }

    /** Turns start-when-you-log-in on or off. */
    public static void setEnabled(boolean enabled) throws IOException {
        // Nothing is written when the state already matches. Since isEnabled reports false on
        // errors, an unreadable state is treated as off, and enabling writes the entry anew.
        if (enabled == isEnabled())
            return;
        if (Platform.isMac()) {
            File agent = macAgentFile();
            if (enabled) {
                agent.getParentFile().mkdirs();
                Files.writeString(agent.toPath(), macAgent());
            } else {
                Files.deleteIfExists(agent.toPath());
            }
        } else if (Platform.isWindows()) {
            int result;
            try {
                if (enabled) {
                    // The value is a REG_SZ in UTF-16LE. The explicit "\0" puts the terminating
                    // null inside data, and data.length counts bytes: a 10-character command plus
                    // the null gives 22 bytes. The program path is quoted so spaces in it survive.
                    byte[] data = ("\"" + windowsProgram() + "\" " + BACKGROUND_ARG + "\0").getBytes(StandardCharsets.UTF_16LE);
                    result = Advapi.INSTANCE.RegSetKeyValueW(HKEY_CURRENT_USER, new WString(RUN_KEY),
                            new WString(NAME), REG_SZ, data, data.length);
                } else {
                    result = Advapi.INSTANCE.RegDeleteKeyValueW(HKEY_CURRENT_USER, new WString(RUN_KEY),
                            new WString(NAME));
                }
            } catch (UnsatisfiedLinkError ex) {
                throw new IOException(ex);
            }
            // Any non-zero result is a Win32 error code. The early return above means a delete is
            // only tried after the value was seen.
            if (result != 0)
                throw new IOException("The registry refused, error " + result);
        } else {
            File entry = linuxAutostartFile();
            if (enabled) {
                entry.getParentFile().mkdirs();
                Files.writeString(entry.toPath(), "[Desktop Entry]\n" +
                        "Type=Application\n" +
                        "Name=mileNix album sharing\n" +
                        "Exec=" + linuxCommand() + " " + BACKGROUND_ARG + "\n" +
                        "Path=" + new File("").getAbsolutePath() + "\n" +
                        "Terminal=false\n" +
                        "X-GNOME-Autostart-enabled=true\n");
            } else {
                Files.deleteIfExists(entry.toPath());
            }
        }
    }

    private static File macAgentFile() {
        return new File(System.getProperty("user.home"), "Library/LaunchAgents/" + MAC_LABEL + ".plist");
    }

    /**
     * With an executable, launchd runs it directly. Without one, it runs open -g -b with the
     * bundle id, which starts the app by id without bringing it to the front. BACKGROUND_ARG
     * always comes last. bundleId must not be null.
     */
    static String macAgent(String bundleId, File executable) {
        StringBuilder args = new StringBuilder();
        if (executable != null)
            args.append("        <string>").append(xml(executable.getAbsolutePath())).append("</string>\n");
        else
            for (String value : new String[] {"/usr/bin/open", "-g", "-b", bundleId, "--args"})
                args.append("        <string>").append(xml(value)).append("</string>\n");
        args.append("        <string>").append(BACKGROUND_ARG).append("</string>\n");
        // The label and the file name both come from MAC_LABEL. RunAtLoad starts the agent at
        // login, and LimitLoadToSessionType Aqua keeps it to graphical login sessions.
        return  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
                "<plist version=\"1.0\">\n" +
                "<dict>\n" +
                "    <key>Label</key>\n" +
                "    <string>" + MAC_LABEL + "</string>\n" +
                "    <key>AssociatedBundleIdentifiers</key>\n" +
                "    <array>\n" +
                "        <string>" + xml(bundleId) + "</string>\n" +
                "    </array>\n" +
                "    <key>ProgramArguments</key>\n" +
                "    <array>\n" +
                args +
                "    </array>\n" +
                "    <key>RunAtLoad</key>\n" +
                "    <true/>\n" +
                "    <key>LimitLoadToSessionType</key>\n" +
                "    <string>Aqua</string>\n" +
                "</dict>\n" +
                "</plist>\n";
    }

    private static String macAgent() {
        return macAgent(macInfo("CFBundleIdentifier", "net.milenix"), macExecutable());
    }

    /** On Mac, rewrites the start-on-login entry, if there is one and it no longer
        matches what it should be. */
    public static void refresh() {
        if (!Platform.isMac()) return;
        File agent = macAgentFile();
        try {
            if (!agent.exists())
                return;
            String wanted = macAgent();
            // The whole text is compared, so a moved bundle or a changed bundle id rewrites the
            // file. An identical file is left untouched, and failures are only logged.
            if (!wanted.equals(Files.readString(agent.toPath())))
                Files.writeString(agent.toPath(), wanted);
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /** mileNix's Info.plist, in the folder above the program directory. */
    private static File macInfoPlist() {
        // This resolves to Info.plist in progDir's parent folder. The path keeps its "..", and
        // macExecutable canonicalizes it.
        return new File(MiniConfig.getMiniConfig().progDir, "../Info.plist");
    }

    private static String macInfo(String key, String otherwise) {
        File plist = macInfoPlist();
        if (plist.exists()) try {
            // The key is inserted into the pattern unescaped. The first match is used, trimmed. A
            // missing file, a read error or no match all give otherwise.
            Matcher m = Pattern
                    .compile("<key>" + key + "</key>\\s*<string>([^<]+)</string>")
                    .matcher(Files.readString(plist.toPath()));
            if (!m.find())
                return otherwise;
            return m.group(1).trim();
        } catch (IOException e) {
            return otherwise;
        }
        return otherwise;
    }

    /** mileNix's executable in the app bundle (Contents/MacOS/ plus the bundle's
        CFBundleExecutable), resolved to its canonical path. Null when it is unknown,
        can't be executed or lies in an App Translocation copy. */
    private static File macExecutable() {
        // When the bundle names no executable, the agent falls back to open -b.
        String name = macInfo("CFBundleExecutable", null);
        if (name == null)
            return null;
        try {
            // Canonicalizing resolves the ".." and symlinks, so the translocation check sees the
            // real path.
            File exe = new File(macInfoPlist().getParentFile(), "MacOS/" + name).getCanonicalFile();
            // never point at a Gatekeeper App Translocation copy
            return exe.canExecute() && !exe.getPath().contains("/AppTranslocation/") ? exe : null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * & is replaced first so the entities added afterwards aren't escaped again.
     */
    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // Windows: the current account has an entry of its own in the registry's Run
    // key - changing it needs no administrator rights

    private static final String RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    /** HKEY_CURRENT_USER (0x80000001), sign-extended as Windows does. */
    private static final Pointer HKEY_CURRENT_USER = Pointer.createConstant(-2147483647L);
    private static final int REG_SZ = 1;
    private static final int RRF_RT_REG_SZ = 0x00000002;

    private interface Advapi extends Library {
        Advapi INSTANCE = Native.load("advapi32", Advapi.class);
        int RegSetKeyValueW(Pointer key, WString subKey, WString valueName,
                int type, byte[] data, int dataSize);
        int RegDeleteKeyValueW(Pointer key, WString subKey, WString valueName);
        int RegGetValueW(Pointer key, WString subKey, WString valueName,
                int flags, IntByReference type, Pointer data, IntByReference dataSize);
    }

    /** The start-up command's program: the running executable when it is an exe other
        than java.exe or javaw.exe, else mileNix.exe in the program directory. */
    private static String windowsProgram() throws IOException {
        // command is empty when unknown. Its name then matches nothing, and the mileNix.exe in
        // progDir is used.
        String command = ProcessHandle.current().info().command().orElse("");
        String name = new File(command).getName().toLowerCase();
        if (name.endsWith(".exe") && !name.equals("java.exe") && !name.equals("javaw.exe"))
            return command;
        File exe = new File(MiniConfig.getMiniConfig().progDir, "mileNix.exe");
        if (exe.exists())
            return exe.getAbsolutePath();
        throw new IOException("mileNix's program wasn't found (running as " + command + ")");
    }

    // Linux: a file in the freedesktop autostart directory
    // (~/.config/autostart, XDG_CONFIG_HOME respected) - changing it needs no
    // administrator rights

    private static File linuxAutostartFile() {
        String config = System.getenv("XDG_CONFIG_HOME");
        // A blank XDG_CONFIG_HOME counts as unset.
        File dir = config != null && !config.isBlank() ? new File(config)
                : new File(System.getProperty("user.home"), ".config");
        return new File(dir, "autostart/milenix-sharing.desktop");
    }

    /** mileNix's start command, quoted so spaces in paths survive: the command and
        arguments ProcessHandle reports, without the background option. */
    private static String linuxCommand() throws IOException {
        ProcessHandle.Info info = ProcessHandle.current().info();
        if (info.command().isEmpty())
            throw new IOException("mileNix's start command is unknown");
        List<String> parts = new ArrayList<>();
        parts.add(info.command().get());
        // An existing background option is dropped because it is appended once after the command.
        // A background start that re-enables therefore doesn't double it.
        for (String arg : info.arguments().orElse(new String[0]))
            if (!arg.equals(BACKGROUND_ARG))
                parts.add(arg);
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(desktopQuote(part));
        }
        return sb.toString();
    }

    /** Quotes a word for a Desktop Entry Exec field (double quotes, %% for a
        percent sign). Plain words are left as they are. */
    static String desktopQuote(String s) {
        // % is doubled before the plain-word test, and % is in the allowed set, so "50%" becomes
        // 50%% unquoted. Other words are quoted with backslash, quote, backtick and dollar
        // escaped: /opt/my app becomes "/opt/my app".
        s = s.replace("%", "%%");
        if (s.matches("[A-Za-z0-9_./=:,+%-]+"))
            return s;
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("`", "\\`").replace("$", "\\$") + "\"";
    }
}
