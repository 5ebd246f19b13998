/*
 * Carries a node and a caller event handler alongside asynchronous SSH calls.
 */
package talbeza;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

class HuaweiServerSSHCtx {

	public NodeMgmt node;
	public NodeCommEventHandler callerCallback;
}
