/*
 * Builds and runs the settings dialog: a button-bar pane whose tabs hold Swing panels of album
 * options, plus one optional skin tab. The constructor runs init, which wires listeners between
 * controls, lays out the nested panels and maps them to help topics, and then
 * populateWithDefaultTabs, which adds the fixed tabs. setTexts pushes translated labels, tooltips
 * and combo entries into the same fields. The three setSkinUI overloads swap the skin tab's
 * content under one lock and seed it from the engine's variables, and getSkinUIValues reads values
 * back, hopping to the JavaFX thread where needed. The OK and Apply actions hand control to the
 * owning frame's applySettings.
 */
package se.dradedex.milenix;

import mellera.util.FXBinder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.table.TableColumnModel;

import net.milenix.OutputFormat;
import net.milenix.Variant;
import net.milenix.browser.WebViewBrowser;
import net.milenix.component.Group;
import net.milenix.component.JActionComboBox;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DimensionFormatter;
import se.dradedex.component.JBackgroundTextField;
import se.dradedex.component.JColorSelector;
import se.dradedex.component.JDatePatternComboBox;
import se.dradedex.component.JIconTextField;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.JSilentLabel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.StateMonitor;
import se.dradedex.component.buttonbar.JButtonBarPane;
import se.dradedex.component.buttonbar.PercentLayout;
import se.dradedex.component.search.SearchSupport;
import se.dradedex.component.search.UITarget;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.milenix.structure.JStructurePanel;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.WebBinder;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Dialog holding the album settings controls; most fields are package-visible, so other classes in
 * this package can read and write the controls directly rather than through accessors.
 */
public class JSettingsWindow extends JSmartDialog implements JComponentHolder {

    /**
     * Clips the dialog's natural size to the screen: both rectangles are anchored at 0,0, so their
     * intersection takes the smaller width and the smaller height, e.g. a 1400x1100 dialog on a
     * 1920x1080 screen gets 1400x1080.
     */
    @Override
    public Dimension getPreferredSize() {
        Rectangle win = new Rectangle(super.getPreferredSize());
        Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        return win.intersection(screen).getSize();
    }

    /**
     * Holds the context's frame from field initialisation until the constructor body replaces it
     * with the frame it was given; the preset actions, the skin methods and the OK and Apply
     * actions all reach the engine and the frame's actions through it.
     */
    public MileNixFrame parent = MileNixContext.getInstance().getFrame();

    /**
     * Pairs the component actually placed in skinSettingsPanel with the object the skin supplied;
     * for a JavaFX root the two differ, because the root is shown inside a JFXPanel.
     */
    class SkinUIIndirection {

        /**
         * The component currently added to skinSettingsPanel, or null; each setSkinUI overload
         * removes it before adding a replacement.
         */
        JComponent skinUI;
        /**
         * The skin UI as the skin made it: a ControlPanel, a JavaFX Parent or a JWebBrowser.
         */
        Object ui;
    }

    /**
     * Created on the first call to getSkinSettingsBrowser and reused on later calls.
     */
    private JWebBrowser skinSettingsBrowser = null;

    /**
     * Shown in the Variables sub-tab of the advanced panel, inside userVariablesScrollPane.
     */
    JMapTable userVariablesTable = new JMapTable();

    /**
     * Top-level tab container of the dialog; the change listener set up in init watches its
     * selection to fire skin UI shown and hidden events.
     */
    JButtonBarPane buttonBarPane = new JButtonBarPane();

    public JGeneralSettingsPanel generalPanel = new JGeneralSettingsPanel(this);
    /**
     * Taken from generalPanel while the fields initialise, so this declaration must stay below
     * generalPanel; it is the same text field that the OK and Apply actions compare with the
     * engine's directory.
     */
    public JTextField directory = generalPanel.directory;
    private JStructurePanel structurePanel = new JStructurePanel(this);
    private ControlPanel pagesPanel = new ControlPanel();
    JTabbedPane imagesPanel = new JTabbedPane();
    private ControlPanel imagesGeneralPanel = new ControlPanel();
    public JImageEffectsPanel imageEffectsPanel = new JImageEffectsPanel(this);
    JVideoSettingsPanel videosPanel = new JVideoSettingsPanel(MileNixContext.getInstance());
    private ControlPanel widgetsPanel = new JWidgetSettingsPanel(MileNixContext.getInstance());
    /**
     * These three alias controls owned by videosPanel, so they must stay declared after it.
     */
    JSlider videoQuality = videosPanel.videoQuality;
    JComboBox videoResolution = videosPanel.videoResolution;
    JCheckBox useCustomVideoSettings = videosPanel.useCustomVideoSettings;
    /**
     * Placed in the Notes sub-tab with word wrapping turned on in init.
     */
    JTextArea notes = new JSmartTextArea(8, 20).spelling();
    @Text("ui.notifyOnLoad")
    JCheckBox notifyNotes = new JCheckBox();
    JTabbedPane advancedPanel = new JTabbedPane();
    private ControlPanel advGeneralPanel = new ControlPanel();
    private ControlPanel advMetadataPanel = new ControlPanel();
    private ControlPanel advNamingPanel = new ControlPanel();
    private ControlPanel advUserVariablesPanel = new ControlPanel();
    ControlPanel notesPanel = new ControlPanel();

    JPanel skinSettingsPanel = new JPanel();

    /**
     * Icons for the linking guide label; updateLinkingGuide picks one of the first five from the
     * slides box and the linking choice.
     */
    private Icon thumbnailsSlideIcon = Icons.get("thns");
    private Icon thumbnailsSlideOriginalIcon = Icons.get("thsdor");
    private Icon thumbnailsOriginalIcon = Icons.get("thor");
    private Icon thumbnailsOriginalsNoSlidesIcon = Icons.get("thorns");
    private Icon thumbnailsScaledNoSlidesIcon = Icons.get("thsdns");
    private Icon bboxIcon = Icons.get("crop-demo");

    /**
     * The top-level panel selected last, tracked by the button bar listener so it can tell when
     * the skin tab is left; it also parents the error dialog when a web skin fails to load.
     */
    private Component currentPanel;

    /**
     * Read and written only inside blocks synchronized on skinUIMonitor.
     */
    final SkinUIIndirection skinUIHolder = new SkinUIIndirection();

    JLabel creditTextLabel = new JLabel();
    /**
     * Disabled while excludeBacklinks is selected, through the helper call in init.
     */
    JComboBox creditText = new JComboBox(AlbumBean.CreditText.values());
    JCheckBox copyOriginals = new JCheckBox();
    @Text("ui.directoryChaining")
    @ToolTipText("ui.chainDirectoriesToolTip")
    JLabel directoryChainingLabel = new JLabel();
    @ToolTipText("ui.chainDirectoriesToolTip")
    JComboBox directoryChaining = new JComboBox(DirectoryChaining.values());
    JCheckBox subdirs = new JCheckBox();
    JCheckBox slides = new JCheckBox();
    JCheckBox excludeBacklinks = new JCheckBox();
    JLabel homepageAddressLabel = new JLabel();
    JBackgroundTextField homepageAddress = new JBackgroundTextField(27);
    JLabel homepageLinkTextLabel = new JLabel();
    JTextField homepageLinkText = new JSmartTextField(27).spelling();

    ControlPanel imageLinkingPanel = new ControlPanel();
    /**
     * Starts with the slide-and-original icon; updateLinkingGuide replaces it when pagesPanel is
     * shown or when a linking or slides control fires.
     */
    JLabel linkingGuide = new JLabel(thumbnailsSlideOriginalIcon);
    /**
     * Makes the three linking radio buttons mutually exclusive; init selects linkScaled before
     * adding the buttons to the group.
     */
    ButtonGroup imageLinking = new ButtonGroup();
    JRadioButton linkOriginals = new JRadioButton();
    JRadioButton linkOriginalsViaScaled = new JRadioButton();
    JRadioButton linkScaled = new JRadioButton();

    ControlPanel imageBoundsPanel = new ControlPanel();
    JLabel thumbSizeLabel = new JLabel();
    /**
     * Editable box; the trailing "..." entry is turned into an empty selection by
     * SmartComboBoxModel so a custom size can be typed, and typed text is normalised by
     * DimensionComboBoxEditor.
     */
    JComboBox thumbSize = new JComboBox(
            new String[]{"400x400", "240x240", "180x180", "160x160", "124x124",
                "..."});
    JLabel imageSizeLabel = new JLabel();
    /**
     * Same setup as thumbSize; also disabled while linkOriginals is selected.
     */
    JComboBox imageSize = new JComboBox(
            new String[]{"2000x2000", "1500x1500", "1200x1200", "1024x1024",
                "800x800", "720x720", "640x640", "..."});
    JCheckBox hiDPIThumbs = new JCheckBox();
    JCheckBox hiDPIImages = new JCheckBox();

    ControlPanel variantsPanel = new ControlPanel();
    @Text("ui.noVariantSupport")
    @se.dradedex.util.annotations.Icon("24x24/information.svg")
    JLabel noVariantSupportLabel = new JLabel();

    /**
     * Both editors are pointed at the engine's variant lists whenever the frame's binder reads
     * settings, and are refreshed with dataChanged after a preset changes those lists.
     */
    JVariantsEditor imageVariants = new JVariantsEditor();
    JVariantsEditor thumbVariants = new JVariantsEditor();
    @Text("ui.presetsMenu")
    JLabel variantPresetsLabel = new JLabel();
    /**
     * Each entry is an action: the first has an empty handler and serves as the prompt, the second
     * empties both engine variant lists, and the rest are VariantPreset objects whose thumbs and
     * images calls supply the variants each preset writes.
     */
    JComboBox variantPresets = new JActionComboBox(
            new LambdaAction<>("<" + Msg.get("select") + ">", ae -> {
            }),
            new LambdaAction<>(Msg.get("variantPreset.clear"), ae -> {
                // The engine's lists are changed directly, so both editors are told with
                // dataChanged afterwards to redraw from them.
                parent.engine.getThumbVariantList().clear();
                parent.engine.getImageVariantList().clear();
                thumbVariants.dataChanged();
                imageVariants.dataChanged();
            }),
            new VariantPreset(Msg.get("variantPreset.faster"))
            .thumbs(new Variant(1, OutputFormat.WEBP))
            .images(new Variant(1, OutputFormat.WEBP), new Variant(0.5f, OutputFormat.WEBP)),
            new VariantPreset(Msg.get("variantPreset.quality1"))
            .thumbs(new Variant(1.5f, OutputFormat.WEBP), new Variant(1, OutputFormat.WEBP))
            .images(new Variant(1.5f, OutputFormat.WEBP), new Variant(1, OutputFormat.WEBP), new Variant(0.5f, OutputFormat.WEBP)),
            new VariantPreset(Msg.get("variantPreset.quality2"))
            .thumbs(new Variant(2, OutputFormat.WEBP), new Variant(1, OutputFormat.WEBP))
            .images(new Variant(2, OutputFormat.WEBP), new Variant(1, OutputFormat.WEBP), new Variant(0.5f, OutputFormat.WEBP)),
            new VariantPreset(Msg.get("variantPreset.quality3"))
            .thumbs(new Variant(2, OutputFormat.WEBP), new Variant(1, OutputFormat.WEBP))
            .images(new Variant(3, OutputFormat.WEBP), new Variant(2, OutputFormat.WEBP), new Variant(1, OutputFormat.WEBP), new Variant(0.5f, OutputFormat.WEBP))
    );
    JLabel imageVariantsLabel = new JLabel();
    JLabel thumbVariantsLabel = new JLabel();

    /**
     * Named action that carries one thumbnail and one image variant array; thumbs and images must
     * both be called before it fires, since actionPerformed iterates both arrays.
     */
    private class VariantPreset extends AbstractAction {

        /**
         * Stored as passed, not copied; the same Variant objects are added to the engine lists
         * each time the preset runs.
         */
        Variant[] thVariants;
        Variant[] imVariants;

        public VariantPreset(String name) {
            super(name);
        }

        /**
         * Replaces the engine's thumbnail list and then its image list in place, telling each
         * editor after its own list is filled. Worked case with the faster preset: with WEBP
         * output the images (1, WEBP) and (0.5, WEBP) leave only (0.5, WEBP), while with JPEG
         * output both are kept.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Full size WEBP variants are skipped when the output format already is WEBP
            List<Variant> variants = parent.engine.getThumbVariantList();
            // Cleared first, so a preset always replaces the previous variants rather than adding
            // to them.
            variants.clear();
            for (Variant v : thVariants) {
                // A variant is dropped only when all three hold: scale exactly 1, format WEBP and
                // output format WEBP; a 1.5 or 0.5 scale variant is always kept.
                if (v.getScale() != 1 || OutputFormat.WEBP != v.getFormat() || outputFormat.getSelectedItem() != OutputFormat.WEBP) {
                    variants.add(v);
                }
            }
            thumbVariants.dataChanged();
            // Same filtering as above, now applied to the image variants.
            variants = parent.engine.getImageVariantList();
            variants.clear();
            for (Variant v : imVariants) {
                if (v.getScale() != 1 || OutputFormat.WEBP != v.getFormat() || outputFormat.getSelectedItem() != OutputFormat.WEBP) {
                    variants.add(v);
                }
            }
            imageVariants.dataChanged();
        }

        /**
         * Returns this so presets can be built in one chained expression, as in the variantPresets
         * initialiser.
         */
        public VariantPreset thumbs(Variant... thVariants) {
            this.thVariants = thVariants;
            return this;
        }

        /**
         * Same chaining as thumbs, for the image variant array.
         */
        public VariantPreset images(Variant... imVariants) {
            this.imVariants = imVariants;
            return this;
        }
    }

    @Text("ui.scalingMethod")
    ControlPanel scalingMethodPanel = new ControlPanel();
    @Text("ui.copyrightEmbeddingPanel")
    ControlPanel copyrightEmbeddingPanel = new ControlPanel();
    @Text("edit.creator")
    @ToolTipText("edit.creatorToolTip")
    private JLabel creatorLabel = new JLabel();
    @ToolTipText("edit.creatorToolTip")
    JTextField creator = new JSmartTextField(20).spelling();
    @Text("edit.rights")
    @ToolTipText("edit.rightsToolTip")
    private JLabel rightsLabel = new JLabel();
    @ToolTipText("edit.rightsToolTip")
    JTextField rights = new JSmartTextField(20).spelling();
    @Text("edit.rightsURL")
    private JLabel rightsURLLabel = new JLabel();
    JTextField rightsURL = new JSmartTextField(20);
    @Text("ui.overrideExisting")
    JCheckBox overrideExistingCopyright = new JCheckBox();

    ControlPanel thumbnailLayoutPanel = new ControlPanel();
    ControlPanel imagesAdvancedPanel = new ControlPanel();
    JLabel imageBackgroundColorLabel = new JLabel();
    JColorSelector imageBackgroundColor = new JColorSelector(new JTextField(6));
    JCheckBox superimposeFilmIcon = new JCheckBox();
    JLabel colsLabel = new JLabel();
    JTextField cols = new JSmartTextField(4);
    JLabel rowsLabel = new JLabel();
    JTextField rows = new JSmartTextField(4);
    ControlPanel imageOrderingPanel = new ControlPanel();
    ControlPanel homepageLinkingPanel = new ControlPanel();
    ControlPanel creditLinksPanel = new ControlPanel();
    JComboBox imageOrdering = new JComboBox();
    JCheckBox reverseOrder = new JCheckBox();
    JCheckBox directoriesFirst = new JCheckBox();
    JLabel qualityPercentLabel = new JLabel();
    JLabel qualityPercentWebPLabel = new JLabel();
    /**
     * Starts at 75, ranges 0 to 100 in steps of 5; init shows qualityPercentWarning for values
     * above 90.
     */
    JSpinner qualityPercent = new JSpinner(new SpinnerNumberModel(75, 0, 100, 5));
    /**
     * Starts at 60, ranges 0 to 100 in steps of 5; init shows webPQualityPercentWarning for values
     * above 80.
     */
    JSpinner qualityPercentWebP = new JSpinner(new SpinnerNumberModel(60, 0, 100, 5));
    /**
     * Both warnings are shown or hidden by StateMonitor listeners set up in init.
     */
    private JLabel qualityPercentWarning = new JSilentLabel(Icons.small("warning-1"));
    private JLabel webPQualityPercentWarning = new JSilentLabel(Icons.small("warning-1"));
    JLabel sharpenPercentLabel = new JLabel();
    JSpinner sharpenPercent = new JSpinner(new SpinnerNumberModel(50, 0, 100, 5));
    JCheckBox forceProcessing = new JCheckBox();
    JCheckBox forceJPEGThumbs = new JCheckBox();
    JCheckBox forceJPEGImages = new JCheckBox();
    @Text("ui.outputFormat")
    JLabel outputFormatLabel = new JLabel();
    /**
     * Its selection drives the warning icon next to it, the texts of the two force-JPEG boxes, and
     * which full-size WEBP variants a preset keeps.
     */
    JComboBox outputFormat = new JComboBox(OutputFormat.values());
    @ToolTipText("ui.writeWebPWarning")
    JLabel outputFormatWarning = new JSilentLabel(Icons.small("warning-1"));
    JCheckBox disableColorSubsampling = new JCheckBox();
    /**
     * Filled by setTexts from ImageScaler's names; the listener in init enables the custom type
     * controls only while the item at index 2 is selected.
     */
    JComboBox scalingMethod = new JComboBox();
    @Text("opt.custom")
    JLabel smoothScalingTypeLabel = new JLabel();
    JComboBox smoothScalingType = new JComboBox(CustomScaler.Type.values());

    JCheckBox acceleratedScaling = new JCheckBox();
    JCheckBox keepMetaData = new JCheckBox();
    JCheckBox keepXmpData = new JCheckBox();
    JCheckBox mediaRSS = new JCheckBox();
    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
    JCheckBox generateJSON = new JCheckBox();

    ControlPanel commentSourcesPanel = new ControlPanel();
    JCheckBox readXmp = new JCheckBox();
    JCheckBox textFileComment = new JCheckBox();
    JCheckBox jpegComment = new JCheckBox();
    JCheckBox iptcCaption = new JCheckBox();
    JCheckBox exifUserComment = new JCheckBox();
    JCheckBox exifImageDescription = new JCheckBox();

    JDatePatternComboBox dateFormat = new JDatePatternComboBox();
    JLabel dateFormatLabel = new JLabel();
    @Text("ui.dateAndTimePatterns")
    JLinkLabel dateAndTimePatternsLink = new JLinkLabel("http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html", "");
    JTextField indexPageName = new JTextField(20);
    JLabel indexPageNameLabel = new JLabel();
    JLabel titleSourceLabel = new JLabel();
    JComboBox titleSource = new JComboBox(TitleSource.values());
    JCheckBox metaData = new JCheckBox();
    JCheckBox updatedDirsOnly = new JCheckBox();
    JCheckBox excludeByDefault = new JCheckBox();
    JCheckBox useThumbForFolderIcon = new JCheckBox();
    JLabel dateExampleLabel = new JLabel();
    JTextField pageExtension = new JTextField(20);
    JLabel pageExtensionLabel = new JLabel();
    JTextField thumbnailDirectory = new JTextField(20);
    JLabel thumbnailDirectoryLabel = new JLabel();
    JTextField closeupDirectory = new JTextField(20);
    JLabel closeupDirectoryLabel = new JLabel();
    JTextField slideDirectory = new JTextField(20);
    JLabel slideDirectoryLabel = new JLabel();
    JTextField thumbnailPrefix = new JTextField(20);
    JLabel thumbnailPrefixLabel = new JLabel();
    JTextField closeupPrefix = new JTextField(20);
    JLabel closeupPrefixLabel = new JLabel();
    JCheckBox includeDirectories = new JCheckBox();
    JLabel encodingLabel = new JLabel();
    JComboBox textEncoding = new JComboBox(Msg.getCharsetNames());
    JCheckBox writeUTF8 = new JCheckBox();
    JScrollPane userVariablesScrollPane = new JScrollPane();
    JLabel ignorePatternLabel = new JLabel();
    JTextField ignorePattern = new JSmartTextField(16);
    JCheckBox widgetInjection = new JCheckBox();

    private PropertyChangeListener changeListener;

    /**
     * Order matters: init builds and lays out every panel before populateWithDefaultTabs adds them
     * as tabs. The menu shortcut plus R runs the frame's reload skin action while the dialog has
     * focus.
     */
    JSettingsWindow(MileNixFrame frame) {
        super(frame);
        parent = frame;
        init();
        populateWithDefaultTabs();

        ((JComponent) this.getContentPane()).registerKeyboardAction(
        parent.actions.reloadSkinAction,
        KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
        JComponent.WHEN_IN_FOCUSED_WINDOW
        );
        // Created last, once every control exists, including widgetInjection with its
        // LICENSED_ONLY client property.
        new LicensedOnlyMask(this);
    }

    /**
     * Showing the dialog without a valid license also opens the free version dialog, queued with
     * invokeLater so it runs after the current event; hiding never triggers it.
     */
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (b && !MileNixContext.getInstance().getLicenseManager().isLicenseValid()) {
            SwingUtilities.invokeLater(() -> {
                FreeVersionDialogs fd = new FreeVersionDialogs(parent.context);
                fd.showOnSettings();
            });
        }
    }

    /**
     * Formats the current time with the pattern typed in the date format box, or with
     * SimpleDateFormat's locale default when the box is empty. An invalid pattern makes
     * SimpleDateFormat throw IllegalArgumentException, which is swallowed, so the label then shows
     * only the example prefix.
     */
    private void updateDateExample() {
        String dateString = "";
        try {
            DateFormat f;
            // An empty box falls through to the default pattern, which init also shows as the
            // box's background text.
            if (dateFormat.getEditorComponent().getText().length() > 0) {
                f = new SimpleDateFormat(dateFormat.getEditorComponent().getText());
            } else {
                f = new SimpleDateFormat();
            }
            dateString = f.format(new Date());
        } catch (IllegalArgumentException ae) {
        }
        // Typing "yyyy-MM-dd" here gives a label ending in today's date in that form.
        dateExampleLabel.setText(Msg.get("ui.example") + ": " + dateString);
    }

    /**
     * Shrinks the font by 2 points but not below 10: 13 becomes 11, 11 becomes 10, and a 9 point
     * font is raised to 10.
     */
    private static void makeSmaller(JComponent comp) {
        float s = comp.getFont().getSize2D() - 2.0f;
        if (s < 10) {
            s = 10.0f;
        }
        comp.setFont(comp.getFont().deriveFont(s));
    }

    /**
     * Runs once from the constructor: wires listeners between controls, builds every nested panel,
     * adds the images and advanced sub-tabs, creates the OK and Apply actions and the search
     * field, and maps panels to help topics. The top-level tabs themselves are added afterwards by
     * populateWithDefaultTabs.
     */
    private void init() {
        Msg.maintainTranslated(this);
        colsLabel.setLabelFor(cols);
        thumbSizeLabel.setLabelFor(thumbSize);
        imageSizeLabel.setLabelFor(imageSize);
        // Text such as "4a", "3.5" or an empty field fails the check, and by InputVerifier's rules
        // focus then stays in cols.
        cols.setInputVerifier(new NumericVerifier());
        // On every language change the date box's background text becomes the new locale's default
        // pattern, and the example is redrawn with it.
        Config.getConfig().bind("language", pce -> {
            dateFormat.getEditorComponent().setBackgroundText(new SimpleDateFormat().toPattern());
            updateDateExample();
        });
        // Keeps the example label in step with each edit of the pattern.
        dateFormat.getEditorComponent().onChange(de -> {
            updateDateExample();
        });
        // The model is wrapped after the constructor has filled it, so SmartComboBoxModel
        // delegates to a model that already holds the size list.
        imageSize.setEditable(true);
        imageSize.setModel(new SmartComboBoxModel(imageSize));
        imageSize.setEditor(new DimensionComboBoxEditor());
        // Same editable, wrapped and formatted setup as imageSize.
        thumbSize.setEditable(true);
        thumbSize.setModel(new SmartComboBoxModel(thumbSize));
        thumbSize.setEditor(new DimensionComboBoxEditor());
        rowsLabel.setLabelFor(rows);
        linkOriginals.setActionCommand("LinkOriginals");
        // Choosing direct links to originals also ticks copyOriginals; choosing another option
        // later leaves that box as it is.
        linkOriginals.addActionListener(e -> {
            copyOriginals.setSelected(true);
        });
        linkOriginalsViaScaled.setActionCommand("LinkOriginalsViaScaled");
        linkScaled.setActionCommand("LinkScaled");
        // Default linking choice, selected before the buttons join the group so the group starts
        // with it.
        linkScaled.setSelected(true);
        // One listener shared by the three linking buttons and the slides box, so the guide
        // follows each of them.
        ActionListener linkingGuideListener = e -> {
            updateLinkingGuide();
        };
        linkScaled.addActionListener(linkingGuideListener);
        linkOriginalsViaScaled.addActionListener(linkingGuideListener);
        linkOriginals.addActionListener(linkingGuideListener);
        slides.addActionListener(linkingGuideListener);
        // The warning appears each time the box is ticked, not when it is unticked.
        keepMetaData.addActionListener(e -> {
            if (keepMetaData.isSelected()) {
                JOptionPane.showMessageDialog(JSettingsWindow.this,
                        Msg.get("ui.keepMetaDataWarning"), Msg.get("ui.keepMetaDataInfo"),
                        JOptionPane.WARNING_MESSAGE);
            }
        });
        // The icon is shown for every format except JPEG and follows each action event of the box.
        outputFormat.addActionListener(ae -> {
            outputFormatWarning.setVisible(outputFormat.getSelectedItem() != OutputFormat.JPEG);
        });
        // The warning dialog goes through StateMonitor's onUserChange hook, separately from the
        // icon listener above.
        StateMonitor.monitoring(outputFormat)
                .onUserChange(src -> {
                    if (outputFormat.getSelectedItem() != OutputFormat.JPEG) {
                        JOptionPane.showMessageDialog(JSettingsWindow.this,
                                Msg.get("ui.outputFormatWarning"), Msg.get("ui.outputFormat"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                });
        // Shown only when the box becomes ticked.
        excludeBacklinks.addActionListener(e -> {
            if (excludeBacklinks.isSelected()) {
                JOptionPane.showMessageDialog(JSettingsWindow.this,
                        Msg.get("ui.excludeBacklinksInfo"), Msg.get("ui.excludeBacklinks"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        });

        if (Platform.isMac()) {
            pagesPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }

        // Index 2 enables the custom type controls; any other index, including -1 while the box is
        // still empty before setTexts fills it, disables them.
        new StateMonitor(scalingMethod) {
            public void onChange() {
                boolean custom = (scalingMethod.getSelectedIndex() == 2);
                smoothScalingTypeLabel.setEnabled(custom);
                smoothScalingType.setEnabled(custom);
            }
        }.done();

        // Ties the image size and image variant controls to linkOriginals through
        // ComponentUtilities.whenSelectedDisable, in the same way creditText is tied to
        // excludeBacklinks below.
        ComponentUtilities.whenSelectedDisable(linkOriginals,
                imageSizeLabel, imageSize, imageVariantsLabel, imageVariants);
        ComponentUtilities.whenSelectedDisable(excludeBacklinks,    // Toggled properties
                creditText);    // Properties to disable

        // Only buttons added to the group exclude each other; linkScaled keeps its earlier
        // selection.
        imageLinking.add(linkScaled);
        imageLinking.add(linkOriginals);
        imageLinking.add(linkOriginalsViaScaled);

        // Guide image first, then the three linking choices, then the slides and copy originals
        // boxes, with the whole group nested into pagesPanel.
        imageLinkingPanel.add("br", linkingGuide);
        imageLinkingPanel.add("p hfill", linkScaled);
        imageLinkingPanel.add("br hfill", linkOriginals);
        imageLinkingPanel.add("br hfill", linkOriginalsViaScaled);
        imageLinkingPanel.add("p hfill", slides);
        imageLinkingPanel.add("br hfill", copyOriginals);
        pagesPanel.add("br", imageLinkingPanel);

        // Groups the thumbnail layout and image ordering panels under a PercentLayout before both
        // go into pagesPanel as one component.
        ControlPanel cp = new ControlPanel();
        cp.setLayout(new PercentLayout(1, 9));
        thumbnailLayoutPanel.add("br", colsLabel);
        thumbnailLayoutPanel.add("tab", cols);
        thumbnailLayoutPanel.add("br", rowsLabel);
        thumbnailLayoutPanel.add("tab", rows);
        cp.add(thumbnailLayoutPanel);

        imageOrderingPanel.add("hfill", imageOrdering);
        imageOrderingPanel.add("p hfill", reverseOrder);
        imageOrderingPanel.add("br hfill", directoriesFirst);
        cp.add(imageOrderingPanel);
        pagesPanel.add(cp);

        homepageLinkingPanel.add("label", homepageAddressLabel);
        homepageLinkingPanel.add("tab", homepageAddress);
        homepageLinkingPanel.add("br label", homepageLinkTextLabel);
        homepageLinkingPanel.add("tab", homepageLinkText);
        pagesPanel.add("br", homepageLinkingPanel);
        creditLinksPanel.add(excludeBacklinks);
        creditLinksPanel.add("br label", creditTextLabel);
        creditLinksPanel.add("tab hfill", creditText);
        pagesPanel.add("br", creditLinksPanel);

        // Radio buttons changed through setSelected fire no action events, so the guide is
        // refreshed each time pagesPanel is shown to match selections set by code while it was
        // hidden.
        pagesPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                updateLinkingGuide();
            }
        });

        if (Platform.isMac()) {
            imagesGeneralPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }
        // The cast relies on the int-based SpinnerNumberModel holding Integer values; 95 shows the
        // warning, 90 hides it.
        StateMonitor.monitoring(qualityPercent)
                .onChange(c -> {
                    qualityPercentWarning.setVisible((int) qualityPercent.getValue() > 90);
                });
        // WebP uses a lower limit: 85 shows the warning, 80 hides it.
        StateMonitor.monitoring(qualityPercentWebP)
                .onChange(c -> {
                    webPQualityPercentWarning.setVisible((int) qualityPercentWebP.getValue() > 80);
                });
        // Scaling method row on top, then sharpen and the two quality spinners, each followed by a
        // percent label and, for quality, its warning icon.
        ControlPanel imageGenerationGroup = new ControlPanel();
        scalingMethodPanel.add(scalingMethod);
        scalingMethodPanel.add(Box.createHorizontalStrut(10));
        scalingMethodPanel.add(smoothScalingTypeLabel);
        scalingMethodPanel.add(smoothScalingType);
        imageGenerationGroup.add(scalingMethodPanel);
        imageGenerationGroup.add("br", sharpenPercentLabel);
        imageGenerationGroup.add(Group.horizontally(sharpenPercent, new JLabel("% ")));
        imageGenerationGroup.add("tab", qualityPercentLabel);
        imageGenerationGroup.add(Group.horizontally(qualityPercent, new JLabel("% ")));
        imageGenerationGroup.add(qualityPercentWarning);
        imageGenerationGroup.add("tab", qualityPercentWebPLabel);
        imageGenerationGroup.add(Group.horizontally(qualityPercentWebP, new JLabel("% ")));
        imageGenerationGroup.add(webPQualityPercentWarning);
        imagesGeneralPanel.add("br", imageGenerationGroup);
        // Thumbnail and image size boxes with their labels stacked above them, next to the
        // bounding box illustration.
        imageBoundsPanel.add(Group.vertically(thumbSizeLabel, thumbSize));
        imageBoundsPanel.add(Group.vertically(imageSizeLabel, imageSize));
        imageBoundsPanel.add("", new JLabel(bboxIcon));
        imagesGeneralPanel.add("br", imageBoundsPanel);

        imagesGeneralPanel.add("br", hiDPIThumbs);
        imagesGeneralPanel.add("tab", hiDPIImages);

        // Added disabled, so it is drawn greyed out.
        imagesGeneralPanel.add("p", noVariantSupportLabel);
        noVariantSupportLabel.setEnabled(false);

        variantsPanel.add(variantPresetsLabel);
        variantsPanel.add(variantPresets);
        variantsPanel.add("br", Group.vertically(thumbVariantsLabel, thumbVariants));
        variantsPanel.add(Group.vertically(imageVariantsLabel, imageVariants));
        // Each time the frame's binder reads settings, the editors are pointed at the engine's
        // current lists, so later edits and presets act on those same lists.
        parent.binder.onRead(() -> {
            thumbVariants.setData(parent.engine.getThumbVariantList());
            imageVariants.setData(parent.engine.getImageVariantList());
        });

        // The variants panel sits last in the general images tab.
        imagesGeneralPanel.add("br", variantsPanel);

        imagesAdvancedPanel.add("br", outputFormatLabel);
        imagesAdvancedPanel.add("tab", outputFormat);
        imagesAdvancedPanel.add(outputFormatWarning);

        imagesAdvancedPanel.add("br", forceProcessing);
        imagesAdvancedPanel.add("br", forceJPEGThumbs);
        imagesAdvancedPanel.add("br", forceJPEGImages);
        imagesAdvancedPanel.add("br", disableColorSubsampling);
        imagesAdvancedPanel.add("br", acceleratedScaling);
        imagesAdvancedPanel.add("br", superimposeFilmIcon);
        imagesAdvancedPanel.add("br", imageBackgroundColorLabel);
        // The colour selector and its text field are added as two separate components on the same
        // row.
        imagesAdvancedPanel.add(imageBackgroundColor);
        imagesAdvancedPanel.add(imageBackgroundColor.getTextComponent());

        copyrightEmbeddingPanel.add("label", creatorLabel);
        copyrightEmbeddingPanel.add("tab", creator);
        copyrightEmbeddingPanel.add("br label", rightsLabel);
        copyrightEmbeddingPanel.add("tab", rights);
        copyrightEmbeddingPanel.add("br label", rightsURLLabel);
        copyrightEmbeddingPanel.add("tab", rightsURL);
        copyrightEmbeddingPanel.add("br label", overrideExistingCopyright);
        imagesAdvancedPanel.add("p", copyrightEmbeddingPanel);

        // Keeps both force-JPEG boxes naming the selected format, with the same messages setTexts
        // uses.
        StateMonitor.monitoring(outputFormat).onChange(src -> {
            forceJPEGThumbs.setText(Msg.get("ui.forceJPEGThumbs", outputFormat.getSelectedItem()));
            forceJPEGThumbs.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip", outputFormat.getSelectedItem()));
            forceJPEGImages.setText(Msg.get("ui.forceJPEGImages", outputFormat.getSelectedItem()));
            forceJPEGImages.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip", outputFormat.getSelectedItem()));
        });
        sharpenPercentLabel.setLabelFor(sharpenPercent);

        // The images tab holds two sub-tabs: general and advanced.
        imagesPanel.setBorder(BorderFactory.createEmptyBorder(12, 9, 6, 9));
        imagesPanel.addTab(Msg.get("ui.mainPanel"), Icons.small("general"), imagesGeneralPanel);
        imagesPanel.addTab(Msg.get("ui.advancedPanel"), Icons.small("wrench"), imagesAdvancedPanel);

        // Editable, so a charset name not offered in the list can be typed.
        textEncoding.setEditable(true);
        dateFormatLabel.setLabelFor(dateFormat);
        indexPageNameLabel.setLabelFor(indexPageName);

        // Both labels under the date box use the smaller font from makeSmaller.
        makeSmaller(dateExampleLabel);
        makeSmaller(dateAndTimePatternsLink);
        pageExtensionLabel.setLabelFor(pageExtension);

        // The naming fields from here to closeupPrefix are created disabled, and nothing in this
        // class enables them.
        thumbnailDirectoryLabel.setLabelFor(thumbnailDirectory);
        thumbnailDirectoryLabel.setEnabled(false);
        thumbnailDirectory.setEnabled(false);
        closeupDirectoryLabel.setLabelFor(closeupDirectory);
        closeupDirectoryLabel.setEnabled(false);
        closeupDirectory.setEnabled(false);

        slideDirectoryLabel.setLabelFor(slideDirectory);
        slideDirectoryLabel.setEnabled(false);
        slideDirectory.setEnabled(false);
        thumbnailPrefixLabel.setLabelFor(thumbnailPrefix);
        thumbnailPrefixLabel.setEnabled(false);
        thumbnailPrefix.setEnabled(false);
        closeupPrefixLabel.setLabelFor(closeupPrefix);
        closeupPrefixLabel.setEnabled(false);
        closeupPrefix.setEnabled(false);
        // excludeBacklinks needs a valid license or old donor status; widgetInjection needs a
        // valid license.
        LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
        excludeBacklinks.setEnabled(mgr.isLicenseValid() || mgr.isOldDonor());
        widgetInjection.setEnabled(mgr.isLicenseValid());
        // Marks the box for LicensedOnlyMask, which the constructor creates after init.
        widgetInjection.putClientProperty(LicensedOnlyMask.LICENSED_ONLY, Boolean.TRUE);
        if (!mgr.isLicenseValid())// Always on without a valid license
        {
            widgetInjection.setSelected(true);
        }

        // Repeats the startup checks whenever the license manager reports a change; if a license
        // becomes valid, widgetInjection is enabled but stays ticked until it is changed by hand.
        mgr.addPropertyChangeListener(evt -> {
            LicenseManager mgr1 = MileNixContext.getInstance().getLicenseManager();
            excludeBacklinks.setEnabled(mgr1.isLicenseValid() || mgr1.isOldDonor());
            widgetInjection.setEnabled(mgr1.isLicenseValid());
            if (!mgr1.isLicenseValid())// Always on without a valid license
            {
                widgetInjection.setSelected(true);
            }
        });

        // The advanced tab holds the general, metadata, naming, variables and notes sub-tabs,
        // added in that order below.
        advancedPanel.setBorder(BorderFactory.createEmptyBorder(12, 9, 6, 9));

        advGeneralPanel.add("p label", encodingLabel);
        advGeneralPanel.add("tab", textEncoding);
        advGeneralPanel.add("hfill", writeUTF8);
        advGeneralPanel.add("br label", dateFormatLabel);
        advGeneralPanel.add("tab", dateFormat);
        advGeneralPanel.add(dateAndTimePatternsLink);
        advGeneralPanel.add("br tab", dateExampleLabel);
        advGeneralPanel.add("br label", ignorePatternLabel);
        advGeneralPanel.add("tab", ignorePattern);
        advGeneralPanel.add("br label", directoryChainingLabel);
        advGeneralPanel.add("tab", directoryChaining);
        advGeneralPanel.add("br hfill", subdirs);
        advGeneralPanel.add("br hfill", updatedDirsOnly);
        advGeneralPanel.add("br hfill", includeDirectories);
        advGeneralPanel.add("br hfill", useThumbForFolderIcon);
        advGeneralPanel.add("br hfill", excludeByDefault);
        advancedPanel.addTab(Msg.get("ui.mainPanel"), advGeneralPanel);

        advMetadataPanel.add("br", commentSourcesPanel);
        advMetadataPanel.add("p", titleSourceLabel);
        advMetadataPanel.add(titleSource);
        advMetadataPanel.add("p hfill", metaData);
        advMetadataPanel.add("br hfill", keepMetaData);
        advMetadataPanel.add("br hfill", keepXmpData);
        advMetadataPanel.add("br hfill", widgetInjection);
        advMetadataPanel.add("br hfill", mediaRSS);
        advMetadataPanel.add("br hfill", generateJSON);
        advancedPanel.addTab(Msg.get("ui.metadataPanel"), advMetadataPanel);

        advNamingPanel.add("p hfill label", indexPageNameLabel);
        advNamingPanel.add("tab", indexPageName);
        advNamingPanel.add("br hfill label", pageExtensionLabel);
        advNamingPanel.add("tab", pageExtension);
        advNamingPanel.add("br hfill label", thumbnailDirectoryLabel);
        advNamingPanel.add("tab", thumbnailDirectory);
        advNamingPanel.add("br hfill label", closeupDirectoryLabel);
        advNamingPanel.add("tab", closeupDirectory);
        advNamingPanel.add("br hfill label", slideDirectoryLabel);
        advNamingPanel.add("tab", slideDirectory);
        advNamingPanel.add("br hfill label", thumbnailPrefixLabel);
        advNamingPanel.add("tab", thumbnailPrefix);
        advNamingPanel.add("br hfill label", closeupPrefixLabel);
        advNamingPanel.add("tab", closeupPrefix);
        advancedPanel.addTab(Msg.get("ui.namingPanel"), advNamingPanel);

        commentSourcesPanel.add("hfill", readXmp);
        commentSourcesPanel.add("br hfill", textFileComment);
        commentSourcesPanel.add("br hfill", jpegComment);
        commentSourcesPanel.add("br hfill", iptcCaption);
        commentSourcesPanel.add("br hfill", exifUserComment);
        commentSourcesPanel.add("br hfill", exifImageDescription);

        // The table lives in the scroll pane's viewport, and the pane fills the centre of the
        // variables tab.
        userVariablesScrollPane.getViewport().add(userVariablesTable);
        // BorderLayout's centre still stretches the pane over the whole tab, so this small
        // preference only limits how much it adds to the dialog's preferred size.
        userVariablesScrollPane.setPreferredSize(new Dimension(50, 50));
        // On macOS the vertical scroll bar is always shown.
        if (Platform.isMac()) {
            userVariablesScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        }
        // BorderLayout lets the scroll pane take all the space inside the 9 pixel border.
        advUserVariablesPanel.setLayout(new BorderLayout());
        advUserVariablesPanel.add(userVariablesScrollPane, BorderLayout.CENTER);
        advUserVariablesPanel.setBorder(BorderFactory.createEmptyBorder(9, 9, 9, 9));
        advancedPanel.addTab(Msg.get("ui.varsPanel"), advUserVariablesPanel);

        // The notify box sits above the notes area, whose scroll pane fills the rest of the tab.
        notesPanel.add(notifyNotes);
        notes.setWrapStyleWord(true);
        notes.setLineWrap(true);
        notesPanel.add("br hfill vfill", new JScrollPane(notes));
        advancedPanel.addTab(Msg.get("ui.notesPanel"), notesPanel);

        skinSettingsPanel.setLayout(new BorderLayout());

        // Records the newly selected panel and fires skin hidden when leaving the skin tab or skin
        // displayed when entering it; inside this anonymous class, this is the listener, which
        // becomes the event source.
        buttonBarPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Component previousPanel = currentPanel;
                currentPanel = buttonBarPane.getSelectedComponent();
                // The hidden check comes first, so leaving the skin tab fires only the hidden
                // event.
                if (previousPanel == skinSettingsPanel) {
                    parent.fireSkinUIHidden(new MileNixEvent(this));
                } else if (currentPanel == skinSettingsPanel) {
                    parent.fireSkinUIDisplayed(new MileNixEvent(this));
                }
            }
        });

        // The button bar fills the centre of the content pane.
        Container c = getContentPane();
        c.add(buttonBarPane, BorderLayout.CENTER);

        // The OK action hides the dialog first and then applies the same steps as Apply.
        Action closeAction = new AbstractAction(Msg.get("ok")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                // The comparison is an exact string match, so "/photos" and "/photos/" count as a
                // change and make the frame rebuild its view before applying settings.
                if (!JSettingsWindow.this.generalPanel.directory.getText().equals(parent.engine.getDirectory())) {
                    // directory has changed
                    parent.initView();
                }
                parent.applySettings();
            }

        };
        // Each time the dialog is shown, the frame's current project settings are kept as the
        // previous ones; a failure is logged at SEVERE and the dialog still opens.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                try {
                    parent.setPreviousProjectSettings(parent.getProjectSettings());
                } catch (Exception ex) {
                    Logger.getLogger(JSettingsWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // Same directory check and applySettings call as the OK action, but the dialog stays open.
        Action applySettingsAction = new AbstractAction(Msg.get("filters.filterManager.apply")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!JSettingsWindow.this.generalPanel.directory.getText().equals(parent.engine.getDirectory())) {
                    // directory has changed
                    parent.initView();
                }
                parent.applySettings();
            }

        };

        addAction(applySettingsAction);
        registerActions(closeAction);
        // The search field gets a tooltip, an icon and a font 2 points larger than its default.
        JIconTextField searchField = new JIconTextField(8);
        searchField.setToolTipText(Msg.get("ui.searchToolTip"));
        searchField.setIcon(Icons.small("btn-view"));
        searchField.setFont(searchField.getFont().deriveFont(searchField.getFont().getSize2D() + 2.0f));
        // SearchSupport searches the controls in the dialog's content pane, the button bar and
        // every tab in it.
        new SearchSupport(searchField, new UITarget.Provider(getContentPane()));
        JPanel slack = buttonBarPane.getSlackPanel();
        slack.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        Box searchAndHelp = Box.createHorizontalBox();
        searchAndHelp.add(searchField);
        ((JComponent) this.getContentPane()).registerKeyboardAction(new LambdaAction(ae -> {
            // Ctrl plus Space moves focus to the search field from anywhere in the dialog.
            searchField.requestFocusInWindow();
        }),
                KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW
        );
        // A 4 pixel gap separates the search field from the help button added below.
        searchAndHelp.add(Box.createHorizontalStrut(4));
        // The box goes into the north of the button bar's slack panel; the help button is added to
        // it afterwards, which still places it inside the same box.
        slack.add(searchAndHelp, BorderLayout.NORTH);
        ContextHelp help = ContextHelp.getInstance();
        // The help button comes from this dialog's help context.
        searchAndHelp.add(help.getContext(this).getHelpButton());
        // Each panel is mapped to a help topic path; a fragment after # names a section within a
        // page.
        help.add(generalPanel, "Settings/General");
        help.add(structurePanel, "Settings/Structure");
        help.add(pagesPanel, "Settings/Pages");
        help.add(imagesPanel, "Settings/Images");
        help.add(imagesAdvancedPanel, "Settings/Images#Advanced");
        help.add(videosPanel, "Settings/Videos");
        help.add(imageEffectsPanel, "Settings/Effects");
        help.add(widgetsPanel, "Settings/Widgets");
        help.add(advancedPanel, "Settings/Advanced");
        help.add(advGeneralPanel, "Settings/Advanced#General");
        help.add(advMetadataPanel, "Settings/Advanced#Metadata");
        help.add(advNamingPanel, "Settings/Advanced#Naming");
        help.add(advancedPanel, "Settings/Advanced");
        help.add(advUserVariablesPanel, "Settings/Advanced#UserVariables");
        help.add(notesPanel, "Settings/Advanced#Notes");
    }

    /**
     * Both panels receive the same album object.
     */
    public void setAlbumObject(AlbumObject root) {
        generalPanel.setAlbumObject(root);
        imageEffectsPanel.setAlbumObject(root);
    }

    /**
     * True only while the skin tab is the selected tab of the button bar.
     */
    boolean isSkinUISelected() {
        return buttonBarPane.getSelectedComponent() == skinSettingsPanel;
    }

    /**
     * Lock shared by the three setSkinUI overloads and getSkinUI, so skinUIHolder is never seen
     * half replaced.
     */
    private final Object skinUIMonitor = new Object();

    /**
     * Replaces the skin tab's content with a Swing panel, or removes the skin tab when ui is null.
     * User variables are synced into the panel before skin variables, the tab is removed and added
     * again titled with the selected skin, and skinLoaded fires only for a non-null panel, after
     * the lock is released.
     */
    void setSkinUI(ControlPanel ui) {
        synchronized (skinUIMonitor) {
            // The old component is removed before any new one is added, so the skin panel never
            // holds two skin UIs.
            if (skinUIHolder.skinUI != null) {
                skinSettingsPanel.remove(skinUIHolder.skinUI);
                skinUIHolder.skinUI = null;
            }
            // Stored even when null, so getSkinUI and getSkinUIValues report no skin UI after a
            // null call.
            skinUIHolder.ui = ui;
            if (ui != null) {
                // Sync variables into the UI before the panel is added
                PropertyBinder.syncUI(new HashMap<>(parent.engine.getUserVariables()),
                        ui);
                // Skin variables are synced after the user variables.
                PropertyBinder.syncUI(parent.engine.getSkinVariables(), ui);
                // Added to the panel only after both syncs, as the comment above requires.
                skinSettingsPanel.add(ui);
                ContextHelp.getInstance().addTree(ui);
                skinUIHolder.skinUI = ui;
            }
            // The tab is always removed and the skin settings action disabled; both are restored
            // below only when there is a UI to show.
            buttonBarPane.remove(skinSettingsPanel);
            parent.actions.skinSettingsAction.setEnabled(false);
            // Re-adding the tab after the removal above lets its title follow the currently
            // selected skin.
            if (ui != null) {
                buttonBarPane.addTab(parent.mainSettingsPanel.getSelectedSkin(), Icons.get("skin-settings-1", 32),
                        skinSettingsPanel);
                buttonBarPane.validate();
                parent.actions.skinSettingsAction.setEnabled(true);
            }
        }
        // Outside the synchronized block, so listeners run without holding skinUIMonitor.
        if (ui != null) {
            parent.fireSkinLoaded();
        }
    }

    /**
     * Replaces the skin tab's content with a JavaFX root wrapped in a new JFXPanel, or removes the
     * skin tab when root is null. The scene is built and synced on the JavaFX thread while this
     * thread waits on a latch. Unlike the other overloads, this one also brings the skin tab to
     * the front and fires skinLoaded while still holding the lock.
     */
    void setSkinUI(Parent root) {
        synchronized (skinUIMonitor) {
            // Only the null case clears skinUIHolder.skinUI here; a non-null root overwrites it
            // with the new JFXPanel below.
            if (skinUIHolder.skinUI != null) {
                skinSettingsPanel.remove(skinUIHolder.skinUI);
            }
            if (root == null) {
                skinUIHolder.skinUI = null;
            }
            skinUIHolder.ui = root;
            buttonBarPane.remove(skinSettingsPanel);
            parent.actions.skinSettingsAction.setEnabled(false);
            if (root != null) {
                // A fresh JFXPanel per call, so nothing from the previous skin's scene is carried
                // over.
                JFXPanel fxPanel = new JFXPanel();
                skinUIHolder.skinUI = fxPanel;
                skinSettingsPanel.add(skinUIHolder.skinUI);
                // Counted down once by the JavaFX task in its finally block, so the wait below
                // ends whether the scene setup succeeds or throws.
                CountDownLatch latch = new CountDownLatch(1);
                // Scene creation and the FXBinder sync run on the JavaFX thread, which JavaFX
                // requires for nodes attached to a live scene.
                javafx.application.Platform.runLater(() -> {
                    // Runs on the JavaFX thread
                    try {
                        // The scene must exist before applyCss below can create the control skins.
                        Scene scene = new Scene(root);
                        fxPanel.setScene(scene);
                        // Creates the controls' skins, so that controls inside scroll, tab and
                        // titled panes are found.
                        root.applyCss();

                        // User variables go in as a copy and are synced before the skin variables,
                        // as in the Swing overload.
                        FXBinder.syncUI(new HashMap<>(parent.engine.getUserVariables()), root);
                        FXBinder.syncUI(parent.engine.getSkinVariables(), root);

                    } catch (Throwable t) {
                        // Any error is printed to standard error and the tab is still added
                        // afterwards.
                        t.printStackTrace(System.err);
                    } finally {
                        // In finally so the waiting thread is always released.
                        latch.countDown();
                    }
                });

                // Blocks until the JavaFX task has run; an interrupt is logged and the method goes
                // on to add the tab.
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                    Logger.getLogger(JSettingsWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (root != null) {
                buttonBarPane.addTab(parent.mainSettingsPanel.getSelectedSkin(), Icons.get("skin-settings-1", 32),
                        skinSettingsPanel);
                buttonBarPane.validate();
                parent.actions.skinSettingsAction.setEnabled(true);
                // Selects the skin tab straight away, which the button bar listener reports as
                // skin displayed.
                buttonBarPane.show(skinSettingsPanel);
            }
            if (root != null) {
                parent.fireSkinLoaded();
            }
        }

    }

    /**
     * Replaces the skin tab's content with a web browser component, or removes the skin tab when
     * ui is null. Both holder fields point at the same object here. An IOException from adding or
     * syncing is shown in an error dialog, and the tab is still added again.
     */
    void setSkinUI(JWebBrowser ui) {
        synchronized (skinUIMonitor) {
            if (skinUIHolder.skinUI != null) {
                skinSettingsPanel.remove(skinUIHolder.skinUI);
            }
            // Set before the null check, so a null call clears both fields.
            skinUIHolder.skinUI = ui;
            skinUIHolder.ui = ui;
            if (ui != null) {
                try {
                    skinSettingsPanel.add(ui);
                    ContextHelp.getInstance().addTree(ui);
                    // The user variable map is passed as is here, not copied as in the other two
                    // overloads.
                    WebBinder.syncUI(parent.engine.getUserVariables(), ui.getBrowser().getEngine());
                    WebBinder.syncUI(parent.engine.getSkinVariables(), ui.getBrowser().getEngine());
                } catch (IOException ex) {
                    // The error dialog is parented on the last selected panel, which may be null
                    // before any tab change.
                    Debug.showErrorDialog(currentPanel, ex);
                }
            }
            // Same remove, disable and re-add sequence as the Swing overload.
            buttonBarPane.remove(skinSettingsPanel);
            parent.actions.skinSettingsAction.setEnabled(false);
            if (ui != null) {
                buttonBarPane.addTab(parent.mainSettingsPanel.getSelectedSkin(), Icons.get("skin-settings-1", 32),
                        skinSettingsPanel);
                buttonBarPane.validate();
                parent.actions.skinSettingsAction.setEnabled(true);
            }
        }
        if (ui != null) {
            parent.fireSkinLoaded();
        }
    }

    /**
     * @return the skin UI as the skin made it (ControlPanel, JavaFX Parent or JWebBrowser), or null
     */
    Object getSkinUI() {
        synchronized (skinUIMonitor) {
            return skinUIHolder.ui;
        }
    }

    /**
     * Reads the values back from the skin UI, by control name. Empty without a skin UI.
     */
    Map<String, Object> getSkinUIValues() {
        // Read through getSkinUI, so the lock is held only while fetching the object, not while
        // reading values.
        Object ui = getSkinUI();
        Map<String, Object> values = new HashMap<>();
        // Pattern matching picks the reader by type; a ControlPanel skin is read here only if it
        // implements JComponentHolder, and property names are turned into string keys.
        if (ui instanceof JComponentHolder holder) {
            PropertyBinder.getProperties(holder).forEach((name, value) -> values.put(name.toString(), value));
        } else if (ui instanceof Parent root) {
            // FXBinder reads the JavaFX controls on the JavaFX thread and the caller waits for the
            // map.
            values.putAll(onFxThread(() -> FXBinder.getMap(root)));
        } else if (ui instanceof JWebBrowser browser) {
            // The web engine is read on the JavaFX thread as well, through the same helper.
            values.putAll(onFxThread(() -> WebBinder.getMap(browser.getBrowser().getEngine())));
        }
        return values;
    }

    /**
     * Runs {@code task} on the JavaFX thread and waits for its value.
     */
    private static <T> T onFxThread(Callable<T> task) {
        // FutureTask keeps the task's value or exception until get below collects it.
        FutureTask<T> f = new FutureTask<>(task);
        // Running inline matters: queuing with runLater and then blocking in get on the JavaFX
        // thread would wait forever, since the queued task could only run on that same thread.
        if (javafx.application.Platform.isFxApplicationThread()) {
            f.run();
        } else {
            javafx.application.Platform.runLater(f);
        }
        try {
            // Blocks the caller until the task has finished on the JavaFX thread.
            return f.get();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        } catch (ExecutionException ex) {
            // Unwraps the task's own exception, so the IllegalStateException carries the original
            // cause.
            throw new IllegalStateException(ex.getCause());
        }
    }

    /**
     * Chooses the guide icon from the slides box and the selected linking button. For example,
     * slides enabled and unticked with linkOriginalsViaScaled selected gives
     * thumbnailsScaledNoSlidesIcon, the same icon as linkScaled, while linkOriginals gives
     * thumbnailsOriginalsNoSlidesIcon.
     */
    private void updateLinkingGuide() {
        Icon icon = null;
        // A disabled slides box counts as slides being made, so only an enabled and unticked box
        // leads to the no-slides icons.
        if (slides.isSelected() || !slides.isEnabled()) {
            if (linkScaled.isSelected()) {
                icon = thumbnailsSlideIcon;
            } else if (linkOriginalsViaScaled.isSelected()) {
                icon = thumbnailsSlideOriginalIcon;
            } else if (linkOriginals.isSelected()) {
                icon = thumbnailsOriginalIcon;
            }
        } else {
            // Without slides, both scaled linking options share one icon.
            if (linkScaled.isSelected()) {
                icon = thumbnailsScaledNoSlidesIcon;
            } else if (linkOriginalsViaScaled.isSelected()) {
                icon = thumbnailsScaledNoSlidesIcon;
            } else if (linkOriginals.isSelected()) {
                icon = thumbnailsOriginalsNoSlidesIcon;
            }
        }
        // With no linking button selected the icon stays null and the label shows no image.
        linkingGuide.setIcon(icon);
    }

    /**
     * Adds the eight fixed top-level tabs in this order; the skin tab is added separately by
     * setSkinUI.
     */
    void populateWithDefaultTabs() {
        buttonBarPane.addTab(Msg.get("ui.mainPanel"), Icons.get("general-settings-1", 32), generalPanel);
        buttonBarPane.addTab(Msg.get("ui.structurePanel"), Icons.get("structure-settings-1", 32), structurePanel);
        buttonBarPane.addTab(Msg.get("ui.pagesPanel"), Icons.get("pages-settings-1", 32), pagesPanel);
        buttonBarPane.addTab(Msg.get("ui.imagesPanel"), Icons.get("images-settings-1", 32), imagesPanel);
        buttonBarPane.addTab(Msg.get("ui.effectsPanel"), Icons.get("filter-settings-1", 32), imageEffectsPanel);
        buttonBarPane.addTab(Msg.get("ui.videosPanel"), Icons.get("video-settings-1", 32), videosPanel);
        buttonBarPane.addTab(Msg.get("ui.widgetPanel"), Icons.get("widget-settings-1", 32), widgetsPanel);
        buttonBarPane.addTab(Msg.get("ui.advancedPanel"), Icons.get("advanced-settings-1", 32), advancedPanel);
    }

    /**
     * Applies translated texts to tabs, titles, labels and tooltips, and rebuilds the scaling
     * method and image ordering lists. Both lists are emptied and refilled, and adding to an empty
     * default combo model selects its first item, so any earlier selection in them is replaced by
     * the first entry.
     */
    void setTexts() {
        // renameTab skips any panel that is not currently a top-level tab.
        renameTab(generalPanel, Msg.get("ui.mainPanel"));
        renameTab(imagesPanel, Msg.get("ui.imagesPanel"));
        renameTab(pagesPanel, Msg.get("ui.pagesPanel"));
        renameTab(advancedPanel, Msg.get("ui.advancedPanel"));

        // Only these four advanced sub-tabs are renamed here.
        renameAdvancedTab(advGeneralPanel, Msg.get("ui.mainPanel"));
        renameAdvancedTab(advMetadataPanel, Msg.get("ui.metadataPanel"));
        renameAdvancedTab(advNamingPanel, Msg.get("ui.namingPanel"));
        renameAdvancedTab(advUserVariablesPanel, Msg.get("ui.varsPanel"));

        imageBoundsPanel.setTitle(Msg.get("ui.imageBoundsBorder"));
        imageBoundsPanel.setTitle(Msg.get("ui.imageBoundsBorder"));
        variantsPanel.setTitle(Msg.get("ui.variants"));
        variantsPanel.setToolTipText(Msg.get("ui.variantsToolTip"));
        imageOrderingPanel.setTitle(Msg.get("ui.imageOrderingBorder"));
        imageLinkingPanel.setTitle(Msg.get("ui.imageLinkingBorder"));

        thumbnailLayoutPanel.setTitle(Msg.get("ui.thumbnailLayoutBorder"));

        homepageLinkingPanel.setTitle(Msg.get("ui.homepageLinking"));
        creditLinksPanel.setTitle(Msg.get("ui.creditLinks"));

        subdirs.setText(Msg.get("ui.processSubdirectoriesCheckbox"));
        subdirs.setToolTipText(Msg.get("ui.processSubdirectoriesToolTip"));

        imageSizeLabel.setText(Msg.get("ui.imagesLabel"));
        colsLabel.setText(Msg.get("ui.columnsLabel"));
        thumbSizeLabel.setText(Msg.get("ui.thumbnailsLabel"));
        hiDPIThumbs.setText(Msg.get("ui.HiDPIThumbs"));
        hiDPIThumbs.setToolTipText(Msg.get("ui.HiDPIToolTip"));
        hiDPIImages.setText(Msg.get("ui.HiDPIImages"));
        hiDPIImages.setToolTipText(Msg.get("ui.HiDPIToolTip"));
        imageVariantsLabel.setText(Msg.get("ui.imagesLabel"));
        thumbVariantsLabel.setText(Msg.get("ui.thumbnailsLabel"));
        homepageAddressLabel.setText(Msg.get("ui.linkAddress"));
        homepageAddress.setBackgroundText(Msg.get("ui.linkAddressTemplate"));

        homepageLinkTextLabel.setText(Msg.get("ui.linkText"));
        imageBackgroundColorLabel.setText(Msg.get("ui.imageBackgroundColor"));
        imageBackgroundColor.setTitle(Msg.get("ui.imageBackgroundColor"));
        superimposeFilmIcon.setText(Msg.get("ui.superimposeFilmIcon"));
        imageSize.setToolTipText(Msg.get("ui.imageSizeToolTip"));
        thumbSize.setToolTipText(Msg.get("ui.thumbSizeToolTip"));
        slides.setText(Msg.get("ui.makeSlides"));
        slides.setToolTipText(Msg.get("ui.makeSlidesToolTip"));
        excludeBacklinks.setText(Msg.get("ui.excludeBacklinks"));
        excludeBacklinks.setToolTipText(Msg.get("ui.excludeBacklinksToolTip"));
        creditTextLabel.setText(Msg.get("ui.linkText"));

        rowsLabel.setText(Msg.get("ui.rows"));
        copyOriginals.setText(Msg.get("ui.copyOriginals"));
        copyOriginals.setToolTipText(Msg.get("ui.copyOriginalsToolTip"));
        linkOriginals.setText(Msg.get("ui.linkToOriginals"));
        linkOriginalsViaScaled
                .setText(Msg.get("ui.linkToOriginalsViaScaledImages"));
        linkScaled.setText(Msg.get("ui.linkToScaledImagesOnly"));
        // Emptying the box fires the scaling method listener, which disables the custom type
        // controls until index 2 is selected again.
        scalingMethod.removeAllItems();
        // Display titles for the three known scaler names; a name missing from this map is shown
        // as it is.
        Map<String, String> scalerTitles = new HashMap();
        scalerTitles.put("ScaleFast", Msg.get("ui.scaleFast"));
        scalerTitles.put("ScaleMedium", Msg.get("ui.scaleMedium"));
        scalerTitles.put("ScaleSmooth", Msg.get("ui.scaleSmooth"));
        // Each Item pairs the scaler name with its display title, in the order ImageScaler returns
        // the names.
        for (String methodName : ImageScaler.getScalerNames()) {
            String translated = scalerTitles.get(methodName);
            // An unknown scaler such as a custom one keeps its own name as the title.
            if (translated == null) {
                translated = methodName;
            }
            scalingMethod.addItem(new Item(methodName, translated));
        }
        // The first argument of each Item is the ordering key and the second its translated title.
        imageOrdering.removeAllItems();
        imageOrdering.addItem(new Item("OrderByDate", Msg.get("ui.dateOrdering")));
        imageOrdering.addItem(new Item("OrderByAddedDate", Msg.get("edit.addedDateOrdering")));
        imageOrdering.addItem(new Item("OrderByCameraDate", Msg.get("edit.cameraDateOrdering")));
        imageOrdering.addItem(new Item("OrderByName", Msg.get("ui.nameOrdering")));
        imageOrdering.addItem(new Item("OrderBySimpleName", Msg.get("ui.simpleNameOrdering")));

        // The tooltip is made of two messages joined with nothing in between.
        rows.setToolTipText(Msg.get("ui.rowsToolTip") + Msg.get("ui.rowsToolTip2"));
        reverseOrder.setText(Msg.get("ui.reverseOrder"));
        directoriesFirst.setText(Msg.get("ui.directoriesFirst"));
        directoriesFirst.setToolTipText(Msg.get("ui.directoriesFirstToolTip"));
        dateFormatLabel.setText(Msg.get("ui.dateFormat"));
        indexPageNameLabel.setText(Msg.get("ui.indexPageName"));
        titleSourceLabel.setText(Msg.get("ui.titleSource"));
        metaData.setText(Msg.get("ui.metaData"));
        metaData.setToolTipText(Msg.get("ui.metaDataToolTip"));
        updatedDirsOnly.setText(Msg.get("ui.updatedDirsOnly"));
        updatedDirsOnly
                .setToolTipText(Msg.get("ui.updatedDirsOnlyToolTip"));
        excludeByDefault.setText(Msg.get("ui.excludeByDefault"));
        excludeByDefault
                .setToolTipText(Msg.get("ui.excludeByDefaultToolTip"));
        useThumbForFolderIcon.setText(Msg.get("ui.useThumbForFolderIcon"));
        useThumbForFolderIcon
                .setToolTipText(Msg.get("ui.useThumbForFolderIconToolTip"));
        dateFormat
                .setToolTipText(Msg.get("ui.dateFormatTemplateToolTip"));
        ignorePatternLabel.setText(Msg.get("ui.ignorePattern"));
        commentSourcesPanel.setTitle(Msg.get("ui.commentSourcesBorder"));
        commentSourcesPanel.setToolTipText(Msg.get("ui.commentSourcesToolTip"));
        readXmp.setText(Msg.get("ui.readXmp"));
        readXmp.setToolTipText(Msg.get("ui.readXmpToolTip"));
        textFileComment.setText(Msg.get("ui.textFileComment"));
        jpegComment.setText(Msg.get("ui.jpegComment"));
        iptcCaption.setText(Msg.get("ui.iptcCaption"));
        exifUserComment.setText(Msg.get("ui.exifUserComment"));
        exifImageDescription.setText(Msg.get("ui.exifImageDescription"));

        ignorePattern.setToolTipText(Msg.get("ui.ignorePatternToolTip"));
        qualityPercentLabel.setText(Msg.get("ui.jpegQuality"));
        qualityPercentWarning.setToolTipText(Msg.get("ui.qualitySizeWarning"));
        webPQualityPercentWarning.setToolTipText(Msg.get("ui.qualitySizeWarning"));
        qualityPercentWebPLabel.setText(Msg.get("ui.webpQuality"));
        sharpenPercentLabel.setText(Msg.get("ui.sharpenAmount"));
        forceProcessing.setText(Msg.get("ui.forceProcessing"));
        forceProcessing
                .setToolTipText(Msg.get("ui.forceProcessingToolTip"));
        // Same format-dependent texts as the outputFormat listener in init, so they are right even
        // before that box changes.
        forceJPEGThumbs.setText(Msg.get("ui.forceJPEGThumbs", outputFormat.getSelectedItem()));
        forceJPEGThumbs.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip", outputFormat.getSelectedItem()));
        forceJPEGImages.setText(Msg.get("ui.forceJPEGImages", outputFormat.getSelectedItem()));
        forceJPEGImages.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip", outputFormat.getSelectedItem()));
        disableColorSubsampling.setText(Msg.get("ui.disableColorSubsampling"));
        disableColorSubsampling.setToolTipText(Msg.get("ui.disableColorSubsamplingToolTip"));
        acceleratedScaling.setText(Msg.get("ui.hardwareScaling"));
        acceleratedScaling.setToolTipText(Msg.get("ui.hardwareScalingToolTip"));
        keepMetaData.setText(Msg.get("ui.keepMetaDataInfo"));
        keepMetaData.setToolTipText(Msg.get("ui.metaDataToolTip"));
        keepXmpData.setText(Msg.get("ui.keepXmpData"));
        keepXmpData.setToolTipText(Msg.get("ui.keepXmpDataToolTip"));

        widgetInjection.setText(Msg.get("ui.widgetSupport"));
        mediaRSS.setText(Msg.get("ui.mediaRSS"));
        mediaRSS.setToolTipText(Msg.get("ui.mediaRSSToolTip"));
        qualityPercent.setToolTipText(Msg.get("ui.qualityPercentToolTip"));
        pageExtensionLabel.setText(Msg.get("ui.pageExtension"));
        thumbnailDirectoryLabel.setText(Msg.get("ui.thumbnailDirectory"));
        closeupDirectoryLabel.setText(Msg.get("ui.closeupDirectory"));
        slideDirectoryLabel.setText(Msg.get("ui.slideDirectory"));
        thumbnailPrefixLabel.setText(Msg.get("ui.thumbnailPrefix"));
        closeupPrefixLabel.setText(Msg.get("ui.closeupPrefix"));
        includeDirectories.setText(Msg.get("ui.includeDirectories"));
        userVariablesTable.setToolTipText(Msg.get("ui.userVariablesToolTip"));
        encodingLabel.setText(Msg.get("ui.encoding"));
        writeUTF8.setText(Msg.get("ui.writeUTF8"));
        writeUTF8.setToolTipText(Msg.get("ui.writeUTF8ToolTip"));
        textEncoding.setToolTipText(Msg.get("ui.textEncodingToolTip"));

        // Headers are set before the column widths, and the name column is then held between 60
        // and 100 pixels, preferring 100.
        userVariablesTable.setHeaderNames(Msg.get("ui.userVariablesNameColumn"),
                Msg.get("ui.userVariablesValueColumn"));
        // Column 0 is the name column named above; the value column keeps its default width.
        TableColumnModel cm = userVariablesTable.getColumnModel();
        cm.getColumn(0).setMinWidth(60);
        cm.getColumn(0).setPreferredWidth(100);
        cm.getColumn(0).setMaxWidth(100);
    }

    /**
     * Renames a top-level tab by its component; a component that is not a tab gives -1 and nothing
     * changes.
     */
    private void renameTab(JComponent comp, String newName) {
        int index = buttonBarPane.indexOfTab(comp);
        if (index != -1) {
            buttonBarPane.setTitleAt(index, newName);
        }
    }

    /**
     * Renames the first advanced sub-tab whose component is the same object as comp; with no match
     * nothing changes.
     */
    private void renameAdvancedTab(Component comp, String newName) {
        // A linear scan by identity, since the search matches the component itself.
        for (int i = 0; i < advancedPanel.getTabCount(); i++) {
            Component c = advancedPanel.getComponentAt(i);
            if (c == comp) {
                advancedPanel.setTitleAt(i, newName);
                break;
            }
        }

    }

    /**
     * Expects a selection; choosing "..." yields an empty string rather than null, because
     * SmartComboBoxModel stores "" for it.
     */
    String getImageSize() {
        return imageSize.getSelectedItem().toString();
    }

    /**
     * Passes through SmartComboBoxModel, so "..." becomes an empty selection; other strings such
     * as "800x800" are stored as given, even when not in the list.
     */
    void setImageSize(String size) {
        imageSize.setSelectedItem(size);
    }

    /**
     * Same contract as getImageSize, for the thumbnail box.
     */
    String getThumbsSize() {
        return thumbSize.getSelectedItem().toString();
    }

    /**
     * Same contract as setImageSize, for the thumbnail box.
     */
    void setThumbsSize(String size) {
        thumbSize.setSelectedItem(size);
    }

    /**
     * The three link getters read buttons of one ButtonGroup, so at most one of them returns true.
     */
    boolean isLinkScaled() {
        return linkScaled.isSelected();
    }

    boolean isLinkOriginals() {
        return linkOriginals.isSelected();
    }

    boolean isLinkOriginalsViaScaled() {
        return linkOriginalsViaScaled.isSelected();
    }

    boolean isCopyOriginals() {
        return copyOriginals.isSelected();
    }

    /**
     * Reads the same text field as the directory alias field, not the engine's stored directory.
     */
    String getDirectory() {
        return generalPanel.directory.getText();
    }

    /**
     * Read straight from the general panel's output directory field.
     */
    String getOutputDirectory() {
        return generalPanel.outputDirectory.getText();
    }

    /**
     * Accepts exactly what Integer.parseInt accepts: "12", "-3" and "+7" pass, while "3.5", "", "
     * 4" and "3000000000" fail.
     */
    static class NumericVerifier extends InputVerifier {

        @Override
        public boolean verify(JComponent input) {

            // Only valid on JTextField inputs; any other component type throws ClassCastException.
            JTextField tf = (JTextField) input;
            try {
                // The parsed value is discarded; only the success of parsing matters.
                Integer.parseInt(tf.getText());
            } catch (NumberFormatException ex) {
                return false;
            }
            return true;
        }
    }

    /**
     * Combo box editor whose text field formats sizes with DimensionFormatter.
     */
    private static class DimensionComboBoxEditor extends BasicComboBoxEditor {

        /**
         * Six columns fit sizes such as "2000x2000".
         */
        protected JTextField createEditorComponent() {
            JTextField editor = new JFormattedTextField(new DimensionFormatter());
            editor.setColumns(6);
            return editor;
        }

        /**
         * Round-trips the typed text through the formatter, so the item is the formatter's own
         * rendering of the parsed value; text it cannot parse falls back to the editor's raw item.
         */
        public Object getItem() {
            try {
                JFormattedTextField f = (JFormattedTextField) editor;
                // stringToValue and valueToString are paired here so the returned item is
                // normalised text rather than the parsed value itself.
                return f.getFormatter().valueToString(f.getFormatter().stringToValue(editor.getText()));
            } catch (ParseException | ClassCastException ex) {
                return super.getItem();
            }
        }
    }

    /**
     * Wraps a combo box model and forwards every call to it, except that selecting "..." selects
     * an empty string instead.
     */
    private static class SmartComboBoxModel implements ComboBoxModel {

        /**
         * The model the box had when the wrapper was built; the box's items stay in it.
         */
        private ComboBoxModel theModel;

        /**
         * Must be built before setModel replaces the box's model, since it captures the current
         * one.
         */
        public SmartComboBoxModel(JComboBox comp) {
            this.theModel = comp.getModel();
        }

        /**
         * anItem must be non-null, because its toString is called.
         */
        @Override
        public void setSelectedItem(Object anItem) {
            // Picking "..." from the list or typing it leaves an empty selection ready for a
            // custom size; any other item, such as "800x800", passes through unchanged.
            if ("...".equals(anItem.toString())) {
                anItem = "";
            }
            theModel.setSelectedItem(anItem);
        }

        @Override
        public Object getSelectedItem() {
            return theModel.getSelectedItem();
        }

        @Override
        public int getSize() {
            return theModel.getSize();
        }

        @Override
        public Object getElementAt(int index) {
            return theModel.getElementAt(index);
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            theModel.addListDataListener(l);
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            theModel.removeListDataListener(l);
        }
    }

    /**
     * Builds one JWebBrowser around a new WebViewBrowser on the first call and returns that same
     * instance on later calls.
     */
    public JWebBrowser getSkinSettingsBrowser() {
        // Lazy creation, so no browser component exists until the first call.
        if (skinSettingsBrowser == null) {
            WebViewBrowser browser = new WebViewBrowser();
            skinSettingsBrowser = new JWebBrowser(browser);
        }

        return skinSettingsBrowser;
    }

}
