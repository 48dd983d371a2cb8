/*
 * Shows a QR code for a URL together with a popup of actions: open the URL, copy it, copy the code
 * as an image, save the code as a PNG and print it, plus a keep-open check item. The annotated
 * actions and components are handed to Msg in the constructor. setUrl regenerates both the image
 * and the open action's label each time the URL changes. With inMenu set, the popup is not
 * attached, the hint label is left out, and the image actions are renamed so they can be placed
 * elsewhere through getCodeActions.
 */
package net.milenix.component;

import io.nayuki.qrcodegen.QrCode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.milenix.util.JavaImageSelection;
import net.milenix.util.QR;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.MyDesktop;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;

public class JQRComponent extends JPanel {

    String url;

    JLabel qrLabel = new JLabel();

    /**
     * Parent for error and file dialogs; it defaults to this panel, and setDialogParent lets a
     * host supply another component.
     */
    private Component dialogParent = this;

    @Icon("16x16/open-in-browser.svg")
    @Text("edit.open")
        Action openUrl = new LambdaAction<>(() -> {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (URISyntaxException ex) {
                // A malformed URL is raised as an unchecked exception, while I/O failures from the
                // browser launch are shown in an error dialog.
                throw new RuntimeException(ex);
            } catch (IOException ex) {
                Debug.showErrorDialog(dialogParent, ex);
            }
        });

    @Text("ui.copyURLToClipboard")
    @Icon("16x16/copy.svg")
        Action copyURLToClipboard = new LambdaAction<>(() -> {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(url), null);
        });

    @Text("ui.copyToClipboard")
    @Icon("16x16/copy.svg")
        Action copyToClipboard = new LambdaAction<>(() -> {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The clipboard image uses the label's current colours, whereas saving and printing
            // always render black on white.
            clipboard.setContents(new JavaImageSelection(getImage(qrLabel.getForeground(), qrLabel.getBackground())), null);
        });

    @Text(value = "ui.saveAs", postfix = "...")
        Action saveAs = new LambdaAction<>(() -> {
            FileChooser chooser = ChooserFactory.createFileChooser(SwingUtilities.getWindowAncestor(dialogParent));
            chooser.setSelectedFile(new File("qr-code.png"));
            File selected = chooser.showSaveDialog(dialogParent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
            if (selected != null) {
                try {
                    ImageIO.write(getImage(Color.black, Color.white), "png", selected);
                    MyDesktop.getDesktop().browseFileDirectory(selected);
                } catch (IOException ex) {
                    Debug.showErrorDialog(dialogParent, ex);
                }
            }
        });

    @Text("print.print")
    @Icon("16x16/printer.svg")
        Action print = new LambdaAction<>(() -> {
            try {
                File tmpFile = File.createTempFile("qr-code", ".png");
                ImageIO.write(getImage(Color.black, Color.white), "png", tmpFile);
                // The temporary file is removed only when the JVM exits, not after printing.
                tmpFile.deleteOnExit();
                Desktop.getDesktop().print(tmpFile);
            } catch (IOException ex) {
                Debug.showErrorDialog(dialogParent, ex);
            }
        });

    @Text("ui.keepOpen")
    JCheckBoxMenuItem keepOpenItem = new JCheckBoxMenuItem();

    @Text("ui.qrCodePrompt")
    JLabel promptLabel = new JLabel();

    JLabel rightClickLabel = new JLabel();

    public JQRComponent() {
        this("");
    }

    public JQRComponent(String url) {
        this(url, false);
    }

    public JQRComponent(String url, boolean inMenu) {
        super(new RiverLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // These calls come after every field initializer has run, so each annotated action and
        // component already exists when this panel is passed to Msg.
        Msg.setTexts(this);
        Msg.setIcons(this);
        rightClickLabel.setText("(" + Msg.get("ui.rightClickForOptions") + ")");
        // The hint is drawn one point smaller than the label's default font.
        rightClickLabel.setFont(rightClickLabel.getFont().deriveFont(rightClickLabel.getFont().getSize2D() - 1));
        add("center", promptLabel);
        add("br", qrLabel);
        if (!inMenu) {
            add("br", rightClickLabel);
        }
        qrLabel.setBackground(Color.white);
        qrLabel.setForeground(Color.black);
        JPopupMenu popup = new JPopupMenu();
        popup.add(openUrl);
        popup.add(copyURLToClipboard);
        popup.add(copyToClipboard);
        popup.add(saveAs);
        popup.add(print);
        popup.addSeparator();
        popup.add(keepOpenItem);
        if (!inMenu) {
            setComponentPopupMenu(popup);
        } else {
            copyToClipboard.putValue(Action.NAME, Msg.get("ui.copyQRCode"));
            saveAs.putValue(Action.NAME, Msg.get("ui.saveQRCode") + "...");
            saveAs.putValue(Action.SMALL_ICON, Icons.small("download"));
            print.putValue(Action.NAME, Msg.get("ui.printQRCode"));
            // Clearing the accelerator removes any key shortcut from the print action in the menu
            // form.
            print.putValue(Action.ACCELERATOR_KEY, null);
        }
        // The label colours are set above, before this call, because setUrl builds the first image
        // from them.
        setUrl(url);
    }

    public void setUrl(String url) {
        this.url = url;
        openUrl.putValue(Action.NAME, Msg.get("edit.open") + " " + shortenUrl(url));
        qrLabel.setIcon(new ImageIcon(getImage(qrLabel.getForeground(), qrLabel.getBackground())));
        repaint();
    }

    private BufferedImage getImage(Color foreground, Color background) {
        QrCode qr = QrCode.encodeText(url, QrCode.Ecc.MEDIUM);
        // The code is re-encoded from url with medium error correction on every call; the
        // background colour is passed before the foreground.
        return QR.toImage(qr, 6, 2, toInt(background), toInt(foreground));
    }

    private static int toInt(Color c) {
        // Packs the colour into 0xRRGGBB and drops alpha; for example Color(18, 52, 86) becomes
        // 0x123456 and white becomes 0xFFFFFF.
        return (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
    }

    private String shortenUrl(String url) {
        int questionIndex = url.indexOf('?');
        // Only the menu label is shortened: for a/b?c=1 it shows a/b, while url itself keeps the
        // query.
        return questionIndex != -1 ? url.substring(0, questionIndex) : url;
    }

    public List<Action> getCodeActions() {
        return List.of(copyToClipboard, saveAs, print);
    }

    public void setDialogParent(Component dialogParent) {
        this.dialogParent = dialogParent;
    }

    public boolean isKeepOpen() {
        return keepOpenItem.isSelected();
    }
}
