package se.dradedex.milenix;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit, which the skins' JavaFX and web user interfaces and the web views
 * need. The toolkit stays up when its last window closes.
 */
public class JavaFXInit {

	public JavaFXInit() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException ex) {
			// Already started
		}
		Platform.setImplicitExit(false);
	}
}
