package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.HierarchyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import se.dradedex.component.ControlPanel;
import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.util.AttributeSerializer;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;

/**
 * The album's image effects: filters applied to every image when the album is made. Effects can
 * be added from the filters the program lists, removed, and set in their own settings UI. They
 * are kept as the user variables filter1, filter2 and so on, each holding the filter's class and
 * settings as attributes. The album's cover shows how the effects look.
 */
public class JImageEffectsPanel extends ControlPanel {

    private static final String PREFIX = "filter";
    private static final Dimension PREVIEW_SIZE = new Dimension(240, 240);

    private final JSettingsWindow window;
    private final DefaultListModel<JAFilter> effects = new DefaultListModel<>();
    private final JList<JAFilter> effectList = new JList<>(effects);
    private final JPanel settings = new JPanel(new BorderLayout());
    private final JLabel preview = new JLabel();
    private final JButton addButton = new JButton(Msg.get("add") + "...");
    private final JButton removeButton = new JButton(Msg.get("edit.delete"));
    private AlbumObject root;
    /** Whether the effects have been read since the panel was shown */
    private boolean loaded;
    /**
     * Stored effects that could not be loaded, kept as they were written, each with the number of
     * loaded effects before it
     */
    private final List<Map.Entry<Integer, String>> unloadable = new ArrayList<>();
    /** Counts preview requests so that only the latest one is shown */
    private int previewGeneration;

    public JImageEffectsPanel(JSettingsWindow window) {
        this.window = window;
        setLayout(new BorderLayout(9, 9));
        effectList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, ((JAFilter) value).getName(), index, isSelected, cellHasFocus);
            }
        });
        effectList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showSettings(effectList.getSelectedValue());
            }
        });
        addButton.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu();
            for (String className : FilterPluginList.getInstance().getFilterClasses()) {
                JAFilter effect = createEffect(className);
                if (effect != null) {
                    menu.add(new JMenuItem(effect.getName())).addActionListener(ae -> {
                        effects.addElement(effect);
                        effectList.setSelectedValue(effect, true);
                        store();
                    });
                }
            }
            menu.show(addButton, 0, addButton.getHeight());
        });
        removeButton.addActionListener(e -> {
            for (JAFilter effect : effectList.getSelectedValuesList()) {
                effects.removeElement(effect);
            }
            store();
        });
        JPanel buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(removeButton);
        JPanel left = new JPanel(new BorderLayout());
        JScrollPane listScroller = new JScrollPane(effectList);
        listScroller.setPreferredSize(new Dimension(180, 200));
        left.add(listScroller, BorderLayout.CENTER);
        left.add(buttons, BorderLayout.SOUTH);
        left.add(preview, BorderLayout.NORTH);
        add(left, BorderLayout.WEST);
        add(new JScrollPane(settings), BorderLayout.CENTER);
        // The effects are read from the user variables when the panel is shown, and their settings
        // are written back when it is left or the window closed. A panel never shown has read
        // nothing, so it writes nothing back.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                if (isShowing()) {
                    loaded = true;
                    load();
                } else if (loaded) {
                    loaded = false;
                    store();
                }
            }
        });
    }

    /**
     * @return a new effect of the given class, or null if it is no album effect
     */
    private static JAFilter createEffect(String className) {
        try {
            Object o = Main.getMileNixClassLoader().loadClass(className).getConstructor().newInstance();
            return o instanceof JAFilter && o instanceof HasUserInterface ? (JAFilter) o : null;
        } catch (ReflectiveOperationException | LinkageError ex) {
            return null;
        }
    }

    private void showSettings(JAFilter effect) {
        settings.removeAll();
        if (effect != null) {
            settings.add(((HasUserInterface) effect).userInterface(), BorderLayout.NORTH);
        }
        removeButton.setEnabled(effect != null);
        settings.revalidate();
        settings.repaint();
        updatePreview();
    }

    /**
     * Reads the effects from the user variables of the settings window.
     */
    private void load() {
        effects.clear();
        unloadable.clear();
        Map<String, Object> vars = window.userVariablesTable.getMap();
        for (int i = 1; vars.get(PREFIX + i) != null; i++) {
            try {
                Properties props = AttributeTokenizer.getProperties(String.valueOf(vars.get(PREFIX + i)));
                JAFilter effect = createEffect(props.getProperty("class"));
                if (effect != null) {
                    props.remove("class");
                    BeanBinder.setProperties(effect, props);
                    effects.addElement(effect);
                } else {
                    unloadable.add(Map.entry(effects.size(), String.valueOf(vars.get(PREFIX + i))));
                }
            } catch (Exception ex) {
                unloadable.add(Map.entry(effects.size(), String.valueOf(vars.get(PREFIX + i))));
                Debug.showErrorDialog(this, ex);
            }
        }
        showSettings(null);
    }

    /**
     * Writes the effects into the user variables of the settings window, which go to the engine
     * with the other settings.
     */
    private void store() {
        Map<String, Object> vars = new HashMap<>(window.userVariablesTable.getMap());
        vars.keySet().removeIf(name -> name.matches(PREFIX + "\\d+"));
        AttributeSerializer serializer = new AttributeSerializer();
        int n = 0;
        int u = 0;
        for (int i = 0; i < effects.size(); i++) {
            while (u < unloadable.size() && unloadable.get(u).getKey() <= i) {
                vars.put(PREFIX + (++n), unloadable.get(u++).getValue());
            }
            vars.put(PREFIX + (++n), serializer.toAttributeString(effects.get(i)));
        }
        while (u < unloadable.size()) {
            vars.put(PREFIX + (++n), unloadable.get(u++).getValue());
        }
        window.userVariablesTable.setMap(vars);
        updatePreview();
    }

    /**
     * Shows the effects on the cover of the album.
     */
    public void setAlbumObject(AlbumObject root) {
        this.root = root;
        updatePreview();
    }

    private void updatePreview() {
        AlbumObject album = root;
        if (album == null || !isShowing()) {
            return;
        }
        Object[] chosen = effects.toArray();
        int generation = ++previewGeneration;
        new SwingWorker<ImageIcon, Void>() {
            @Override
            protected ImageIcon doInBackground() throws Exception {
                ImageIcon cover = album.getRepresentingIcon(PREVIEW_SIZE, true);
                if (cover == null) {
                    return null;
                }
                BufferedImage bi = new BufferedImage(cover.getIconWidth(), cover.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                bi.createGraphics().drawImage(cover.getImage(), 0, 0, null);
                Map<String, Object> vars = new HashMap<>();
                vars.put("currentObject", album.getRepresentingAlbumObject(true) != null ? album.getRepresentingAlbumObject(true) : album);
                vars.put("engine", window.parent.engine);
                for (Object effect : chosen) {
                    bi = ((JAFilter) effect).filter(bi, vars);
                }
                return new ImageIcon(bi);
            }

            @Override
            protected void done() {
                if (generation != previewGeneration) {
                    return;
                }
                try {
                    preview.setIcon(get());
                } catch (Exception ex) {
                    preview.setIcon(null);
                }
            }
        }.execute();
    }
}
