package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.prefs.Preferences;

import se.dradedex.milenix.AccountManager.AccountStatus;

/**
 * The licence manager of the program. It keeps the account status the maker's service last sent
 * and the user's licence identity (UIC) given by it. No licence can be verified, as the program
 * holds no key to verify one with: every licence counts as invalid and the free version's limits
 * stay in force.
 */
public class LicenseManagerImpl implements LicenseManager {

    private static final String UIC_KEY = "uic";

    private final Preferences preferences = Preferences.userNodeForPackage(LicenseManagerImpl.class).node("license");
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private volatile AccountStatus status;

    @Override
    public boolean isLicenseValid() {
        return false;
    }

    @Override
    public boolean isOldDonor() {
        return false;
    }

    @Override
    public String getLicenseCode() {
        AccountStatus s = status;
        return s != null ? s.get(AccountStatus.licenseType) : null;
    }

    /**
     * The account status carries no user id.
     */
    @Override
    public int getUserId() {
        return -1;
    }

    /**
     * The licence identity given by the maker's service at the last sign-in, or null.
     */
    public String getUIC() {
        return preferences.get(UIC_KEY, null);
    }

    /**
     * Takes in the account status sent at sign-in and keeps the licence identity it gives.
     */
    public void checkLicenseStatus(AccountStatus newStatus) {
        AccountStatus oldStatus = status;
        status = newStatus;
        if (newStatus != null && newStatus.get(AccountStatus.uic) != null) {
            preferences.put(UIC_KEY, newStatus.get(AccountStatus.uic));
        }
        changeSupport.firePropertyChange("licenseStatus", oldStatus, newStatus);
    }

    /**
     * Asks the maker's service, in the background, for the status of the licence identity kept
     * from an earlier sign-in. Nothing is asked when none is kept; a refusal drops the identity.
     */
    public void backgroundCheckLicenseStatus() {
        final String uic = getUIC();
        if (uic == null) {
            return;
        }
        new Thread("License status check") {
            @Override
            public void run() {
                try {
                    checkLicenseStatus(AccountManager.getMilenixAccountStatus(uic));
                } catch (AuthenticationException ex) {
                    preferences.remove(UIC_KEY);
                    checkLicenseStatus(null);
                } catch (IOException ex) {
                    MileNix.logger.fine("License status not checked: " + ex);
                }
            }
        }.start();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }
}
