package se.dradedex.milenix;

import java.beans.PropertyChangeListener;

/**
 * Tells whether this installation holds a valid licence. Without one, the free version's limits
 * apply to album making.
 */
public interface LicenseManager {

    boolean isLicenseValid();

    /**
     * True for donors of the old donation scheme, who may leave out credit links.
     */
    boolean isOldDonor();

    /**
     * The licence held, or null.
     */
    String getLicenseCode();

    /**
     * The maker's id of the licensed user, -1 when unknown.
     */
    int getUserId();

    /**
     * Listeners hear of every change of the licence status.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);
}
