package se.dradedex.milenix;

/**
 * The kind of an album object.
 */
public enum Category {
    folder, image, video, audio, webPage, webLocation, view, other;

    /**
     * The name shown to the user.
     */
    public String getPrintableName() {
        return Msg.get("category." + name());
    }
}
