// Stand-in for the asynchronous SSH library: receives the output of a request, or its error in ctx.
package ni.ssh2lib;

public interface SSH2ResponseListener {
    void onResponse(String response, SSH2TransmitCtx ctx);
}
