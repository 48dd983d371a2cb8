package se.dradedex.milenix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import se.dradedex.util.BeanBinder;

/**
 * A snapshot of a project's settings: the engine's properties, the user variables and the skin
 * variables. The snapshot of the last make is kept with the project, so the current settings can
 * be told apart from those the album was made with.
 */
public class ProjectSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The engine properties that change the images, as in the engine's image settings hash.
     */
    private static final Set<String> IMAGE_KEYS = new TreeSet<>(Arrays.asList(
            "imageSize", "thumbSize", "scalingMethod", "sharpenPercent", "qualityPercent", "qualityPercentWebP",
            "imageScale", "thumbScale", "smoothScalingType", "keepMetaData", "creator", "rights", "rightsURL"));

    /**
     * The keys whose values differ, in key order.
     */
    public static class Differences {

        public final List<String> main;
        public final List<String> user;
        public final List<String> skin;

        Differences(List<String> main, List<String> user, List<String> skin) {
            this.main = Collections.unmodifiableList(main);
            this.user = Collections.unmodifiableList(user);
            this.skin = Collections.unmodifiableList(skin);
        }
    }

    public final Properties main;
    public final HashMap<Object, Object> user;
    public final HashMap<Object, Object> skin;

    @SuppressWarnings("unchecked")
    public ProjectSettings(AlbumBean engine) {
        main = BeanBinder.getProperties(engine);
        Map u = engine.getUserVariables();
        Map s = engine.getSkinVariables();
        user = u != null ? new HashMap<>(u) : new HashMap<>();
        skin = s != null ? new HashMap<>(s) : new HashMap<>();
    }

    private ProjectSettings(Properties main, HashMap<Object, Object> user, HashMap<Object, Object> skin) {
        this.main = main;
        this.user = user;
        this.skin = skin;
    }

    /**
     * Only the settings that change the images.
     */
    public ProjectSettings imageRelated() {
        Properties image = new Properties();
        for (String key : IMAGE_KEYS) {
            String value = main.getProperty(key);
            if (value != null) {
                image.setProperty(key, value);
            }
        }
        return new ProjectSettings(image, new HashMap<>(), new HashMap<>());
    }

    /**
     * Whether every key of either snapshot has the same value in both; a key missing on one side
     * differs from any value. False for null.
     */
    public boolean unionEquals(ProjectSettings other) {
        if (other == null) {
            return false;
        }
        Differences diff = compareUnion(other);
        return diff.main.isEmpty() && diff.user.isEmpty() && diff.skin.isEmpty();
    }

    /**
     * The keys, of either snapshot, whose values differ.
     */
    public Differences compareUnion(ProjectSettings other) {
        return new Differences(differingKeys(main, other.main), differingKeys(user, other.user),
                differingKeys(skin, other.skin));
    }

    private static List<String> differingKeys(Map<Object, Object> a, Map<Object, Object> b) {
        Set<String> keys = new TreeSet<>();
        for (Object k : a.keySet()) {
            keys.add(String.valueOf(k));
        }
        for (Object k : b.keySet()) {
            keys.add(String.valueOf(k));
        }
        List<String> differing = new ArrayList<>();
        for (String key : keys) {
            if (!Objects.equals(asText(a.get(key)), asText(b.get(key)))) {
                differing.add(key);
            }
        }
        return differing;
    }

    private static String asText(Object value) {
        return value != null ? value.toString() : null;
    }
}
