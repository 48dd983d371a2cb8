package se.dradedex.component;

/**
 * The newer form of {@link RiverLayout}: the components of a line stand on a common baseline where
 * they have one, so labels, fields and buttons of different heights read as one line of text.
 * Components without a baseline are centered in their line.
 */
public class RiverLayout2 extends RiverLayout {

    public RiverLayout2() {
        baselineAlignment = true;
    }

    public RiverLayout2(int hgap, int vgap) {
        super(hgap, vgap);
        baselineAlignment = true;
    }
}
