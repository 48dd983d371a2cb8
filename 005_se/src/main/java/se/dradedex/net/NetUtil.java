package se.dradedex.net;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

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
        
        boolean firstOk = true;
        
        return port;
    }
}
