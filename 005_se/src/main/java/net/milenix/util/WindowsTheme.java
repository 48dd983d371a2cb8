package net.milenix.util;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;

import se.dradedex.util.Platform;

/**
 * Reads Windows' system theme (SystemUsesLightTheme), which the taskbar follows.
 */
public final class WindowsTheme {
    private WindowsTheme() {}

    /** HKEY_CURRENT_USER (0x80000001), sign-extended as Windows does. */
    private static final Pointer HKEY_CURRENT_USER = Pointer.createConstant(-2147483647L);
    private static final String PERSONALIZE = "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize";
    /**
     * Limits the read to REG_DWORD. A value of another type fails and counts as not light.
     */
    private static final int RRF_RT_REG_DWORD = 0x00000010;

    private static boolean isLight(String value) {
        if (!Platform.isWindows())
            return false;
        try {
            IntByReference data = new IntByReference();
            // Size in bytes: 4 for a DWORD. RegGetValueW writes the actual size back.
            IntByReference size = new IntByReference(4);
            int result = Advapi.INSTANCE.RegGetValueW(HKEY_CURRENT_USER, new WString(PERSONALIZE),
                    new WString(value), RRF_RT_REG_DWORD, null, data, size);
            // Any error, an absent value included, counts as not light.
            return result == 0 && data.getValue() != 0;
        } catch (RuntimeException | UnsatisfiedLinkError ex) {
            // A missing advapi32 or a JNA failure also counts as not light, so isTaskbarDark
            // returns true.
            return false;
        }
    }

    /** True unless Windows reports a light system theme (so also off Windows or when
        the value can't be read). */
    public static boolean isTaskbarDark() {
        return !isLight("SystemUsesLightTheme");
    }

    private interface Advapi extends Library {
        Advapi INSTANCE = Native.load("advapi32", Advapi.class);

        int RegGetValueW(Pointer key, WString subKey, WString valueName,
                int flags, IntByReference type, IntByReference data, IntByReference dataSize);
    }
}
