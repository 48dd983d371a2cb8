package se.dradedex.net;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Network utility methods.
 */
public class NetUtil
{
    private NetUtil ()
    {
    }
    

    public static boolean isLocal (URL url)
    {
        return (url.getProtocol ().equals ("file") || url.getHost ().equals ("127.0.0.1") ||  url.getHost ().equals ("localhost"));
    }
    
    
    public static int getFreeServerPort ()
    {
        //Derive the port from the last byte of the local host address
        int port = 5001;
        byte[] ip = null;
        try
        {
            ip = InetAddress.getLocalHost ().getAddress ();
            // Bytes are signed, so an address ending in .200 gives 5000 - 56 = 4944. Results span
            // 4872 to 5127, or 5001 if the host can't be resolved.
            port = 5000 + ip[3];
        }
        catch (UnknownHostException ignored)
        {
        }
        
        return port;
    }
    
    
    /**
     * Finds a port on which a server can listen, trying from the given one upwards.
     * @return the first free port, or the given one if none of the next 100 is free
     */
    public static int getFreeServerPort (int firstPort)
    {
        for (int port = firstPort; port < firstPort + 100; port++)
        {
            try (ServerSocket socket = new ServerSocket (port))
            {
                return port;
            }
            catch (IOException taken)
            {
            }
        }
        return firstPort;
    }
    
    
    /**
     * The address of this machine on the local network, as other devices there reach it: the
     * first IPv4 address of a running network interface other than loopback.
     */
    public static String getLocalHostAddress () throws UnknownHostException
    {
        try
        {
            for (NetworkInterface ni : Collections.list (NetworkInterface.getNetworkInterfaces ()))
            {
                if (!ni.isUp () || ni.isLoopback () || ni.isVirtual ())
                    continue;
                for (InetAddress address : Collections.list (ni.getInetAddresses ()))
                {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress ())
                        return address.getHostAddress ();
                }
            }
        }
        catch (SocketException ignored)
        {
        }
        return InetAddress.getLocalHost ().getHostAddress ();
    }
}
