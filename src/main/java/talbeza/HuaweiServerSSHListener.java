package talbeza;

import com.intel.dcm.core.PluginLogger;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class HuaweiServerSSHListener implements SSH2ResponseListener {
	PluginNm20Impl node;
	Throwable exp;
	/**
	 * Connects with the node's hwSSH settings and handles the connect result itself.
	 */
	public HuaweiServerSSHListener(PluginNm20Impl node){
		this.node = node;
	}
	/**
	 * Receives the disconnect reply, which needs no handling, so it is never taken for a connect.
	 */
	private final SSH2ResponseListener disconnectListener = new SSH2ResponseListener() {
		public void onResponse(String response, SSH2TransmitCtx ctx) {
		}
	};
	public void start(){
		HuaweiServerSSHCtx context = new HuaweiServerSSHCtx();
		try {
			context.node = node;
			// The timeout is stored in seconds, so it is converted to milliseconds here.
			node.hwSSH.setTimeout(node.hwSSH.timeout * 1000);
			node.hwSSH.setAuth();
			// Throws NumberFormatException when the port is not numeric.
			node.hwSSH.asynConnect(node.hwSSH.address, Integer.parseInt(node.hwSSH.port),
					node.hwSSH.user, node.hwSSH.password, this, context);
		} catch (Exception e) {
			PluginLogger.error("Node address:["+node.hwSSH.address+"], SSH connect not started: " + e);
		}
	}
	public void onResponse(String response, SSH2TransmitCtx ctx) {
		HuaweiServerSSHCtx context  = (HuaweiServerSSHCtx) ctx.userObj;
		try{
			// A failed connect marks the session down and closes it; the disconnect reply goes to
			// disconnectListener.
			if (ctx.error != null) {
				node.hwSSH.setConnected(false);
				node.hwSSH.asynDisconnect(disconnectListener, context);
				return;
			}
			node.hwSSH.setConnected(true);
			// Keep-alive starts only after a successful connect.
			node.hwSSH.beginKeepAlive();

		}catch (Exception e){
   			PluginLogger.error("Node address:["+node.hwSSH.address+"], Unexpected response: " + response);
			node.hwSSH.setConnected(false);
			node.hwSSH.asynDisconnect(disconnectListener, context);
	    }
	}
}
