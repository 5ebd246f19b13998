// Stand-in for the asynchronous SSH library: the caller's context of one request and its error.
package ni.ssh2lib;

public class SSH2TransmitCtx {
    public Object userObj;
    public Exception error;

    public SSH2TransmitCtx(Object userObj) {
        this.userObj = userObj;
    }
}
