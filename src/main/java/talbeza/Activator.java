/*
 * Plugs the node-management plugin into an OSGi framework. On start it loads the plugin settings,
 * registers a PluginMgmt service whose nested factory describes node properties and capabilities
 * and creates one PluginNm20Impl per node, then loads the second configuration and makes sure the
 * shared policy timer exists. On stop it cancels and clears that timer before withdrawing the
 * service. The property table and capability set are static and built once at class load, so every
 * caller of the service gets the same objects. Only nodes are produced, never servers.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;
import java.util.Timer;

import nm15plugin.Nm15Config;
import nm15plugin.Nm15SetNodePowerControlPolicyHandler;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator defines NM20 plugin properties and capabilities
 */
public class Activator implements BundleActivator
{
    /**
     * Handle returned by registerService, kept so stop() can withdraw the same registration; it
     * stays null until start() reaches the registration step.
     */
    private ServiceRegistration talbeZaReg;

    public void start(final BundleContext context) throws Exception
    {
        PluginLogger.info("Node Manager 2.0 plug-in launched...");
        // Read before registerService, so other bundles cannot reach the service before this
        // configuration is loaded; if reading throws, start fails and nothing is registered.
        Nm20Config.readConfig("talbeza");

        // Registered under the PluginMgmt interface name with no service properties; the framework
        // hands this one TalbeZaMgmt instance to consumers until stop() unregisters it.
        talbeZaReg = context.registerService(PluginMgmt.class.getName(), new TalbeZaMgmt(), null);

        Nm15Config.readConfig();

        // The timer is a static field shared with the power-control policy handler; it is created
        // only when absent, so a repeated start while a timer is live keeps that timer instead of
        // starting a second timer thread.
        if (Nm15SetNodePowerControlPolicyHandler.timer == null) {
        	Nm15SetNodePowerControlPolicyHandler.timer = new Timer();
    	}
    }

    public void stop(final BundleContext context) throws Exception
    {
    	// A cancelled java.util.Timer rejects new tasks, so the field is nulled after cancel; that
    	// lets the next start() build a fresh timer.
    	if (Nm15SetNodePowerControlPolicyHandler.timer != null) {
       		Nm15SetNodePowerControlPolicyHandler.timer.cancel();
       		Nm15SetNodePowerControlPolicyHandler.timer = null;
    	}
        // This throws if start() failed before registration, because talbeZaReg would still be
        // null.
        talbeZaReg.unregister();

        PluginLogger.info("Node Manager 2.0 plug-in stopped...");
    }

    /**
     * Factory and descriptor handed out as the registered service; it keeps no per-node state,
     * since each node gets its own PluginNm20Impl.
     */
    private static class TalbeZaMgmt implements PluginMgmt
    {
        /**
         * Property schema shared by every node of this plugin; each entry is a name plus options
         * such as mandatory, unique, default, hidden, selection and access mode. For example the
         * port defaults to 623, the standard IPMI port, and the cipher suite offers the
         * pipe-separated choices AUTO, 0, 1, 2 and 3, with AUTO as default.
         */
        private static PropertyEx[] talbeZaProperties = {
                new PropertyEx(EntityProperty.BMC_ADDRESS.toString(), new Option(OptionType.MANDATORY, "True"), new Option(OptionType.UNIQUE, "True")),
                new PropertyEx(EntityProperty.BMC_PORT.toString(), new Option(OptionType.DEFAULT, "623")),
                new PropertyEx(EntityProperty.BMC_USER.toString()),
                new PropertyEx(EntityProperty.BMC_PASSWORD.toString(), new Option(OptionType.HIDDEN, "True"), new Option(OptionType.ACCESS_MODE, "WRITE_ONLY")),
                new PropertyEx(EntityProperty.BMC_KEY.toString(), new Option(OptionType.ACCESS_MODE, "WRITE_ONLY")),
                new PropertyEx("NM20_NODE_MODEL", new Option(OptionType.SELECTION, "NCL"), new Option(OptionType.INTERNAL, "True")),
                new PropertyEx(EntityProperty.BMC_MAC_ADDRESS.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
                new PropertyEx(EntityProperty.PLATFORM_ID.toString(), new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"), new Option(OptionType.UNIQUE, "True")),
                new PropertyEx(EntityProperty.DEVICE_TYPE.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY"), new Option(OptionType.DEFAULT, "Server")),
                new PropertyEx(EntityProperty.DEVICE_MODEL.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY"), new Option(OptionType.DEFAULT, "Node Manager 2.0")),
                new PropertyEx(EntityProperty.REQUESTED_TIMEOUT.toString(), new Option(OptionType.DEFAULT,"3")),
                new PropertyEx(EntityProperty.IPMI_CIPHER_SUITE.toString(), new Option(OptionType.DEFAULT, "AUTO"), new Option(OptionType.SELECTION, "AUTO|0|1|2|3")),
                new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
                new PropertyEx(EntityProperty.USER_DEFINED_TAG.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
                new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
                new PropertyEx(EntityProperty.BMC_GUID.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
                new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
                new PropertyEx(EntityProperty.NODE_IDRAC_TYPE.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
                new PropertyEx(EntityProperty.BLADE_FORM_FACTOR.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
                new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
                new PropertyEx(EntityProperty.IDRAC_TAG.toString(), new Option(OptionType.ACCESS_MODE, "READ_ONLY")),
                
                new PropertyEx("INBAND_ADDRESS", new Option(OptionType.UNIQUE, "True")),
                new PropertyEx("INBAND_USERNAME"),
                new PropertyEx("INBAND_PASSWORD", new Option(OptionType.HIDDEN, "True"), new Option(OptionType.ACCESS_MODE, "WRITE_ONLY")), 
                new PropertyEx("INBAND_SSH_PORT", new Option(OptionType.ACCESS_MODE, "READ_WRITE")), 
                new PropertyEx("INBAND_OS_TYPE") 
        };

        /**
         * Filled once by the static block below when the class is first loaded and not changed
         * afterwards by this code.
         */
        private static NodeCapabilities nodeCaps = new NodeCapabilities();
        static {
            nodeCaps.addCapability(NodeCapabilityType.POWER);
            nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
            nodeCaps.addCapability(NodeCapabilityType.THERMAL);
            nodeCaps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
            nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);
            nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
            nodeCaps.addCapability(NodeCapabilityType.CPU_PWR_LIMIT);
            nodeCaps.addCapability(NodeCapabilityType.MEM_PWR_LIMIT);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
            nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
            nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);            
            nodeCaps.addCapability(NodeCapabilityType.POWER_POLICY_LIMITS_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
            nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
            nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
            nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
        }

        /**
         * Returns the static array itself, not a copy, so every call yields the same instance.
         */
        public PropertyEx[] getPluginProperties()
        {
            return talbeZaProperties;
        }

        public NodeCapabilities getPluginCapabilities() {
            return nodeCaps;
        }

        /**
         * Builds a fresh node handler on each call; a null property set yields null rather than an
         * exception. The configured policy-id shift, narrowed to a byte, is applied to the
         * handler's command object before the node properties are set.
         */
        public NodeMgmt getNodeMgmtInstance(Properties nodeProperties) throws PluginIllegalArgumentException, PluginInitializationException
        {
            if (nodeProperties == null) {
                return null;
            }

            PluginNm20Impl plugin = new PluginNm20Impl();
            plugin.nmCommands.shiftPolicyId((byte)Nm20Config.policyIdShift);
            plugin.setNodeProperties(nodeProperties);
            return plugin;
        }

        public ServerMgmt getServerMgmtInstance(Properties serverProperties) throws PluginIllegalArgumentException, PluginInitializationException
        {
            // servers are not handled
            return null;
        }
    }
}
