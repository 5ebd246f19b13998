// Stand-in for the host's plug-in logger: prints the level and the message.
package com.intel.dcm.core;

public class PluginLogger {
    private PluginLogger() {}

    private static void log(String level, String msg) {
        System.out.println("[" + level + "] " + msg);
    }

    public static void info(String msg) { log("INFO", msg); }
    public static void warn(String msg) { log("WARN", msg); }
    public static void error(String msg) { log("ERROR", msg); }
    public static void debug(String msg) { log("DEBUG", msg); }
    public static void trace(String msg) { log("TRACE", msg); }
}
