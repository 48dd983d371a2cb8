package se.dradedex.net;

/**
 * Told of the steps of setting up a {@link PortMapping}.
 */
public interface PortMappingListener
{
    void statusChanged (String status);
}
