package net.milenix.util;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import se.dradedex.util.Platform;

/**
 * Hides or shows mileNix's Dock icon by changing the application's activation policy.
 * Java doesn't know the activation policy, so it is called directly via the
 * Objective-C runtime (JNA).
 */
public final class MacDock {
    /** The app has a Dock icon. */
    private static final long POLICY_REGULAR = 0;
    /** No Dock icon - but windows can still be shown. */
    private static final long POLICY_ACCESSORY = 1;

    /**
     * Null until the first isAvailable call, then cached. It is guarded by the class lock, so the
     * probe runs once.
     */
    private static Boolean available;
    /** What the main-thread callback applies next (see setShown). */
    private static volatile boolean nextShown;

    private MacDock() {}

    /** Submits work to the main thread's queue directly (_dispatch_main_q, the work
        given as a function pointer and a context). */
    private interface Dispatch extends Library {
        Dispatch INSTANCE = Native.load("System", Dispatch.class);

        void dispatch_async_f(Pointer queue, Pointer context, MainThreadWork work);
    }

    private interface MainThreadWork extends Callback {
        void invoke(Pointer context);
    }

    /** Kept in a field: a JNA callback only lives as long as the Java side refers
        to it. */
    private static final MainThreadWork APPLY = context -> apply(nextShown);

    public static synchronized boolean isAvailable() {
        if (available == null) {
            available = false;
            if (Platform.isMac()) try {
                NativeLibrary objc = NativeLibrary.getInstance("objc");
                objc.getFunction("objc_msgSend");
                objc.getFunction("objc_getClass");
                objc.getFunction("sel_registerName");
                // _dispatch_main_q and dispatch_async_f must exist too
                NativeLibrary.getInstance("System").getGlobalVariableAddress("_dispatch_main_q");
                // Touching INSTANCE forces System to load through the interface, so a failure
                // shows up here and not in setShown.
                Dispatch.INSTANCE.hashCode();
                available = true;
            } catch (Throwable t) {
                // the Dock icon stays, a log is enough
                System.err.println("The Dock icon can't be hidden: " + t);
            }
        }
        return available;
    }

    /** Sets apple.awt.UIElement so the app starts without a Dock icon; must be called
        before AWT initializes. */
    public static void startHidden() {
        // Availability is checked first, so the app never starts hidden when setShown couldn't
        // show the icon later.
        if (isAvailable())
            System.setProperty("apple.awt.UIElement", "true");
    }

    /** Shows or hides the Dock icon. The activation policy is changed on the main
        thread: the work is queued asynchronously and this returns at once. */
    public static void setShown(boolean shown) {
        if (!isAvailable())
            return;
        try {
            // Written before queueing and read when the work runs. Several quick calls all apply
            // the last value, so the final state is the last one asked for.
            nextShown = shown;
            Pointer mainQueue = NativeLibrary.getInstance("System").getGlobalVariableAddress("_dispatch_main_q");
            // The context is null: APPLY takes the state from nextShown instead.
            Dispatch.INSTANCE.dispatch_async_f(mainQueue, null, APPLY);
        } catch (Throwable t) {
            System.err.println("Couldn't change the Dock icon: " + t);
        }
    }

    private static void apply(boolean shown) {
        try {
            NativeLibrary objc = NativeLibrary.getInstance("objc");
            Function msgSend = objc.getFunction("objc_msgSend");
            Function getClass = objc.getFunction("objc_getClass");
            Function selector = objc.getFunction("sel_registerName");
            Pointer appClass = (Pointer) getClass.invoke(Pointer.class, new Object[] {"NSApplication"});
            Pointer app = (Pointer) msgSend.invoke(Pointer.class, new Object[] {appClass, sel(selector, "sharedApplication")});
            // NSApplicationActivationPolicy is an NSInteger, hence the long constants. The BOOL
            // result is ignored.
            msgSend.invoke(Boolean.class, new Object[] {app, sel(selector, "setActivationPolicy:"),
                    shown ? POLICY_REGULAR : POLICY_ACCESSORY});
            if (shown)
                // bring the app to the front
                msgSend.invoke(Void.class, new Object[] {app, sel(selector, "activateIgnoringOtherApps:"), true});
        } catch (Throwable t) {
            // a log is enough
            System.err.println("Couldn't change the Dock icon: " + t);
        }
    }

    private static Pointer sel(Function selector, String name) {
        return (Pointer)selector.invoke(Pointer.class, new Object[] {name});
    }
}
