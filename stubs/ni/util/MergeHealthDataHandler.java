// Stand-in for the shared health helper: waits for N partial health results and hands the merged
// one on once; a failed part is left out, and only when every part failed does the error go on.
package ni.util;

import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MergeHealthDataHandler implements NodeCommEventHandler {
    private final NodeCommEventHandler callerHandler;
    private final int expected;
    private int received;
    private final List<EntityHealthData> merged = new ArrayList<EntityHealthData>();
    private Throwable firstError;

    public MergeHealthDataHandler(NodeCommEventHandler callerHandler, int expected) {
        this.callerHandler = callerHandler;
        this.expected = expected;
    }

    public int handleEvent(Object event, Throwable e) {
        synchronized (this) {
            if (received == expected) {
                return 0;
            }
            received++;
            if (e != null) {
                firstError = firstError == null ? e : firstError;
            } else if (event != null) {
                merged.addAll(Arrays.asList((EntityHealthData[]) event));
            }
            if (received < expected) {
                return 0;
            }
        }
        if (merged.isEmpty() && firstError != null) {
            return callerHandler.handleEvent(null, firstError);
        }
        return callerHandler.handleEvent(merged.toArray(new EntityHealthData[0]), null);
    }
}
