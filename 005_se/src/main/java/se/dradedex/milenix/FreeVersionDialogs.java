package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The notices of the free version: shown when a make was cut to the free version's size, and
 * when the settings offer what only a licence unlocks. Each offers to open the upgrade page.
 */
public class FreeVersionDialogs {

    private final MileNixContext context;

    public FreeVersionDialogs(MileNixContext context) {
        this.context = context;
    }

    /**
     * Tells that the album was made with only part of its images. May be called off the event
     * thread; the notice is shown on it without waiting.
     */
    public void showOnMake() {
        SwingUtilities.invokeLater(() -> show(Msg.get("ui.sizeLimitExceeded"), "freeVersionMake"));
    }

    /**
     * Tells which settings need a licence.
     */
    public void showOnSettings() {
        show(Msg.get("ui.freeVersionSettingsInfo"), "freeVersionSettings");
    }

    private void show(String message, String campaign) {
        String upgrade = Msg.get("ui.upgrade");
        String close = Msg.get("close");
        int answer = JOptionPane.showOptionDialog(context.getFrame(), message, Msg.get("ui.freeVersion"),
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new Object[] {upgrade, close}, upgrade);
        if (answer == 0) {
            try {
                BrowserLauncher.openURL(MileNixSite.getInstance().getUpgradeUrl()
                        + "?utm_source=client&utm_medium=upgradeButton&utm_campaign=" + campaign);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(context.getFrame(), ex.getMessage(), Msg.get("ui.freeVersion"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
