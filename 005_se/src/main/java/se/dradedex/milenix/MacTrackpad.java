package se.dradedex.milenix;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Trackpad details that {@link MacGestures} doesn't offer: Force Touch
 * presses and scroll gesture phases. They are learned by adding methods to
 * the AWTView class through the Objective-C runtime, using JNA.
 */
public final class MacTrackpad{

	private MacTrackpad(){}

	private static final Logger logger = Logger.getLogger(MacTrackpad.class.getName());

	/**
	 * Copy-on-write, since listeners are iterated on the event thread while others may add or
	 * remove them.
	 */
	private static final List<ForceClickListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Guarded by the synchronized install(). It is set before trying, so a failed install is not
	 * retried.
	 */
	private static boolean installed;
	private static volatile boolean scrollPhases;
	private static volatile long scrollBegan = Long.MIN_VALUE;

	/** The listener is called on the event thread when the trackpad is pressed firmly */
	public static void addForceClickListener(ForceClickListener listener){
		if(!MacGestures.ENABLED)
			return;
		install();
		listeners.add(listener);
	}

	public static void removeForceClickListener(ForceClickListener listener){
		listeners.remove(listener);
	}

	/** Whether scrollBegan() tells the real phases, or is of no use */
	public static boolean knowsScrollPhases(){
		// Installs on first use. The answer is false off Mac or when scrollWheel: couldn't be
		// replaced.
		install();
		return scrollPhases;
	}

	/** The time the latest scroll gesture began, or Long.MIN_VALUE if there has been none */
	public static long scrollBegan(){
		return scrollBegan;
	}

	/** Patches AWTView once, if gestures are enabled */
	private static synchronized void install(){
		if(installed || !MacGestures.ENABLED)
			return;
		installed = true;
		try{
			Native.install();
		} catch(LinkageError | RuntimeException ex){
			logger.log(Level.INFO, "Trackpad details not available", ex);
		}
	}

	@FunctionalInterface
	public interface ForceClickListener{
		void forceClicked();
	}

	private static final class Native{

		static void install(){
			NativeLibrary objc = NativeLibrary.getInstance("objc");
			Function getClass = objc.getFunction("objc_getClass");
			Function registerName = objc.getFunction("sel_registerName");
			msgSend = objc.getFunction("objc_msgSend");

			// Without this class nothing is patched, and scrollPhases stays false.
			Pointer viewClass = (Pointer) getClass.invoke(Pointer.class, new Object[] { "AWTView" });
			if(viewClass == null){
				logger.info("Trackpad details not available: no AWTView class");
				return;
			}
			stageSelector = (Pointer) registerName.invoke(Pointer.class, new Object[] { "stage" });
			phaseSelector = (Pointer) registerName.invoke(Pointer.class, new Object[] { "phase" });

			pressureHandler = (self, cmd, event) -> {
				try{
					long stage = msgSend.invokeLong(new Object[] { event, stageSelector });
					// Fires only on the rise to stage 2, so a held firm press counts once.
					// lastStage is only touched by this callback.
					if(stage >= 2 && lastStage < 2)
						SwingUtilities.invokeLater(() -> listeners.forEach(ForceClickListener::forceClicked));
					lastStage = stage;
				} catch(Throwable t){
					// Nothing may be thrown back into native code.
					logger.log(Level.FINE, null, t);
				}
			};
			Pointer pressureSelector = (Pointer) registerName.invoke(Pointer.class,
				new Object[] { "pressureChangeWithEvent:" });
			// class_addMethod returns an Objective-C BOOL, so only the low byte is tested. It
			// fails when the class already has the method, which is then left as it was.
			boolean added = (objc.getFunction("class_addMethod").invokeInt(
				new Object[] { viewClass, pressureSelector, pressureHandler, "v@:@" }) & 0xff) != 0;
			if(!added)
				logger.info("Force Touch not available: AWTView already handles pressure");

			Pointer scrollSelector = (Pointer) registerName.invoke(Pointer.class,
				new Object[] { "scrollWheel:" });
			Pointer method = (Pointer) objc.getFunction("class_getInstanceMethod").invoke(
				Pointer.class, new Object[] { viewClass, scrollSelector });
			if(method == null){
				logger.info("Scroll phases not available: AWTView has no scrollWheel:");
				return;
			}

			Pointer original = (Pointer) objc.getFunction("method_getImplementation").invoke(
				Pointer.class, new Object[] { method });
			// Kept so the replacement can chain to the original behavior.
			originalScrollWheel = Function.getFunction(original);
			scrollHandler = (self, cmd, event) -> {
				try{
					long phase = msgSend.invokeLong(new Object[] { event, phaseSelector });
					if((phase & NS_EVENT_PHASE_BEGAN) != 0)
						scrollBegan = System.currentTimeMillis();
				} catch(Throwable t){
					logger.log(Level.FINE, null, t);
				}
				// Pass the event on to the original implementation
				originalScrollWheel.invokeVoid(new Object[] { self, cmd, event });
			};
			objc.getFunction("method_setImplementation").invoke(Pointer.class, new Object[] { method, scrollHandler });
			// Set only once scrollWheel: is really replaced.
			scrollPhases = true;
		}

		public interface Method extends Callback{
			void invoke(Pointer self, Pointer cmd, Pointer event);
		}

		private static final long NS_EVENT_PHASE_BEGAN = 1;

		/** State shared with the callbacks, which are also kept here so they stay referenced */
		private static Function msgSend;
		private static Pointer stageSelector, phaseSelector;
		private static Function originalScrollWheel;
		private static Method pressureHandler, scrollHandler;
		private static long lastStage;
	}

}
