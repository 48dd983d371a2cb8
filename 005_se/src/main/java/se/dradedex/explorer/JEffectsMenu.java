package se.dradedex.explorer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.JAFilter;
import se.dradedex.milenix.Main;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.ElementException;

/**
 * The effects the album applies to its images, each of which can be switched off for the
 * selected objects. Switched off effects are kept in the objects' "excludedFilters" property.
 */
@SuppressWarnings("serial")
public class JEffectsMenu extends JMenu {

    /** The stages filters are registered for */
    private static final int STAGES = 5;

    private final MileNixContext context;

    public JEffectsMenu(MileNixContext context) {
        this.context = context;
    }

    /**
     * Fills the menu with the album's effects, checked unless the object excludes them.
     */
    @SuppressWarnings("unchecked")
    public void updateMenuState(AlbumObject ao) {
        removeAll();
        Map<String, String> effects = new LinkedHashMap<>();
        for (int stage = 1; stage <= STAGES; stage++) {
            for (Iterator<JAFilter> it = context.getEngine().filterIterator(stage); it.hasNext();) {
                JAFilter filter = it.next();
                effects.putIfAbsent(filter.getClass().getName(), filter.getName());
            }
        }
        // The album effects, kept as the user variables filter1, filter2 and so on, are registered
        // only with the engine that makes the album
        Map<?, ?> vars = context.getEngine().getUserVariables();
        for (int i = 1; vars.get("filter" + i) != null; i++) {
            try {
                String className = AttributeTokenizer.getProperties(String.valueOf(vars.get("filter" + i)))
                        .getProperty("class");
                JAFilter effect = (JAFilter) Main.getMileNixClassLoader().loadClass(className)
                        .getConstructor().newInstance();
                effects.putIfAbsent(className, effect.getName());
            } catch (ElementException | ReflectiveOperationException | RuntimeException ex) {
                // An effect that can't be read isn't offered
            }
        }
        if (effects.isEmpty()) {
            JMenuItem none = new JMenuItem(Msg.get("ui.noEffects"));
            none.setEnabled(false);
            add(none);
            setEnabled(true);
            return;
        }
        Set<String> excluded = (Set<String>) ao.getProperties().get("excludedFilters", new HashSet<String>());
        for (Map.Entry<String, String> effect : effects.entrySet()) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(effect.getValue(), !excluded.contains(effect.getKey()));
            item.addActionListener(e -> setExcluded(effect.getKey(), !item.isSelected()));
            add(item);
        }
    }

    /**
     * Switches an effect off or on for the selected objects.
     */
    @SuppressWarnings("unchecked")
    private void setExcluded(String filterClass, boolean exclude) {
        for (AlbumObject ao : context.getExplorer().explorer.listSelectedAlbumObjects()) {
            AlbumObjectProperties props = ao.getProperties();
            Set<String> excluded = new HashSet<>((Set<String>) props.get("excludedFilters", new HashSet<String>()));
            if (exclude) {
                excluded.add(filterClass);
            } else {
                excluded.remove(filterClass);
            }
            if (excluded.isEmpty()) {
                props.remove("excludedFilters");
            } else {
                props.put("excludedFilters", excluded);
            }
            props.save();
        }
    }
}
