package se.dradedex.milenix;

/**
 * Where an image's title is taken from when it has none of its own.
 */
public enum TitleSource {
    IPTCObjectName, IPTCHeadline, none;

    @Override
    public String toString() {
        return Msg.get("titleSource." + name());
    }
}
