package se.dradedex.component;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFileChooser;

import se.dradedex.component.mac.MacFileChooser;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.DeferredChooser;
import se.dradedex.util.Platform;

/**
 * Picks a chooser implementation from the platform and the native-dialog preference. The order of
 * the checks differs per method.
 */
public class ChooserFactory
{
   public static DirectoryChooser createDirectoryChooser(Window parent)
   {
      // For directories, the native FX preference takes priority over the Mac AWT chooser. For
      // files, a Mac always gets the AWT chooser.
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
      // Any failure creating the native Mac chooser, including Errors, is printed and falls
      // through to the choice below.
      if (Platform.isMac() && Config.getConfig().isUseNativeFileDialogs())
      {
         try
         {
            FileChooser chooser = new MacFileChooser();
            chooser.setMultiSelectionEnabled(true);
            return chooser;
         }
         catch (Throwable t)
         {
            System.err.println(t);
         }
      }


      // Windows always uses JXFileChooser, whatever the native-dialog preference.
      FileChooser chooser = Platform.isWindows() ? new JXFileChooser() :
              (Config.getConfig().isUseNativeFileDialogs() ? FXFileChooser.createFilesChooser() : new JSwingFileChooser());
      chooser.setMultiSelectionEnabled(true);
      return chooser;
   }
}
