/*
 * Defines a view that groups photos by tags through a TagTransformer. Its settings panel shows a
 * hint and, when several providers exist, one kind checkbox per provider. It also has checkboxes
 * for including keywords, suggestions and unnamed tags. Each checkbox writes its state straight to
 * the transformer when clicked. When the face service is disabled, an info hint is added at the
 * end.
 */
package net.milenix.views;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.milenix.faces.FaceService;
import net.milenix.tags.TagProvider;
import net.milenix.tags.TagProviders;
import net.miginfocom.swing.MigLayout;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.TagTransformer;

/**
 * A view organizing the photos by their tags, as provided by the
 * {@link net.milenix.tags.TagProvider tag providers}.
 */
public class TagView extends AbstractView<TagTransformer> {

	private final static ImageIcon icon = Icons.get("view by tags", 192);

	public TagView() {
		super(new TagTransformer());
	}

	@Override
	protected JComponent getUserInterfaceComponent(ViewAlbumObject viewObject, MileNixExplorer context) {
		JPanel ui = new JPanel(new MigLayout("wrap, insets 0", "[grow]"));
		ui.add(new JLabel("<html><div style='width:320px'>" + Msg.get("view.tagHint") + "</div></html>"),
				"gapbottom 6");
		// Maps each provider kind to its checkbox in insertion order. It stays empty when one
		// provider or none is installed.
		Map<String, JCheckBox> kindBoxes = new LinkedHashMap<>();
		List<TagProvider> providers = TagProviders.all();
		
		// Kind checkboxes are only shown when more than one tag provider is installed
		if (providers.size() > 1) {
			List<String> selected = transformer.getKinds();
			for (TagProvider p : providers) {
				JCheckBox cb = new JCheckBox(p.getDisplayName(), selected.contains(p.getKind()));
				// Rebuilds the whole kinds list from every box in provider order rather than
				// toggling one kind. For example, with providers A, B and C where A and C are
				// checked, clicking any box sets the kinds to [A, C].
				cb.addActionListener(e -> {
					List<String> kinds = new ArrayList<>();
					kindBoxes.forEach((kind, box) -> {
						if (box.isSelected())
							kinds.add(kind);
					});
					transformer.setKinds(kinds);
				});
				// If two providers report the same kind, the later box replaces the earlier one in
				// the map, so the earlier box's state is ignored when the kinds are rebuilt.
				kindBoxes.put(p.getKind(), cb);
				ui.add(cb);
			}
		}
		JCheckBox keywords = new JCheckBox(Msg.get("view.tagIncludeKeywords"), transformer.isIncludeKeywords());
		keywords.setToolTipText(Msg.get("view.tagIncludeKeywordsToolTip"));
		keywords.addActionListener(e -> transformer.setIncludeKeywords(keywords.isSelected()));
		ui.add(keywords);
		JCheckBox suggestions = new JCheckBox(Msg.get("view.tagIncludeSuggestions"),
				transformer.isIncludeSuggestions());
		suggestions.setToolTipText(Msg.get("view.tagIncludeSuggestionsToolTip"));
		suggestions.addActionListener(e -> transformer.setIncludeSuggestions(suggestions.isSelected()));
		ui.add(suggestions);
		JCheckBox unnamed = new JCheckBox(Msg.get("view.tagIncludeUnnamed"), transformer.isIncludeUnnamed());
		unnamed.setToolTipText(Msg.get("view.tagIncludeUnnamedToolTip"));
		unnamed.addActionListener(e -> transformer.setIncludeUnnamed(unnamed.isSelected()));
		ui.add(unnamed);
		if (!FaceService.getInstance().isEnabled()) {
			JLabel off = new JLabel(Msg.get("faces.offHint"));
			off.setIcon(Icons.get("info", 16));
			ui.add(off, "gaptop 6");
		}
		return ui;
	}

	@Override
	public String getName() {
		return Msg.get("view.tag");
	}

	@Override
	public ImageIcon getIcon() {
		return icon;
	}

}
