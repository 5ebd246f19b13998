// Stand-in for the NM 1.5 plug-in's set-policy handler: only the timer it shares with this plug-in.
package nm15plugin;

import java.util.Timer;

public class Nm15SetNodePowerControlPolicyHandler {
    public static Timer timer;
}
