// Stand-in for the asynchronous SSH library: makes sessions and gives them the shared Apache MINA
// SSHD client, one that checks the server's key against ~/.ssh/known_hosts or one that accepts it.
package ni.ssh2lib;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;

public class SSH2Instance {
    private SshClient acceptingClient, checkingClient;

    public SSH2Impl createImplement() {
        return new SSH2Impl();
    }

    public synchronized void setInstance(SSH2Impl impl, boolean checkHostKey) {
        if (checkHostKey && checkingClient == null) {
            checkingClient = SshClient.setUpDefaultClient();
            checkingClient.setServerKeyVerifier(new DefaultKnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE));
            checkingClient.start();
        } else if (!checkHostKey && acceptingClient == null) {
            acceptingClient = SshClient.setUpDefaultClient();
            acceptingClient.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
            acceptingClient.start();
        }
        impl.client = checkHostKey ? checkingClient : acceptingClient;
    }
}
