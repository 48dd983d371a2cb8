package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.HyperlinkEvent;

import se.dradedex.component.JHtmlPane;

/**
 * Shows a piece of HTML in the look of a label. Clicked links open in the system browser unless a
 * subclass handles them in {@link #linkActivated(HyperlinkEvent)}.
 */
public class JHtmlBox extends JHtmlPane {

  public JHtmlBox(String html) {
    setHtmlText(html);
    addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        linkActivated(e);
      }
    });
  }

  /**
   * Opens the link in the system browser.
   */
  protected void linkActivated(HyperlinkEvent e) {
    try {
      BrowserLauncher.openURL(e.getURL() != null ? e.getURL().toExternalForm() : e.getDescription());
    } catch (IOException ex) {
      Logger.getLogger(JHtmlBox.class.getName()).log(Level.WARNING, null, ex);
    }
  }
}
