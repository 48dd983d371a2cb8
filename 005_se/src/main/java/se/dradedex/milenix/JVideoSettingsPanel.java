package se.dradedex.milenix;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * How the album's videos are made: their resolution and quality, and whether the custom video
 * parameters of the project are used. The panel is disabled while video support is off in the
 * preferences.
 */
public class JVideoSettingsPanel extends ControlPanel {

    /**
     * Set once at construction and never replaced.
     */
    private final MileNixContext context;

    @Text("ui.videoResolution")
    JLabel videoResolutionLabel = new JLabel();
    JComboBox videoResolution = new JComboBox(VideoResolution.values());
    @Text("ui.videoQuality")
    JLabel videoQualityLabel = new JLabel();
    /**
     * Quality in percent.
     */
    JSlider videoQuality = new JSlider(0, 100, 70);
    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
    JCheckBox useCustomVideoSettings = new JCheckBox();

    public JVideoSettingsPanel(MileNixContext context) {
        this.context = context;
        Msg.maintainTranslated(this);
        videoQuality.setMajorTickSpacing(25);
        videoQuality.setMinorTickSpacing(5);
        videoQuality.setPaintTicks(true);
        videoQuality.setPaintLabels(true);
        add("label", videoResolutionLabel);
        add("tab", videoResolution);
        add("br label", videoQualityLabel);
        add("tab hfill", videoQuality);
        add("p", useCustomVideoSettings);
        Config.getConfig().bind("videoSupported", e -> setEnabled(Config.getConfig().isVideoSupported()));
    }
}
