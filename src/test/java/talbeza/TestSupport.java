/*
 * Builds plug-in instances and turns their callback results into return values for the tests.
 * start runs an Activator against a mocked BundleContext and captures the PluginMgmt it registers.
 * node and connected build on start with default login settings, and call runs one job and waits
 * for its first event. hostConfig and defaultConfig switch the static configuration between a
 * test's own file and the default.
 */
package talbeza;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import device.Bmc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/** Joins the plug-in as the host does: Activator.start, the registered PluginMgmt, a node, a job. */
class TestSupport {
    /**
     * Replaced by each start call, so after several starts only the last activator's mocks are
     * held.
     */
    static BundleContext context;
    static ServiceRegistration<?> registration;

    /** TalbeZaConfig.xml beside the host's config file, as the host's setting points to it. */
    static void hostConfig(Path dir, String content) throws Exception {
        // Only TalbeZaConfig.xml is written; conf/user.config.xml is never created, only its path
        // is set.
        Files.createDirectories(dir.resolve("bin/plugins"));
        Files.writeString(dir.resolve("bin/plugins/TalbeZaConfig.xml"), content);
        System.setProperty(Nm20Config.DcmConfigFile, dir.resolve("conf/user.config.xml").toString());
    }

    static void defaultConfig() throws Exception {
        System.clearProperty(Nm20Config.DcmConfigFile);
        // memoryPolicyList is static; clearing it before rereading keeps an earlier test's
        // manufacturer IDs from carrying over.
        Nm20Config.memoryPolicyList.clear();
        Nm20Config.readConfig("talbeza");
    }

    /**
     * With a single argument list, the first element is the address, as the overload below builds
     * it.
     */
    static Bmc device(String... args) throws Exception {
        Bmc bmc = new Bmc(args);
        bmc.start();
        return bmc;
    }

    /** A device stand-in at the address with the options. */
    static Bmc device(String address, String[] options) throws Exception {
        String[] args = new String[options.length + 1];
        args[0] = address;
        System.arraycopy(options, 0, args, 1, options.length);
        return device(args);
    }

    static PluginMgmt start(Activator activator) throws Exception {
        context = mock(BundleContext.class);
        registration = mock(ServiceRegistration.class);
        ArgumentCaptor<Object> service = ArgumentCaptor.forClass(Object.class);
        // Only a registration under the PluginMgmt class name is captured; if none happens,
        // getValue throws.
        when(context.registerService(eq(PluginMgmt.class.getName()), service.capture(), any())).thenAnswer(i -> registration);
        activator.start(context);
        return (PluginMgmt) service.getValue();
    }

    static PluginNm20Impl node(String address, String... settings) throws Exception {
        Properties p = new Properties();
        p.setProperty("BMC_ADDRESS", address);
        p.setProperty("BMC_USER", "admin");
        p.setProperty("BMC_PASSWORD", "admin");
        // These are defaults that any setting below can override, for example
        // "BMC_PASSWORD=wrong".
        p.setProperty("REQUESTED_TIMEOUT", "1");
        for (String s : settings) {
            // Splits at the first '=', so a value may itself contain '='. A setting without '='
            // makes indexOf give -1, and substring then throws.
            p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        // Every node comes from a new activator with fresh mocks.
        NodeMgmt node = start(new Activator()).getNodeMgmtInstance(p);
        assertNotNull(node);
        return (PluginNm20Impl) node;
    }

    static PluginNm20Impl connected(String address, String... settings) throws Exception {
        PluginNm20Impl node = node(address, settings);
        // The connect result is not checked; a failed connect still returns the node.
        call(node::connect);
        return node;
    }

    /**
     * Lets tests pass method references such as node::connect that throw checked exceptions.
     */
    interface Job {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    /** The job's first event: {event, exception}. */
    static Object[] call(Job job) throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<Object[]>();
        job.run((event, e) -> {
            // complete only takes the first value; later events are ignored.
            result.complete(new Object[] {event, e});
            return 0;
        });
        // Throws TimeoutException if no event comes within 60 s; an exception thrown by the job
        // itself propagates before this line.
        return result.get(60, TimeUnit.SECONDS);
    }
}
