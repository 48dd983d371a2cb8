/*
 * Maps a TCP port on a UPnP internet gateway to this machine so hosts outside the local network
 * can reach it, and removes the mapping again. The constructor discovers gateways, keeps the first
 * one found and calls setMapping. setMapping registers a shutdown hook that deletes the mapping
 * when the JVM exits, and a successful direct call to deletePortMapping removes that hook. The
 * optional listener gets progress text at each step, and every other method relies on the gateway
 * the constructor stored.
 */
package se.dradedex.net;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

public class PortMapping
{
    private String description;
    private int port;
    private String externalAddress;
    private InternetGatewayDevice gateway;
    /**
     * True while the gateway holds the mapping this object added for port; setMapping uses it to
     * delete the old mapping before adding a new one.
     */
    private boolean mapped = false;
    private Thread deletePortMappingHook;
    private PortMappingListener listener;
    
    
    public PortMapping (String description, int port) throws IOException, UPNPResponseException
    {
        this (description, port, null);
    }
    
    
    public PortMapping (String description, int port, PortMappingListener listener) throws IOException, UPNPResponseException
    {
        this.description = description;
        this.listener = listener;

        // Discovery waits up to 5000 ms for gateways to answer.
        int discoveryTimeout = 5000;
        if (listener != null)
            listener.statusChanged ("Searching for gateway...");
        InternetGatewayDevice[] IGDs = InternetGatewayDevice.getDevices (discoveryTimeout);
        
        if (IGDs != null)
        {
            gateway = IGDs[0];
            
            if (listener != null)
                listener.statusChanged ("Found device " + gateway.getIGDRootDevice ().modelName + " out of " + IGDs.length + " devices");
            System.out.println ("Gateway def loc: " + gateway.getIGDRootDevice ().deviceDefLoc);
            
            setMapping (port);
        }
        else
        {
            throw new IOException ("No UPnP enabled gateway found");
        }
    }
    
    
    public int getPort ()
    {
        return port;
    }
    
    
    public void setMapping (int port) throws UPNPResponseException, IOException
    {
        // If the old mapping cannot be deleted, this.port keeps the old number and nothing new is
        // mapped.
        if (mapped && !deletePortMapping ())
            throw new IOException ("Could not delete previous port mapping for port " + this.port);
        
        this.port = port;
        String localHostIP = getLocalHostIP ();
        // The same number serves as external and internal port, so mapping 8080 forwards the
        // gateway's port 8080 to port 8080 on this machine.
        mapped = gateway.addPortMapping (description, "TCP", null, port, localHostIP, port, 0);
        
        if (mapped)
        {
            deletePortMappingHook = new Thread ()
            {
                @Override
                public void run ()
                {
                    // Passes false because removing a shutdown hook while the JVM is already
                    // shutting down throws IllegalStateException.
                    deletePortMapping (false);
                }
            };

            Runtime.getRuntime ().addShutdownHook (deletePortMappingHook);
            if (listener != null)
                listener.statusChanged ("Port " + port + " mapped to " + localHostIP);
        } 
    }

    
    private static String getLocalHostIP () throws IOException
    {
        InetAddress localHost = InetAddress.getLocalHost ();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces ();
        if (!localHost.isLoopbackAddress () || interfaces == null)
            return localHost.getHostAddress ();
        for (NetworkInterface ni : Collections.list (interfaces))
            if (ni.isUp ())
                for (InetAddress address : Collections.list (ni.getInetAddresses ()))
                    if (address instanceof Inet4Address && !address.isLoopbackAddress ())
                        return address.getHostAddress ();
        return localHost.getHostAddress ();
    }
    
    
    public String getExternalAddress () throws IOException, UPNPResponseException
    {
        // Cached after the first successful query and never refreshed.
        if (externalAddress == null)
            externalAddress = gateway.getExternalIPAddress ();
        return externalAddress;
    }
    
    
    public boolean deletePortMapping ()
    {
        return deletePortMapping (true);
    }
    
    
    private boolean deletePortMapping (boolean removeHook)
    {
        try
        {
            boolean success = gateway.deletePortMapping (null, port, "TCP");
            // On an exception mapped keeps its old value, so a mapping still marked true blocks
            // setMapping.
            mapped = !success;
            if (success && removeHook && deletePortMappingHook != null)
            {
                Runtime.getRuntime ().removeShutdownHook (deletePortMappingHook);
                deletePortMappingHook = null;
            }
            if (success && listener != null)
                listener.statusChanged ("Deleted port mapping for port " + port);
            return success;
        }
        catch (UPNPResponseException | IOException ignored)
        {
            return false;
        }
    }
}
