/*
 * Prints images one per page from a modal dialog that stays reusable between jobs. startPrinting
 * gathers the images and shows the system print dialog, then runs PrinterJob.print on a thread of
 * its own. The job calls print, perhaps several times per page; print loads that page's edited
 * image through a one-page cache, scales it into the imageable area and draws an optional line of
 * text beneath it. The printing flag, set and cleared on the event thread, makes Cancel cancel the
 * job instead of closing the dialog, and it locks the options. Status and progress go back to the
 * event thread through invokeLater.
 */
package net.milenix.jprint;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PluginContext;
import se.dradedex.util.Debug;

/**
 * The built-in print: prints the selected images, or all displayable images of the current folder
 * when none is selected, one image per page. Each image carries its own edits, is scaled to fit the
 * page, is optionally turned a quarter to follow the page's orientation, and may have its file
 * name and caption printed below it. The dialog is reused; it stays up showing the progress
 * while the pages print.
 */
public class JPrintDialog extends JDialog implements Printable {

    /**
     * Supplies the owner frame for the dialog and its error dialogs, and the plugin context that
     * gives the selection and current folder.
     */
    private final MileNixContext context;

    /**
     * These boxes are read by print on the print thread while a job runs; setPrinting disables
     * them so the user cannot change them mid-job.
     */
    JCheckBox rotateToFit = new JCheckBox(Msg.getString("print.rotateToFit"), true);
    JCheckBox showFilenames = new JCheckBox(Msg.getString("print.showFilenames"));
    JCheckBox showCaptions = new JCheckBox(Msg.getString("print.showCaptions"));
    /**
     * A single space rather than empty text gives the label a line's height before any status is
     * shown.
     */
    JLabel statusLabel = new JLabel(" ");
    JProgressBar progressBar = new JProgressBar();
    JButton printerSettingsButton = new JButton(Msg.getString("print.printerSettings") + "...");
    JButton printButton = new JButton(Msg.getString("print.print") + "...");
    JButton cancelButton = new JButton(Msg.getString("cancel"));

    /**
     * The job and page format live as long as the dialog, so printer settings carry over from one
     * use to the next.
     */
    private PrinterJob printJob;
    private PageFormat pageFormat;
    /**
     * Captured by startPrinting; print indexes pages into this list, so page n shows
     * images.get(n).
     */
    private List<AlbumObject> images = new ArrayList<>();
    /**
     * True from the start of a job until its cleanup on the event thread; Cancel and setVisible
     * check it.
     */
    private volatile boolean printing;
    // The printer may ask for a page more than once, so the last page's image is kept
    private int cachedPageIndex = -1;
    /**
     * Dropped after each job so the last page's image is not held on to.
     */
    private BufferedImage cachedImage;

    public JPrintDialog(MileNixContext context) {
        super(context.getFrame(), true);
        this.context = context;
        printJob = PrinterJob.getPrinterJob();
        printJob.setJobName("Milenix printing");
        pageFormat = printJob.defaultPage();
        // Landscape is only the starting orientation; the printer settings dialog may replace the
        // whole format.
        pageFormat.setOrientation(PageFormat.LANDSCAPE);

        // PrinterJob.pageDialog returns the format passed in when the user cancels, so cancelling
        // keeps the current settings.
        printerSettingsButton.addActionListener(e -> pageFormat = printJob.pageDialog(pageFormat));
        printButton.addActionListener(e -> startPrinting());
        cancelButton.addActionListener(e -> {
            // During a job, Cancel only cancels it; print then returns NO_SUCH_PAGE and the print
            // thread's cleanup hides the dialog.
            if (printing) {
                printJob.cancel();
            } else {
                setVisible(false);
            }
        });
        getRootPane().setDefaultButton(printButton);

        Container c = getContentPane();
        c.setLayout(new RiverLayout());
        c.add("p", rotateToFit);
        c.add("br", showFilenames);
        c.add("br", showCaptions);
        c.add("p hfill", statusLabel);
        c.add("br hfill", progressBar);
        c.add("p right", printerSettingsButton);
        c.add(printButton);
        c.add(cancelButton);
        pack();
    }

    @Override
    public void setVisible(boolean visible) {
        // The old status and progress are cleared only when the dialog opens idle, so a dialog
        // shown during a job keeps its progress.
        if (visible && !printing) {
            statusLabel.setText(" ");
            progressBar.setValue(0);
        }
        super.setVisible(visible);
    }

    /**
     * The selected images, else the displayable images of the current folder.
     */
    private List<AlbumObject> getImagesToPrint() {
        PluginContext pc = context.getPluginContext();
        List<AlbumObject> objects = Arrays.asList(pc.getSelectedAlbumObjects());
        // The folder is used only when nothing is selected; with no selection and no current
        // folder the list stays empty and nothing prints.
        if (objects.isEmpty() && pc.getCurrentFolder() != null) {
            objects = pc.getCurrentFolder().getChildren();
        }
        return objects.stream().filter(AlbumObject::isDisplayableImage).collect(Collectors.toList());
    }

    private void startPrinting() {
        // The list is fixed here; an empty list only sets a status and starts no job.
        images = getImagesToPrint();
        if (images.isEmpty()) {
            statusLabel.setText(Msg.getString("print.noImages"));
            return;
        }
        printJob.setPrintable(this, pageFormat);
        // printDialog returns false when the user cancels the system dialog, and then nothing is
        // started.
        if (!printJob.printDialog()) {
            return;
        }
        // Resets the cache so a page index left from an earlier job, possibly over a different
        // list, cannot return a stale image.
        cachedPageIndex = -1;
        setPrinting(true);
        // print sets the value to pageIndex + 1, so the bar is full while the last page is
        // prepared.
        progressBar.setMaximum(images.size());
        // PrinterJob.print blocks until the job ends, so it runs here to keep the dialog
        // responsive and Cancel clickable.
        Thread printThread = new Thread("Print thread") {
            @Override
            public void run() {
                try {
                    printJob.print();
                } catch (PrinterAbortException ex) {
                    // Stopped by the user
                } catch (PrinterException ex) {
                    SwingUtilities.invokeLater(() -> Debug.showFriendlyErrorDialog(context.getFrame(), ex));
                } finally {
                    // Runs whether the job finished, was cancelled or failed: unlocks the options,
                    // drops the cached image and hides the dialog, all on the event thread.
                    SwingUtilities.invokeLater(() -> {
                        setPrinting(false);
                        cachedImage = null;
                        setVisible(false);
                    });
                }
            }
        };
        printThread.start();
    }

    private void setPrinting(boolean printing) {
        this.printing = printing;
        printButton.setEnabled(!printing);
        printerSettingsButton.setEnabled(!printing);
        rotateToFit.setEnabled(!printing);
        showFilenames.setEnabled(!printing);
        showCaptions.setEnabled(!printing);
    }

    /**
     * File name and caption as chosen, joined by " | "; null when there is no text.
     */
    private String getText(AlbumObject ao) {
        // For example, with both boxes ticked, name "a.jpg" and comment "Sunset" give "a.jpg |
        // Sunset"; with only captions ticked and an empty comment the result is null, and print
        // reserves no text line.
        List<String> texts = new ArrayList<>();
        if (showFilenames.isSelected()) {
            texts.add(ao.getName());
        }
        if (showCaptions.isSelected()) {
            String comment = ao.getComment();
            if (comment != null && comment.length() > 0) {
                texts.add(comment);
            }
        }
        return texts.isEmpty() ? null : String.join(" | ", texts);
    }

    /**
     * The image with its own edits; unedited if the edits fail.
     */
    private BufferedImage getPageImage(int pageIndex) throws IOException {
        // Renders only when the index changes, so repeated calls for the same page reuse one
        // image.
        if (pageIndex != cachedPageIndex) {
            AlbumImage ai = new AlbumImage(images.get(pageIndex));
            try {
                // The chained result is assigned only when both calls succeed; if either throws,
                // ai stays the unedited image.
                ai = ai.applyFilters(1).applyFilters(2);
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
            cachedImage = (BufferedImage) ai.getImage();
            cachedPageIndex = pageIndex;
        }
        return cachedImage;
    }

    /**
     * Prints one image per page (from the Printable interface).
     */
    @Override
    public int print(Graphics graphics, PageFormat pf, int pageIndex) throws PrinterException {
        // Returning NO_SUCH_PAGE ends the job, both after the last image and after a cancel.
        if (pageIndex >= images.size() || printJob.isCancelled()) {
            return NO_SUCH_PAGE;
        }
        // print runs on the print thread, so the label and bar are updated through the event
        // thread; repeated calls for one page just set the same values.
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(Msg.get("print.preparingPage", pageIndex + 1, images.size()));
            progressBar.setValue(pageIndex + 1);
        });
        AlbumObject ao = images.get(pageIndex);
        BufferedImage image;
        try {
            image = getPageImage(pageIndex);
        } catch (IOException ex) {
            // An unreadable image gives a blank page
            ex.printStackTrace(System.err);
            // An unreadable image gives a blank page rather than ending the job, so later pages
            // keep their places.
            return PAGE_EXISTS;
        }
        Graphics2D g = (Graphics2D) graphics;
        double width = pf.getImageableWidth();
        double height = pf.getImageableHeight();
        // Moves the origin to the imageable area's corner; all positions below are relative to it.
        g.translate(pf.getImageableX(), pf.getImageableY());
        // The product of signs is negative only when one of page and image is wider and the other
        // taller: a 800 by 550 area and a 3000 by 4000 image give 1 times -1, so the image is
        // turned. A square page or image gives 0 and is never turned.
        if (rotateToFit.isSelected() && Math.signum(width - height) * Math.signum(image.getWidth() - image.getHeight()) < 0) {
            // Turn a quarter clockwise, so the image's long side follows the page's long side
            g.translate(width, 0);
            g.rotate(Math.PI / 2);
            double w = width;
            width = height;
            height = w;
        }
        String text = getText(ao);
        Font font = new Font("Dialog", Font.PLAIN, 14);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        // One line of text below the image
        double textHeight = text != null ? fm.getHeight() : 0;
        // The smaller ratio keeps the whole image inside the area: a 1000 by 1000 image on a 600
        // by 420 area with no text gets min(0.6, 0.42) = 0.42, about 420 by 420, drawn at x = 90,
        // y = 0.
        double scale = Math.min(width / image.getWidth(), (height - textHeight) / image.getHeight());
        int w = (int) (image.getWidth() * scale);
        int h = (int) (image.getHeight() * scale);
        int x = (int) ((width - w) / 2);
        int y = (int) ((height - textHeight - h) / 2);
        g.drawImage(image, x, y, w, h, null);
        if (text != null) {
            g.setColor(Color.black);
            // Centred across the width, with the baseline one ascent below the image so the text's
            // top meets the image's bottom.
            g.drawString(text, (float) ((width - fm.stringWidth(text)) / 2), y + h + fm.getAscent());
        }
        return PAGE_EXISTS;
    }
}
