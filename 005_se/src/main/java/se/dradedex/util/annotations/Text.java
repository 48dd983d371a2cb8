package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Text key of a field. Msg.setTexts reads it to set the text of the field's component or action.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface Text {
	String value();

	/** Appended to the translated text, e.g. "..." for menu items that open a dialog. */
	String postfix() default "";
}
