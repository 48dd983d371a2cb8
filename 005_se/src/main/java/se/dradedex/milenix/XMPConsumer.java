package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;

/**
 * A consumer whose work on XMP data may fail.
 */
@FunctionalInterface
public interface XMPConsumer<T> {

    void accept(T t) throws XMPException;
}
