package se.dradedex.milenix;

/**
 * What a make left behind.
 */
public class MakeResult {

    private final boolean imageSettingsChanged;

    /**
     * @param imageSettingsChanged true when only changes were made although the image settings
     * have changed since the last full make, so older images don't follow the new settings
     */
    public MakeResult(boolean imageSettingsChanged) {
        this.imageSettingsChanged = imageSettingsChanged;
    }

    public boolean isImageSettingsChanged() {
        return imageSettingsChanged;
    }
}
