package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used for marking fields. Client classes can use reflection to
 * fetch a keyboard shortcut for a field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface Shortcut {
	// Readable through reflection because retention is RUNTIME; omitting a value yields an empty
	// string.
	String value() default "";

	/**
	 * When true, value is the field's shortcut even if it is empty, in place of the shortcut that
	 * the field's text key would give; for actions that share a text with another action.
	 */
	boolean override() default false;
}
