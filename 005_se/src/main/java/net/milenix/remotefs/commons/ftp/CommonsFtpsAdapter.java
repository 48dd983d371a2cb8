package net.milenix.remotefs.commons.ftp;

import java.io.IOException;

import net.milenix.remotefs.RemoteFSException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * RemoteFS adapter for FTP over TLS with Apache Commons FTP: implicit (FTPS, port 990) or
 * explicit (FTPES, AUTH TLS on the FTP port).
 */
public class CommonsFtpsAdapter extends CommonsFtpAdapter {

    public CommonsFtpsAdapter(boolean implicit) {
        super(new FTPSClient(implicit));
        port = implicit ? FTPSClient.DEFAULT_FTPS_PORT : FTP.DEFAULT_PORT;
    }

    /**
     * After login the data connections are protected too, not only the control connection.
     */
    @Override
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        super.connect(server, user, password);
        FTPSClient client = (FTPSClient) getClient();
        client.execPBSZ(0);
        client.execPROT("P");
    }
}
