package se.dradedex.milenix;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.dradedex.util.Platform;

/**
 * Wrapper for Desktop.browseFileDirectory. Where it's not supported, it
 * falls back to WindowsFolders on Windows and to opening the parent folder
 * elsewhere.
 */
public class MyDesktop{

	/**
	 * Holds no state, so getDesktop returns a fresh instance each call.
	 */
	private MyDesktop(){
	}

	public static MyDesktop getDesktop(){
		return new MyDesktop();
	}

	public void browseFileDirectory(File file){
		Desktop desktop = Desktop.getDesktop();

		// Where supported, the file is shown in its folder. The final fallback only opens the
		// parent folder.
		if(desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR))
			desktop.browseFileDirectory(file);
		else{
			try{
				if(Platform.isWindows())
					WindowsFolders.browseFileDirectory(file);
				else
					Desktop.getDesktop().open(file.getParentFile());
			} catch(IOException ex){
				// Failures are logged, not thrown to the caller.
				Logger.getLogger(MyDesktop.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

}
