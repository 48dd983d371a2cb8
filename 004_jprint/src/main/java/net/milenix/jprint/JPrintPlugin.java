package net.milenix.jprint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixPlugin;
import se.dradedex.milenix.PluginContext;
import se.dradedex.util.Debug;

public class JPrintPlugin implements MileNixPlugin, Printable {

	static final int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    private static final ImageIcon smallIcon = new ImageIcon(JPrintPlugin.class.getResource("images/printer16.png"));
    private static final ImageIcon bigIcon = new ImageIcon(JPrintPlugin.class.getResource("images/printer48.png"));

	private PluginContext context;
	private MileNixFrame window;
    private List<AlbumObject> images;
    private int imagesPerPage = 1;	// can not be anything else!

    JCheckBox rotateToFit = new JCheckBox("Rotate images to fit page", true);
    JCheckBox showFilenames = new JCheckBox("Show filenames");
    JCheckBox showCaptions = new JCheckBox("Show captions");

    PrinterJob printJob;		// The Java2D printer
    PageFormat pageFormat;		// The printer settings

    volatile JDialog progressDialog;		// Progress dialog
    JLabel statusLabel = new JLabel("Initializing...");

    private Action printerSettingsAction = new AbstractAction("Printer Settings...") {
        public void actionPerformed(ActionEvent e) {
        	// Ask the user about printer settings (delegated to Java2D)
        	pageFormat = printJob.pageDialog(pageFormat);
        }
    };

    private Action openPrintSettingsAction = new AbstractAction("Print...") {
        {	
            putValue(SMALL_ICON, smallIcon);
        }
        public void actionPerformed(ActionEvent e) {
        	init();

    		// Then show our own option dialog for additional settings
			String printerSettings = "Printer settings...";
			String print = "Print...";
			// The returned index picks an option: 0 (OK_OPTION) is Print, 1 (NO_OPTION) is Printer
			// settings. Closing the dialog returns -1 and does nothing.
			int res = JOptionPane.showOptionDialog(window, 
				new Object[] { rotateToFit, showFilenames, showCaptions },
				"Print settings", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, bigIcon, new Object[] { print, printerSettings }, print);

			if (res == JOptionPane.OK_OPTION) {
				printAction.actionPerformed(e);
			} else if (res == JOptionPane.NO_OPTION) {
				printerSettingsAction.actionPerformed(e);
			}
        }
    };

    private Action printAction = new AbstractAction("Print...") {
        public void actionPerformed(ActionEvent e) {
			// Execute the delegated dialog
        	printJob.setPrintable(JPrintPlugin.this, pageFormat);
        	// Nothing is collected or printed if the user cancels the print dialog.
        	if (printJob.printDialog()) {

        		// Get all (displayable) photos to print
        		images = new LinkedList<AlbumObject>();
        		for (AlbumObject ao : context.getSelectedAlbumObjects()) {
        			if (ao.isDisplayableImage()) {
        				images.add(ao);
        			}
        		}
        		
        		// Start the print thread (call the method JPrintPlugin.print repeatedly)
        		Thread printThread = new Thread("Print thread") {
					// Printing runs off the event thread so the modal progress dialog and its Stop
					// button stay responsive.
					public void run() {
	                	try {
	                		printJob.print();	// This should be run asynchronously
	                	} catch (PrinterException pe) {
	                		Debug.showFriendlyErrorDialog(window, pe);
	                	} finally {
	                		final JDialog pd = progressDialog;
	                		if (pd != null) {
	                			SwingUtilities.invokeLater(() -> pd.setVisible(false));
	                		}
	                	}
					}
        		};
        		
        		// Setup the progress dialog
        		progressDialog = new JDialog(window, "Print", true);
        		JPanel content = new JPanel(new BorderLayout());
        		content.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        		content.add(new JLabel(bigIcon), BorderLayout.WEST);
        		statusLabel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        		content.add(statusLabel, BorderLayout.CENTER);
        		
        		// Add buttons
        		JButton stopButton = new JButton("Stop");
        		stopButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						progressDialog.setVisible(false);
					}
        		});

        		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));	// all buttons in one row
        		buttonPanel.add(stopButton);
        		progressDialog.getRootPane().setDefaultButton(stopButton);
        		content.add(buttonPanel, BorderLayout.SOUTH);

        		// Display the dialog and start the printing
        		progressDialog.getContentPane().add(content);
        		content.setPreferredSize(new Dimension(250,120));	// Hack to get a nicer looking status
        		progressDialog.pack();
				progressDialog.setLocationRelativeTo(window);
        		// The thread must start before the modal setVisible, which blocks until Stop or
        		// the end of the print job hides the dialog.
        		printThread.start();	// Start the printing (call JPrintPlugin.print(..) repeatedly)
				progressDialog.setVisible(true);
				progressDialog.dispose();
				// The modal dialog returns here after Stop or after the print thread hides it at the end;
				// clearing it makes any further print calls report no more pages.
				progressDialog = null;	// mark as no longer in progress; counts as cancelled
        	}
        }
    };

    /**
     * Plugin entry point: stores the context and adds the Print item to the context menu.
     */
    public void init(PluginContext context){
    	this.context = context;
		window = context.getMileNixContext().getFrame();
        // Add the print item to the context menu

        context.addContextMenuItem(new JMenuItem(openPrintSettingsAction));
    }
    
    // Ensure that the printer job and format are created
    private void init() {
    	// Created once and reused, so page settings chosen by the user persist between prints.
    	if (printJob == null) {
        	printJob = PrinterJob.getPrinterJob();
        	printJob.setJobName("Milenix printing");
        	pageFormat = printJob.defaultPage();
        	pageFormat.setOrientation(PageFormat.LANDSCAPE);
    	}
    }
    
	public boolean onExit() {
		return true;
	}

	// Get dimension after scaling for max pixels
	private Dimension getScaledSize(Dimension imageDim, Dimension boundingBox) {
		
		// Divide by the larger ratio so both sides fit while keeping the aspect; 4000x3000 into
		// 800x500 gives scales 5 and 6, hence 666x500. Images smaller than the box are scaled up.
		double widthScale = (double) imageDim.width / boundingBox.width;
		double heightScale = (double) imageDim.height / boundingBox.height;
		double maxScale = Math.max(widthScale, heightScale);
		
		return new Dimension((int)(imageDim.width / maxScale), (int)(imageDim.height / maxScale));
	}
	
	// Get the text to display for an album object based on selection
	private String getText(AlbumObject ao) {
		List<String> texts = new ArrayList<String>();
		
		if (showFilenames.isSelected()) {
			texts.add(ao.getName());
		}
		if (showCaptions.isSelected()) {
			String comment = ao.getComment();
			if (comment != null && comment.length() > 0) {
				texts.add(comment);
			}
		}
		final StringBuilder sb = new StringBuilder();
		for (int i=0; i < texts.size(); i++) {
			if (i>0) sb.append(" | ");
			sb.append(texts.get(i));
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		// Null means no text, so no room is reserved below the image.
		return null;
	}
	
	/*
	 * The main print method implementation (from the Printable interface).
	 * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
		// A null dialog means the user pressed Stop or the job already finished, so every later
		// call ends the job here.
		if (progressDialog == null) {
			return Printable.NO_SUCH_PAGE;	// user has clicked cancel
		}
		// Past the last image, hide the dialog on the event thread; this releases the blocked
		// setVisible in printAction, which then disposes it.
		if (pageIndex*imagesPerPage >= images.size()) {
			// No more pages to print
			final JDialog pd = progressDialog;
			if (pd != null) {
				SwingUtilities.invokeLater(() -> pd.setVisible(false));
			}
			return Printable.NO_SUCH_PAGE;	// all done
		} else {

			// Update status
			statusLabel.setText("Preparing page " + (pageIndex+1));

			// Setup page maximum
	    	Dimension boundingBox = new Dimension((int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());

	        Graphics2D g = (Graphics2D) graphics;
	        int startIndex = pageIndex * imagesPerPage;
	        // With one image per page, the check above guarantees the index is in range.
	        for (int i = startIndex; i < (startIndex+imagesPerPage); i++) {
	        	try {
		        	AlbumObject ao = images.get(i);
        			
		        	AlbumBean engine = context.getMileNixContext().getEngine();
					AlbumImage ai = new AlbumImage(ao.getFile(), engine);
					// If filtering fails, the unfiltered image is printed instead.
					BufferedImage image = ai.getBufferedImage();
					try {
						engine.init();
						ai = ai.applyFilters(1);
						ai = ai.applyFilters(2);
						image = ai.getBufferedImage();
					} catch (Exception ex) {
						ex.printStackTrace(System.err);
					}

					Dimension originalDim = new Dimension(image.getWidth(), image.getHeight());

					// Check if we should rotatate
					float boundingBoxRatio = (float)boundingBox.width / boundingBox.height;
					float imageRatio = (float)originalDim.width / originalDim.height;

					// Rotate only when page and image orientations differ; a ratio of exactly 1
					// never triggers rotation.
					if (rotateToFit.isSelected() && ((boundingBoxRatio > 1) && (imageRatio < 1) || (boundingBoxRatio < 1) && (imageRatio > 1))) {

						// First, swap the dimensions
						int temp = boundingBox.width;
						boundingBox.width = boundingBox.height;
						boundingBox.height = temp;

						// Rotate, must use y-axis last!
						g.rotate(90 * Math.PI / 180, 0,0);

						// Finally, translate
						if (imageRatio < 1) {
							g.translate(pageFormat.getImageableX(), -pageFormat.getPaper().getHeight() + pageFormat.getImageableY());
						} else {
							g.translate(pageFormat.getImageableY(), -pageFormat.getPaper().getWidth() + pageFormat.getImageableX());
						}
					} else {
						// Translate
						g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
					}
					
					Dimension newDim = getScaledSize(originalDim, boundingBox);
					// The vertical offset uses the size before text room is reserved, so the text
					// shrinks the image rather than moving its top.
					int yoff = (boundingBox.height-newDim.height)/2;

					// Adjust imageBox for text height     	
					Dimension imageBox = (Dimension)boundingBox.clone();
		        	String text = getText(ao);
		        	
		        	// Draw text, if any
					Font f = new Font("Dialog", Font.PLAIN, 14);
		        	g.setFont(f);
		        	FontMetrics fm = g.getFontMetrics();
		        	int fontHeight = fm.getMaxAscent() + fm.getMaxDescent();
		        	if (text != null) {
		        		// Reserve one line of text height below the image.
		        		imageBox.height -= fontHeight;	// room for the text below the image
		        	}

		        	// Final scale
					Dimension imageDim = getScaledSize(originalDim, imageBox);
					int xoff = (boundingBox.width-imageDim.width)/2;
		        	if (text != null) {
						Rectangle2D r = f.getStringBounds(text, g.getFontRenderContext());
 						g.setColor(Color.black);
						// The baseline sits one ascent below the image bottom, and the text is
						// centred under the image.
						g.drawString(text, (float)(xoff + (imageDim.width-r.getWidth())/2.0), yoff+imageDim.height + fm.getMaxAscent());
		        	}
		        		
		        	// Draw the image
					g.drawImage(image, xoff, yoff, imageDim.width, imageDim.height, null);

	        	} catch (IOException ex) {
	        		// An unreadable image leaves this page blank, yet it still counts as printed.
	        		ex.printStackTrace(System.err);
	        	}
	        }

			// Tells the caller that this page has been printed
			return Printable.PAGE_EXISTS;
		}
	}

	
}
