package se.dradedex.util;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.UIManager;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.IntelliJTheme;

import se.dradedex.milenix.Config;

/**
 * Look and feel helpers.
 */
public class LaF {
	private static Map<String, IntelliJTheme> themes;

	private LaF() {
	}

	/**
	 * True when the current look and feel has a dark background.
	 */
	public static boolean isDark() {
		if (UIManager.getLookAndFeel() instanceof FlatLaf) {
			return FlatLaf.isLafDark();
		}
		Color bg = UIManager.getColor("Panel.background");
		if (bg == null) {
			return false;
		}
		// Perceived brightness below the middle counts as dark
		return (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000 < 128;
	}

	/**
	 * The IntelliJ themes (files "*.theme.json") in the program's themes folder, by theme name.
	 * Files that cannot be read are skipped.
	 */
	public static synchronized Map<String, IntelliJTheme> getThemes() {
		if (themes == null) {
			themes = new TreeMap<>();
			File[] files = new File(Config.getConfig().progDir, "themes").listFiles((dir, name) -> name.endsWith(".theme.json"));
			if (files != null) {
				for (File f : files) {
					try (InputStream in = Files.newInputStream(f.toPath())) {
						IntelliJTheme theme = new IntelliJTheme(in);
						themes.put(theme.name != null ? theme.name : f.getName().replace(".theme.json", ""), theme);
					} catch (IOException | RuntimeException ex) {
						System.err.println("Can't read theme " + f + ": " + ex);
					}
				}
			}
		}
		return themes;
	}

	/**
	 * The class of the installed look and feel with this name. A name that is no installed look
	 * and feel is returned as it is, as it may be a class name already.
	 */
	public static String getClassNameFromName(String name) {
		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			if (info.getName().equals(name)) {
				return info.getClassName();
			}
		}
		return name;
	}

	/**
	 * The name of the installed look and feel of this class, or the class name itself if none is
	 * installed.
	 */
	public static String getNameFromClassName(String className) {
		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			if (info.getClassName().equals(className)) {
				return info.getName();
			}
		}
		return className;
	}
}
