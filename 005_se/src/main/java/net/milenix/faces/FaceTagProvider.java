package net.milenix.faces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.milenix.tags.Tag;
import net.milenix.tags.TagProvider;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Msg;

/**
 * The <i>people</i> kind of the {@link TagProvider} extension point: lists the recognized faces of an image,
 * in face order. A face whose person is named by a region in the image's XMP is shown as
 * {@link Tag#isConfirmed() confirmed}, as are named XMP regions without a detected face.
 */
public final class FaceTagProvider implements TagProvider {

    public static final String KIND = "people";

    @Override
    public String getKind() {
        return KIND;
    }

    @Override
    public String getDisplayName() {
        return Msg.get("view.tagKindPeople");
    }

    @Override
    public String getUnnamedName() {
        return Msg.get("view.unnamedFaces");
    }

    @Override
    public List<Tag> getTags(AlbumObject ao, boolean includeSuggestions) {
        if (ao == null || ao.getCategory() != Category.image) {
            return Collections.emptyList();
        }
        FaceService service = FaceService.getInstance();
        // Named person regions from the XMP; each is consumed by its best-matching face
        List<XmpFaceRegions.Region> regions = new ArrayList<>();
        if (FaceService.readsXmp(ao)) {
            for (XmpFaceRegions.Region r : XmpFaceRegions.read(ao)) {
                if (r.name() != null && r.isPerson()) {
                    regions.add(r);
                }
            }
        }
        List<Tag> tags = new ArrayList<>();
        ImageFaces faces = service.peekFaces(ao);
        List<FaceService.FaceLabel> labels = faces == null ? null : service.labels(ao, faces, true);
        if (labels != null) {
            for (int i = 0; i < labels.size(); i++) {
                FaceService.FaceLabel l = labels.get(i);
                // labels and faces.faces() are parallel lists, so index i pairs a label with its
                // face. Non-face regions get no tag.
                if (!faces.faces().get(i).isFace()) {
                    continue;
                }
                if (l.isConfirmed()) {
                    tags.add(new Tag(KIND, l.person().name(), true, 1.0F));
                    continue;
                }
                // Not stored yet, but an XMP face region naming this face carries the mark (best overlap)
                Face face = faces.faces().get(i);
                // The matched region is removed even if its name is rejected for this face. This
                // way one region names at most one face, and the trailing loop won't list it
                // again.
                XmpFaceRegions.Region r = XmpFaceRegions.bestMatch(regions, face);
                if (r != null) {
                    regions.remove(r);
                }
                // A name rejected for this face falls through to the label, as if no region
                // matched.
                if (r != null && !service.isRejected(ao, face, r.name())) {
                    tags.add(new Tag(KIND, r.name(), true, 1.0F));
                } else if (l.isUnknown() || !l.isConfident() && !includeSuggestions) {
                    tags.add(new Tag(KIND, null, false, 0.0F));
                } else {
                    tags.add(new Tag(KIND, l.person().name(), false, l.isConfident(), l.score()));
                }
            }
        }
        // Named regions without a detected counterpart: show them too
        for (XmpFaceRegions.Region r : regions) {
            // Compared ignoring case, so a region naming a person already tagged from a face adds
            // no duplicate.
            if (!contains(tags, r.name())) {
                tags.add(new Tag(KIND, r.name(), true, 1.0F));
            }
        }
        return tags;
    }

    private static boolean contains(List<Tag> tags, String name) {
        for (Tag t : tags) {
            if (t.getName() != null && t.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

}
