/*
 * Picks which file or directory chooser to hand out, based on the platform, the native-dialogs
 * setting in the application config and whether the FX chooser is available, and finds the
 * starting folder for picture choosers. Each factory method returns the first choice that matches
 * in a fixed order, and a Swing-based chooser is the last fallback.
 */
package se.dradedex.component;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.Optional;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.DeferredChooser;
import se.dradedex.milenix.MileNix;
import se.dradedex.util.Platform;

public class ChooserFactory
{
   public static DirectoryChooser createDirectoryChooser(Window parent)
   {
      // Native FX is checked before the Mac test here, while createFileChooser checks Mac first.
      // So on a Mac with native dialogs on and FX available, a directory chooser is the FX one but
      // a file chooser is the Mac AWT one.
      if (Config.getConfig().isUseNativeFileDialogs() && FXFileChooser.FX_AVAILABLE)
      {
         return FXFileChooser.createDirectoryChooser();
      }
      else if (Platform.isMac())
      {
         return new MacAWTDirectoryChooser(parent);
      }
      else
      {
         return new DeferredChooser(JDirectoryChooser.class);
      }
   }


   public static FileChooser createFileChooser(Window parent)
   {
      if (Platform.isMac())
      {
         return new MacAWTFileChooser(parent);
      }
      else if (Config.getConfig().isUseNativeFileDialogs() && FXFileChooser.FX_AVAILABLE)
      {
         return FXFileChooser.createFileChooser();
      }
      else
      {
         return new DeferredChooser(JFileChooser.class);
      }
   }

   public static FileChooser createFilesChooser(Frame parent)
   {
      return createFilesChooser((Window)parent);
   }

   public static FileChooser createFilesChooser(Window parent)
   {
      if (Platform.isMac() && Config.getConfig().isUseNativeFileDialogs())
      {
         // Any failure while creating the system chooser, errors included, is printed, and the
         // method falls through to the choices below instead of failing.
         try
         {
            FileChooser chooser = new SystemFileChooser2();
            chooser.setMultiSelectionEnabled(true);
            return chooser;
         }
         catch (Throwable t)
         {
            System.err.println(t);
         }
      }


      // Windows gets JXFileChooser whatever the native setting is. Other platforms, including a
      // Mac that reaches this line, get FX only when native dialogs are on and FX is available,
      // else the Swing chooser.
      FileChooser chooser = Platform.isWindows() ? new JXFileChooser() :
              (Config.getConfig().isUseNativeFileDialogs() && FXFileChooser.FX_AVAILABLE ? FXFileChooser.createFilesChooser() : new JSwingFileChooser());
      chooser.setMultiSelectionEnabled(true);
      return chooser;
   }

   /**
    * The folder where choosers for pictures start: the folder last used to add images (preference
    * "initialPicturesPath"), else the user's pictures folder (system property "my.pictures.path"),
    * where it exists.
    */
   public static Optional<File> getMyPicturesDirectory()
   {
      String path = Preferences.userNodeForPackage(MileNix.class).get("initialPicturesPath", null);
      if (path == null || !new File(path).isDirectory())
      {
         path = System.getProperty("my.pictures.path");
      }
      // If the system property is unset or names no existing folder, the result is empty.
      return Optional.ofNullable(path).map(File::new).filter(File::isDirectory);
   }
}
