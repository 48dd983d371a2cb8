/*
 * Shows an album object's tags read-only on one line: person names from the tag providers, then
 * keywords, deduplicated ignoring case. readText collects into fresh lists and publishes them
 * through volatile fields, and text rebuilds the display from those fields, so setSelected can
 * recolour without collecting again. When a person icon can be rendered, each entry becomes HTML
 * with an img pointing at a temporary PNG, unconfirmed names get an outline icon and
 * unconfident-only tags a trailing "?". If icon creation fails, plain comma-separated text is
 * shown. peopleOnly drops the keywords.
 */
package se.dradedex.explorer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.UIManager;

import net.milenix.tags.Tag;
import net.milenix.tags.TagProvider;
import net.milenix.tags.TagProviders;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;

/**
 * Editor for displaying tags of album objects: people from {@link Tag tag}
 * providers, and keywords. Unconfirmed people are shown with an outlined icon.
 */
class TagsEditor extends AbstractEditor {
	/**
	 * Fixed colour returned by getTextColor and used for icons when not selected.
	 */
	public static final Color tagsColor = new Color(128,64,160);

	private final boolean peopleOnly;
	
	public TagsEditor(MileNixObject jao) {
		this(jao, false);
	}

	public TagsEditor(MileNixObject jao, boolean peopleOnly) {
		super(jao);
		this.peopleOnly = peopleOnly;
	}

	/**
	 * Replaced wholesale by readText and only read afterwards; text copies them to locals for a
	 * consistent snapshot.
	 */
	private volatile List<String> people = new ArrayList<>();
	private volatile List<String> keywords = new ArrayList<>();
	private volatile Set<String> guessed = new TreeSet<>();
	private static final boolean GUESS_OUTLINE = true;
	private static final float OUTLINE_WIDTH = 2.2f;
	private static final float GUESS_STRENGTH = 0.45f;
	
	@Override
	public String readText() {
		// Filled in locals and assigned after, so a concurrent text call sees either the old or
		// the new lists, never half-filled ones.
		List<String> people = new ArrayList<>();
		List<String> keywords = new ArrayList<>();
		Set<String> guessed = new TreeSet<>();
		collect(ao, people, keywords, guessed);
		if (peopleOnly) {
			keywords.clear();
		}
		this.people = people;		
		this.keywords = keywords;
		this.guessed = guessed;
		return text(jao.isSelected());
	}
	
	private String text(boolean selected) {
		List<String> people = this.people;
		List<String> keywords = this.keywords;
		Set<String> guessed = this.guessed;

		String icon = personIcon(textColor(selected));
		// The HTML form needs at least one person and an icon; an empty icon string means
		// rendering failed.
		if (!people.isEmpty() && !icon.isEmpty()) {
			// The outline icon is only rendered when some name is guessed.
			String faintIcon = guessed.isEmpty() ? icon : personIcon(textColor(selected), GUESS_OUTLINE);
			List<String> parts = new ArrayList<>();

			for (String name : people) {
				parts.add((guessed.contains(name) ? faintIcon : icon) + escape(name));
			}
			for (String tag : keywords) {
				parts.add(escape(tag));
			}
			
			// Keep each part on one line
			StringBuilder sb = new StringBuilder();
			// Parts [A, B] give "<nobr>A,</nobr> <nobr>B</nobr>": each comma stays with its entry
			// and lines may break only at the spaces between.
			for (int ix = 0; ix < parts.size(); ix++) {
				sb.append("<nobr>").
				append(parts.get(ix)).
				append(ix < parts.size()-1 ? ",</nobr> " : "</nobr>");
			}
			return sb.toString();		
		}
		else {
			// Fallback without markup, so names are not escaped.
			List<String> all = new ArrayList<>(people);
			all.addAll(keywords);
			return String.join(", ", all);
		}

	}

	/**
	 * Guessed names are discarded, but unconfident tags still carry their "?".
	 */
	static String plainText(AlbumObject ao) {
		List<String> all = new ArrayList<>();
		List<String> keywords = new ArrayList<>();
		collect(ao, all, keywords, new TreeSet<>());
		all.addAll(keywords);
		return String.join(", ", all);
	}
	
	static String plainPeople(AlbumObject ao) {
		List<String> people = new ArrayList<>();
		collect(ao, people, new ArrayList<>(), new TreeSet<>());
		return String.join(", ", people);
	}

	private static void collect(AlbumObject ao, List<String> people, List<String> keywords, Set<String> guessed) {
		people.addAll(TagProviders.names(ao));
		
		// Names missing from the confident list, compared ignoring case, are marked guessed.
		Set<String> confirmed = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		confirmed.addAll(TagProviders.names(ao, true));
		for (String name : people) {
			if (!confirmed.contains(name)) {
				guessed.add(name);
			}
		}

		// Add unconfident tags from all providers that are not yet listed,
		// marked with a trailing "?"
		Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		seen.addAll(people);
		for (TagProvider provider : TagProviders.all()) {
			for (Tag tag : provider.getTags(ao, true)) {
				// seen.add is false for a name already listed, so a tag reported by several
				// providers appears once; seen holds names without the "?".
				if (tag.getName() == null || tag.isConfident() || !seen.add(tag.getName())) {
					continue;
				}
				people.add(tag.getName()+"?");
				// Stored with the "?" because text looks names up in guessed exactly as they
				// appear in people.
				guessed.add(tag.getName()+"?");
			}
		}
		
		for (String keyword : ao.getKeywordSet()) {
			// A keyword equal to a person name or an earlier keyword, ignoring case, is dropped.
			if (seen.add(keyword)) {
				keywords.add(keyword);
			}
		}
	}

	private static String escape(String s) {
		// "&" is replaced first so the entities added after are not escaped again; "a<b" becomes
		// "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private Color textColor(boolean selected) {
		Color c = selected ?
			MileNixColor.textHighlightText : getTextColor();
			return c != null ? c : Color.GRAY; 
	}
	
	// Text color blended toward the row background
	private Color faintColor(boolean selected) {
		Color fg = textColor(selected);
		Color bg = selected ? MileNixColor.textHighlight : jao.getBackground();
		if (bg == null) {
			bg = UIManager.getColor("Panel.background");
		}
		if (bg == null) {
			return fg;
		}
		float k = GUESS_STRENGTH;
		return new Color(Math.round(fg.getRed()*k+bg.getRed()*(1-k)),
			Math.round(fg.getGreen()*k+bg.getGreen()*(1-k)),
			Math.round(fg.getBlue()*k+bg.getBlue()*(1-k)));
	}
	
	@Override
	void setSelected(boolean selected) {
		super.setSelected(selected);
		// Swap the text color of icons and text for selection state
		if (!people.isEmpty()) {
			label.setText(text(selected));
		}
	}
	
	// Cache of rendered icons as HTML img tags, keyed by color and style.
	// The PNG files are deleted on exit.
	private static final Map<String, String> personIcons = new HashMap<>();

	private static String personIcon(Color color) {
		return personIcon(color, false);
	}
	
	/**
	 * Synchronized because HashMap is not thread-safe; a failed render stores "", so that colour
	 * and style are not retried.
	 */
	private static synchronized String personIcon(Color color, boolean outline) {
        return personIcons.computeIfAbsent(Integer.toHexString(color.getRGB()) +
    		(outline ? "o" : "f"), k -> createPersonIcon(color, outline));
	}
	
	/**
	 * Head is a 7-unit circle at (4.5, 1); shoulders run from x 1 to 15, rising to 9.5 in the
	 * middle and flat at the bottom edge 16.
	 */
	private static Shape personShape() {
		Path2D.Double p = new Path2D.Double();

		// Person silhouette within a 16x16 box
		p.append(new Ellipse2D.Double(4.5, 1, 7, 7), false);
		p.moveTo(1, 16);
		p.lineTo(1, 14.5);
		p.curveTo(1, 11.5, 4.1, 9.5, 8, 9.5);
		p.curveTo(11.9, 9.5, 15, 11.5, 15, 14.5);
		p.lineTo(15, 16);
		p.closePath();
		return p;
	}
	
	private static String createPersonIcon(Color color, boolean outline) {
		try {
			Icon icon = Icons.get("person", 24);
			BufferedImage bi = new BufferedImage(icon.getIconWidth(),
					icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			if (outline) {
				// Trace the silhouette as an outline
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);				
				g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
						RenderingHints.VALUE_STROKE_PURE);				
				// Fits the 16-unit shape plus the stroke into the icon, shifted by half the stroke
				// so the outline is not clipped; a 24-pixel icon gives (24-2.2)/16 = 1.3625. The
				// stroke is divided by the scale so it stays 2.2 pixels wide.
				double scale = (bi.getWidth()-OUTLINE_WIDTH)/16.0;
				g.translate(OUTLINE_WIDTH/2, OUTLINE_WIDTH/2);
				g.scale(scale, scale);
				// Draw with round caps & joins
				g.setStroke(new BasicStroke((float) (OUTLINE_WIDTH/scale),
						BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.setColor(color);
				g.draw(personShape());
			}
			else {
				// Recolor the icon, keeping its alpha
				icon.paintIcon(null, g, 0, 0);				
				// SrcIn keeps the painted icon's alpha and replaces its colour with the fill.
				g.setComposite(AlphaComposite.SrcIn);
                g.setColor(color);
                g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			}
            g.dispose();

	    	File f = File.createTempFile("milenix-person", ".png");
			f.deleteOnExit();
            ImageIO.write(bi, "png", f);
	        // Shown at 11x11 whatever the source size; the trailing non-breaking space separates
	        // the icon from the name.
	        return "<img src=\""+f.toURI().toURL()+"\" width=\"11\" height=\"11\">&nbsp;";
		}
		catch (IOException | RuntimeException ex) {
			System.err.println("Could not create person icon: "+ex);
		}
		// An empty string makes text fall back to plain output.
		return "";
	}

	@Override
	public void writeText(String text) throws IOException {
		// This editor is not supposed to be edited
	}

	@Override
	public String getPromptText() {
		// The object's name is shown as the prompt.
		return ao.getName();
	}
	
	@Override
	protected Color getTextColor() {
		return tagsColor;
	}
	
	@Override
	void setEditing(boolean editing) {
	}
}
