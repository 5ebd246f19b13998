// Host stand-in: starts Apache Felix with the stub packages exported by the system bundle, installs
// and starts the plug-in bundle, prints its schema and capabilities, makes a node from KEY=VALUE
// properties, runs each JOB (a NodeMgmt method name, its other arguments after colons; wait:N
// waits N seconds) and prints every event, then stops the bundle and the framework.
package host;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class PluginHost {
    static final String STUB_PACKAGES = "com.intel.dcm.core,com.intel.dcm.intf.plugin,com.intel.dcm.intf.plugin.helpers,"
            + "com.intel.dcm.intf.plugin.helpers.pluginexceptions,nm15plugin,ni.nmlib,ni.ipmilib,ni.ipmilib.utils,ni.ssh2lib,ni.inband,ni.util";

    /** Prints an event's fields, or its exception. */
    static String describe(Object event, Throwable e) {
        if (e != null) {
            String code = e instanceof PluginOperationFailedException
                    ? String.format(" (completion code 0x%02X, %s)", ((PluginOperationFailedException) e).getOperationFailureCompletionCode(),
                            ((PluginOperationFailedException) e).getOperationFailureReason())
                    : "";
            return "exception " + e.getClass().getSimpleName() + ": " + e.getMessage() + code;
        }
        return describe(event);
    }

    static String describe(Object o) {
        if (o == null) {
            return "null";
        }
        if (o.getClass().isArray()) {
            List<String> items = new ArrayList<String>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(o); i++) {
                items.add(describe(java.lang.reflect.Array.get(o, i)));
            }
            return items.toString();
        }
        if (o.getClass().getName().startsWith("java.") || o instanceof Enum || hasOwnToString(o)) {
            return o.toString();
        }
        StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
        for (Field f : o.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                try {
                    sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(f.getName()).append('=').append(f.get(o));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.append('}').toString();
    }

    private static boolean hasOwnToString(Object o) {
        try {
            return o.getClass().getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Calls the job on the node; the returned semaphore gets a permit per event. */
    static Semaphore run(NodeMgmt node, String job) throws Exception {
        String[] parts = job.split(":");
        Semaphore events = new Semaphore(0);
        NodeCommEventHandler handler = (event, e) -> {
            System.out.println("event " + job + ": " + describe(event, e));
            events.release();
            return 0;
        };
        for (Method m : NodeMgmt.class.getMethods()) {
            if (!m.getName().equals(parts[0]) || m.getParameterCount() != parts.length) {
                continue;
            }
            Object[] args = new Object[parts.length];
            int next = 1;
            for (int i = 0; i < args.length; i++) {
                Class<?> type = m.getParameterTypes()[i];
                if (type == NodeCommEventHandler.class) {
                    args[i] = handler;
                    continue;
                }
                String arg = parts[next++];
                if (type == int.class) {
                    args[i] = Integer.parseInt(arg);
                } else if (type == StatisticsDomainId.class) {
                    args[i] = StatisticsDomainId.valueOf(arg);
                } else if (type == ControlPolicy.class) {
                    ControlPolicy cp = new ControlPolicy();
                    cp.setLimit(Integer.parseInt(arg));
                    args[i] = cp;
                } else {
                    String[] names = arg.split(",");
                    NodeCapabilityType[] types = new NodeCapabilityType[names.length];
                    for (int t = 0; t < names.length; t++) {
                        types[t] = NodeCapabilityType.valueOf(names[t]);
                    }
                    args[i] = types;
                }
            }
            try {
                m.invoke(node, args);
            } catch (InvocationTargetException e) {
                handler.handleEvent(null, e.getCause());
            }
            return events;
        }
        throw new IllegalArgumentException("No job " + job);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, STUB_PACKAGES);
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        Bundle bundle = context.installBundle(new File(args[0]).toURI().toString());
        bundle.start();
        System.out.println("bundle " + bundle.getSymbolicName() + " " + bundle.getVersion() + " started");
        PluginMgmt mgmt = (PluginMgmt) context.getService(context.getServiceReference(PluginMgmt.class.getName()));
        System.out.println("schema: " + describe(mgmt.getPluginProperties()));
        System.out.println("capabilities: " + mgmt.getPluginCapabilities());

        Properties properties = new Properties();
        List<String> jobs = new ArrayList<String>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].contains("=")) {
                properties.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                jobs.add(args[i]);
            }
        }
        NodeMgmt node = mgmt.getNodeMgmtInstance(properties);
        System.out.println("node: " + node.getClass().getName() + " for " + properties.getProperty("BMC_ADDRESS"));
        for (String job : jobs) {
            if (job.startsWith("wait:")) {
                Thread.sleep(Integer.parseInt(job.substring(5)) * 1000L);
                continue;
            }
            System.out.println("job " + job);
            Semaphore events = run(node, job);
            if (!job.startsWith("registerOnEvents") && !events.tryAcquire(120, TimeUnit.SECONDS)) {
                System.out.println("no event for " + job);
            }
        }
        bundle.stop();
        System.out.println("bundle stopped, service registered: " + (context.getServiceReference(PluginMgmt.class.getName()) != null));
        framework.stop();
        framework.waitForStop(10000);
        System.exit(0);
    }
}
