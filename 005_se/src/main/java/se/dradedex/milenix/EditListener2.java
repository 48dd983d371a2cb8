package se.dradedex.milenix;

/**
 * An editing user interface that also keeps its state with the album object.
 */
public interface EditListener2 extends EditListener {

    void saveState();
}
