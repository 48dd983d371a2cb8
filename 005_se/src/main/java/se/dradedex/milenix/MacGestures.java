package se.dradedex.milenix;

import com.apple.eawt.event.GesturePhaseEvent;
import com.apple.eawt.event.GesturePhaseListener;
import com.apple.eawt.event.GestureUtilities;
import com.apple.eawt.event.MagnificationEvent;
import com.apple.eawt.event.MagnificationListener;
import com.apple.eawt.event.RotationEvent;
import com.apple.eawt.event.RotationListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.dradedex.util.Platform;

/**
 * Wrapper for the com.apple.eawt.event gesture API. Reports the magnification
 * and rotation of trackpad gestures as deltas since the last update.
 */
public final class MacGestures{

	private MacGestures(){}

	/** Whether the current platform supports gesture events at all */
	public static final boolean ENABLED = Platform.isMac() &&
		!"false".equals(System.getProperty("milenix.trackpadGestures"));

	/** Callbacks for trackpad gestures; implement those of interest */
	public interface Handler{
		default void gestureBegan(){}
		default void gestureEnded(){}
		default void magnify(double magnification){}
		default void rotate(double degrees){}
	}

	public static void install(JComponent component, Handler handler){
		if(!ENABLED)
			return;
		try{
			Listener.addTo(component, handler);
		} catch(LinkageError | RuntimeException ex){
			Logger.getLogger(MacGestures.class.getName()).log(Level.INFO, "Trackpad gestures not available", ex);
		}
	}

	/** An implementation puts the EAWT interfaces in the signature, so only load it lazily */
	private static final class Listener implements GesturePhaseListener, MagnificationListener, RotationListener{

		static void addTo(JComponent component, Handler handler){
			GestureUtilities.addGestureListenerTo(component, new Listener(handler));
		}

		private final Handler handler;
		private double scale = 1.0;
		private double degrees;
		private boolean flushQueued;

		Listener(Handler handler){
			this.handler = handler;
		}

		@Override
		public void gestureBegan(GesturePhaseEvent e){
			handler.gestureBegan();
		}

		@Override
		public void gestureEnded(GesturePhaseEvent e){
			// Flush first so the handler gets the last deltas before it hears that the gesture
			// ended.
			flush();
			handler.gestureEnded();
		}

		@Override
		public void magnify(MagnificationEvent e){
			// Magnifications compound. Two events of 0.1 give scale 1.21, reported as 0.21.
			scale *= 1 + e.getMagnification();
			queueFlush();
			e.consume();
		}

		@Override
		public void rotate(RotationEvent e){
			degrees += e.getRotation();
			queueFlush();
			e.consume();
		}

		/**
		 * Apply the accumulated changes later on the event thread, so that a
		 * burst of events is handled in one go.
		 */
		private void queueFlush(){
			if(!flushQueued){
				flushQueued = true;
				SwingUtilities.invokeLater(this::flush);
			}
		}

		private void flush(){
			// Cleared first so events raised during the handler calls queue a new flush. A run
			// with nothing accumulated does nothing.
			flushQueued = false;
			if(scale != 1){
				double m = scale - 1;
				// Reset before calling the handler so no change is delivered twice.
				scale = 1;
				handler.magnify(m);
			}
			if(degrees != 0){
				double d = degrees;
				degrees = 0;
				handler.rotate(d);
			}
		}
	}

}
