package net.milenix.faces;

import java.awt.geom.Rectangle2D;
import java.util.Locale;

/**
 * A detected region as shown to the user: the box in normalized image
 * coordinates (origin top-left, 0..1), plus its name, description and match state.
 */
public final class FaceRegion {

	private final String type;
	private final String name;
	private final String description;
	private final float x, y, w, h; // normalized, top-left origin
	private final float confidence; // 0..1
	private final boolean approved;
	private final boolean confident;
	private final boolean manual;

	FaceRegion( Face region, Rectangle2D box, String name, String description, boolean approved, boolean confident, float confidence ) {
		this.type = region.type();
		this.name = name;
		this.description = description;
		this.x = (float) box.getX();
		this.y = (float) box.getY();
		this.w = (float) box.getWidth();
		this.h = (float) box.getHeight();
		// An approval counts only for a named region, so an unnamed region is never approved or
		// confident.
		this.approved = name != null && approved;
		// Approval implies confidence, so isUncertain never holds for an approved name.
		this.confident = name != null && ( approved || confident );
		// The given confidence survives only for a named, unapproved match: named at 0.8 keeps
		// 0.8, approved gives 1, unnamed gives 0.
		this.confidence = name == null ? 0f : this.approved ? 1f : confidence;
		this.manual = region.isManual();
	}

	/** The region's type, for example "Face". */
	public String getType() {
		return type;
	}

	public boolean isFace() {
		return Face.FACE.equals( type );
	}

	public String getName() {
		return name;
	}

	public boolean isNamed() {
		return name != null;
	}

	public String getDescription() {
		return description;
	}

	/** Box in normalized image coordinates, origin top-left, 0..1. */
	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return w;
	}

	public float getHeight() {
		return h;
	}

	/** The box as a fresh rectangle in normalized image coordinates. */
	public Rectangle2D.Float getRegion() {
		return new Rectangle2D.Float( x, y, w, h );
	}

	/** Match confidence 0..1 (1 for approved names, 0 for unnamed regions). */
	public float getConfidence() {
		return confidence;
	}

	public boolean isApproved() {
		return approved;
	}

	public boolean isConfident() {
		return confident;
	}

	/** A named match that is neither approved nor confident. */
	public boolean isUncertain() {
		return name != null && !confident;
	}

	/** Drawn by the user rather than detected. */
	public boolean isManual() {
		return manual;
	}

	/** The text shown for this region, or null for an unnamed face. */
	public String getLabel() {
		// Non-face regions always get a label: the type alone, or "name (type)".
		if ( !isFace() )
			return name == null ? type : name + " (" + type + ")";
		if ( name == null )
			return null;
		// An unconfident name is marked with a trailing "?".
		return confident ? name : name + "?";
	}

	@Override
	public String toString() {
		// Locale.ROOT keeps a dot as the decimal separator. In the name part, "~" marks confident
		// but unapproved and "?" uncertain, and 0.876 prints as 88%.
		return String.format(
			Locale.ROOT, "FaceRegion[%s %s %.3f,%.3f %.3fx%.3f%s]",
			type,
			name == null ? "<unnamed>" : name + ( approved ? "" : confident ? "~" : "?" ) + " " + Math.round( confidence * 100 ) + "%",
			x, y, w, h,
			description == null ? "" : " \"" + description + "\"" );
	}

}
