package se.dradedex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

/**
 * The languages the program's texts are translated to.
 */
public class Languages {
	private static final Pattern TEXTS = Pattern.compile("texts(?:_([a-zA-Z]{2,3}(?:_[a-zA-Z]{2})?))?\\.properties");

	private Languages() {
	}

	/**
	 * One item per texts file in textsDir, valued by language code ("sv", "pt_BR") and labelled
	 * with the language's own name. The untranslated texts.properties stands for English.
	 */
	public static ComboBoxModel<Item> modelFrom(File textsDir) {
		List<Item> items = new ArrayList<>();
		String[] names = textsDir.list();
		if (names != null) {
			for (String name : names) {
				Matcher m = TEXTS.matcher(name);
				if (m.matches()) {
					String code = m.group(1) != null ? m.group(1) : "en";
					if (m.group(1) != null && code.equals("en")) {
						continue;
					}
					Locale locale = Locale.forLanguageTag(code.replace('_', '-'));
					String label = locale.getDisplayName(locale);
					items.add(new Item(code, label.isEmpty() ? code : Character.toUpperCase(label.charAt(0)) + label.substring(1)));
				}
			}
		}
		items.sort(Comparator.comparing(Item::toString, String.CASE_INSENSITIVE_ORDER));
		return new DefaultComboBoxModel<>(items.toArray(new Item[0]));
	}
}
