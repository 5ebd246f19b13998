// Stand-in for the asynchronous SSH library: one session over Apache MINA SSHD's client. Requests
// run in turn on the session's worker thread and answer through the listener, with the caller's
// context as userObj. In one-shell mode every command goes to one shell channel and its output is
// read up to the prompt.
package ni.ssh2lib;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.session.ClientSession;

public class SSH2Impl {
    SshClient client;
    private ClientSession session;
    private ChannelShell shell;
    private int timeoutMs = 10000;
    private String prompt = "$ ";
    private boolean oneShellChannel;
    private final StringBuilder output = new StringBuilder();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ssh worker");
        t.setDaemon(true);
        return t;
    });

    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setUseOneShellChannel(boolean oneShellChannel) {
        this.oneShellChannel = oneShellChannel;
    }

    public boolean isConnected() {
        ClientSession s = session;
        ChannelShell c = shell;
        return s != null && s.isOpen() && (!oneShellChannel || c != null && c.isOpen());
    }

    private void run(SSH2ResponseListener listener, Object userObj, Request request) {
        worker.execute(() -> {
            SSH2TransmitCtx ctx = new SSH2TransmitCtx(userObj);
            String response = "";
            try {
                response = request.run();
            } catch (Exception e) {
                ctx.error = e;
            }
            listener.onResponse(response, ctx);
        });
    }

    interface Request {
        String run() throws Exception;
    }

    public void asynConnect(String address, int port, String user, String password, boolean checkHostKey,
            SSH2ResponseListener listener, Object userObj) throws IOException {
        if (client == null) {
            throw new IOException("setInstance was not called");
        }
        run(listener, userObj, () -> {
            close();
            try {
                session = client.connect(user, address, port).verify(timeoutMs).getSession();
                session.addPasswordIdentity(password);
                session.auth().verify(timeoutMs);
                if (!oneShellChannel) {
                    return "";
                }
                shell = session.createShellChannel();
                OutputStream sink = new OutputStream() {
                    public void write(int b) {
                        write(new byte[] {(byte) b}, 0, 1);
                    }

                    public void write(byte[] b, int off, int len) {
                        synchronized (output) {
                            output.append(new String(b, off, len, StandardCharsets.UTF_8));
                            output.notifyAll();
                        }
                    }
                };
                shell.setOut(sink);
                shell.setErr(sink);
                shell.open().verify(timeoutMs);
                return readToPrompt();
            } catch (Exception e) {
                close();
                throw e;
            }
        });
    }

    private String readToPrompt() throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (output) {
            int i;
            while ((i = output.indexOf(prompt)) < 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new SocketTimeoutException("No prompt within " + timeoutMs + " ms");
                }
                output.wait(left);
            }
            String response = output.substring(0, i);
            output.delete(0, i + prompt.length());
            return response;
        }
    }

    /** Runs a command, trying up to attempts times while it fails. */
    public void asynExec(String cmd, SSH2ResponseListener listener, Object userObj, int attempts) {
        run(listener, userObj, () -> {
            for (int i = 1; ; i++) {
                try {
                    if (!isConnected()) {
                        throw new IOException("SSH session is not connected");
                    }
                    if (!oneShellChannel) {
                        return session.executeRemoteCommand(cmd);
                    }
                    OutputStream in = shell.getInvertedIn();
                    in.write((cmd + "\n").getBytes(StandardCharsets.UTF_8));
                    in.flush();
                    return readToPrompt();
                } catch (IOException e) {
                    if (i >= attempts) {
                        throw e;
                    }
                }
            }
        });
    }

    public void asynDisconnect(SSH2ResponseListener listener, Object userObj) {
        run(listener, userObj, () -> {
            close();
            return "";
        });
    }

    private void close() throws IOException {
        if (shell != null) {
            shell.close(true);
            shell = null;
        }
        if (session != null) {
            session.close(true);
            session = null;
        }
        synchronized (output) {
            output.setLength(0);
        }
    }
}
