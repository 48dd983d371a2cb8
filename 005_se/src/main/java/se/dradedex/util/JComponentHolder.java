package se.dradedex.util;

/**
 * Marks a class whose component fields are bound by name to settings: PropertyBinder, MapBinder
 * and BeanBinder read and set the field named like each setting.
 */
public interface JComponentHolder {
}
