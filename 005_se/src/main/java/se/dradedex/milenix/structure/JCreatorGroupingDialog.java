/*
 * Builds a dialog that groups the selected objects into one folder for each creator name, read
 * from each object's metadata in a fixed order of sources. Objects are taken oldest first by
 * Support.getDate. A found creator becomes a single folder name, and an object whose lookup gives
 * nothing gets an empty list of names.
 */
package se.dradedex.milenix.structure;

import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;

import com.adobe.internal.xmp.XMPException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.iptc.IptcDirectory;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.XmpManager;

/**
 * Dialog that moves the selected objects into one folder for each creator: the first XMP
 * creator, else the EXIF artist, else the IPTC by-line. Objects without a creator stay where they
 * are.
 */
public class JCreatorGroupingDialog extends JOrganizeDialog {

    private final Action okAction = new OrganizeAction("Group by creator") {
        @Override
        protected void organize() throws Exception {
            group(ao -> ao.getMetadata(), (o1, o2) -> Long.compare(Support.getDate(o1), Support.getDate(o2)), ao -> {
                // The folder is named exactly by the trimmed creator text, so creators that differ
                // only in case or inner spacing get separate folders.
                String creator = creatorOf(ao);
                return creator.isEmpty() ? Collections.emptyList() : Collections.singletonList(creator);
            });
        }
    };

    public JCreatorGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.groupByCreator"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected void init() {
        Msg.maintainTranslated(this);
        JPanel content = hintPanel(Msg.get("edit.groupByCreatorHint"));
        content.add("p", deleteEmptyFolders);
        add(content);
        super.init();
    }

    /**
     * The creator of the file, or an empty string.
     */
    private static String creatorOf(AlbumObject ao) {
        XmpManager xmp = ao.getXmpManager();
        // Objects without an XMP manager go straight to the EXIF and IPTC metadata.
        if (xmp != null) {
            try {
                String creator = xmp.getCreator();
                // A blank value counts as missing, so a creator made only of spaces falls through
                // to the next source.
                if (creator != null && !creator.isBlank()) {
                    return creator.trim();
                }
            } catch (XMPException ex) {
                // Unreadable XMP: look in the other metadata
            }
        }
        // getFirstDirectoryOfType returns null when the file has no directory of that type, hence
        // the null checks on ifd0 and iptc.
        Metadata metadata = ao.getMetadata().getMetadata();
        if (metadata != null) {
            ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            String artist = ifd0 != null ? ifd0.getString(ExifIFD0Directory.TAG_ARTIST) : null;
            // The IPTC by-line is read only when EXIF gives no usable artist, so the EXIF artist
            // wins when both are set.
            if (artist == null || artist.isBlank()) {
                IptcDirectory iptc = metadata.getFirstDirectoryOfType(IptcDirectory.class);
                artist = iptc != null ? iptc.getString(IptcDirectory.TAG_BY_LINE) : null;
            }
            if (artist != null && !artist.isBlank()) {
                return artist.trim();
            }
        }
        // The method returns an empty string rather than null, so the caller tests the result with
        // isEmpty.
        return "";
    }

    @Override
    protected Action getOkAction() {
        return okAction;
    }
}
