// Stand-in for the IPMI-over-LAN library: sends one UDP datagram [netFn, cmd, data...] per request
// to the BMC and reads [completion code, data...]; one worker thread per node runs the requests in
// turn and calls each handler with the result or the exception.
package ni.ipmilib;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper.HEALTHSTATUS;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ni.ipmilib.utils.ByteArrayUtil;

public class IpmiInstance {
    public static final int SENSOR_TEMPERATURE = 0x01, SENSOR_FAN = 0x04, SENSOR_POWER_SUPPLY = 0x08;
    static final String INLET = "Inlet Temp", OUTLET = "Outlet Temp", AIRFLOW = "Airflow", PSU = "PSU Power";

    /** One sensor record of the BMC's repository. */
    static class Sensor {
        int number, type, lower, upper;
        String name;
    }

    private InetSocketAddress bmc;
    private DatagramSocket socket;
    private int timeoutSeconds = 3;
    private String user = "", password = "", key = "";
    private int cipherSuite = -1;
    private int manufacturerId, productId;
    private byte[] firmwareVersion = {0, 0};
    private final List<Sensor> sensors = new ArrayList<Sensor>();
    private boolean nmSdr;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ipmi worker");
        t.setDaemon(true);
        return t;
    });

    public void init(String ip, int port) throws PluginInitializationException {
        try {
            if (socket != null) {
                socket.close();
            }
            bmc = new InetSocketAddress(InetAddress.getByName(ip), port);
            socket = new DatagramSocket();
        } catch (IOException e) {
            throw new PluginInitializationException("Cannot open IPMI session to " + ip + ": " + e.getMessage());
        }
    }

    /** @param seconds how long a request waits for its reply */
    public void setTimeout(int seconds) {
        timeoutSeconds = seconds;
    }

    public void setAuthenticationParams(String ip, String user, String password, String key) {
        setAuthenticationParams(ip, user, password, key, -1);
    }

    public void setAuthenticationParams(String ip, String user, String password, String key, int cipherSuite) {
        this.user = user;
        this.password = password;
        this.key = key;
        this.cipherSuite = cipherSuite;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public int getProductId() {
        return productId;
    }

    public byte[] getFirmwareVersion() {
        return firmwareVersion;
    }

    /** Runs a task on the node's worker thread and hands its result or exception to the handler. */
    public void submit(NodeCommEventHandler handler, Callable<Object> task) {
        worker.execute(() -> {
            Object result = null;
            Throwable error = null;
            try {
                result = task.call();
            } catch (Throwable e) {
                error = e;
            }
            try {
                handler.handleEvent(result, error);
            } catch (RuntimeException e) {
                PluginLogger.error("Event handler failed: " + e);
            }
        });
    }

    /** Sends one request and returns the whole reply, completion code first. */
    public synchronized byte[] raw(int netFn, int cmd, byte... data) throws PluginCommunicationException {
        if (socket == null) {
            throw new PluginCommunicationException("No IPMI session");
        }
        // In this stub a request goes out as bare netFn, command and data bytes with no RMCP or
        // session header, so only a peer that answers in this same form replies; a BMC reached by
        // IPMI over LAN expects RMCP framing.
        byte[] req = new byte[data.length + 2];
        req[0] = (byte) netFn;
        req[1] = (byte) cmd;
        System.arraycopy(data, 0, req, 2, data.length);
        try {
            socket.setSoTimeout(timeoutSeconds * 1000);
            socket.send(new DatagramPacket(req, req.length, bmc));
            while (true) {
                DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
                socket.receive(reply);
                if (reply.getSocketAddress().equals(bmc) && reply.getLength() > 0) {
                    return Arrays.copyOf(reply.getData(), reply.getLength());
                }
            }
        } catch (SocketTimeoutException e) {
            throw new PluginCommunicationException("No reply from " + bmc + " within " + timeoutSeconds + " s");
        } catch (IOException e) {
            throw new PluginCommunicationException(e.getMessage());
        }
    }

    /** Sends one request and returns the reply data after a zero completion code. */
    public byte[] exchange(int netFn, int cmd, byte... data) throws PluginCommunicationException, PluginOperationFailedException {
        byte[] reply = raw(netFn, cmd, data);
        if (reply[0] != 0) {
            throw new PluginOperationFailedException(String.format("Completion code 0x%02X for NetFn 0x%02X command 0x%02X",
                    reply[0] & 0xFF, netFn, cmd), reply[0]);
        }
        return Arrays.copyOfRange(reply, 1, reply.length);
    }

    public void connect(NodeCommEventHandler handler) {
        submit(handler, () -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(cipherSuite < 0 ? 0xFF : cipherSuite);
            for (String s : new String[] {user, password, key}) {
                out.write(s.getBytes(StandardCharsets.UTF_8));
                out.write(0);
            }
            exchange(0x06, 0x3A, out.toByteArray());
            byte[] id = exchange(0x06, 0x01);
            int minor = id[3] & 0xFF;
            firmwareVersion = new byte[] {(byte) (id[2] & 0x7F), (byte) ((minor >> 4) * 10 + (minor & 0x0F))};
            manufacturerId = ByteArrayUtil.int2FromByteArrayLsbFirst(id, 6) | ByteArrayUtil.int1FromByteArray(id, 8) << 16;
            productId = ByteArrayUtil.int2FromByteArrayLsbFirst(id, 9);
            return true;
        });
    }

    public void disconnect(NodeCommEventHandler handler) {
        submit(handler, () -> {
            exchange(0x06, 0x3C);
            return true;
        });
    }

    /** Reads the sensor repository and reports the capabilities its sensors give. */
    public void getNodeCapabilities(NodeCommEventHandler handler) {
        submit(handler, () -> {
            readSdr();
            NodeCapabilities caps = new NodeCapabilities();
            if (find(INLET) != null) {
                caps.addCapability(NodeCapabilityType.THERMAL);
            }
            if (find(OUTLET) != null) {
                caps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
            }
            if (find(AIRFLOW) != null) {
                caps.addCapability(NodeCapabilityType.AIRFLOW);
            }
            if (find(PSU) != null) {
                caps.addCapability(NodeCapabilityType.PSU_POWER);
            }
            return caps;
        });
    }

    private void readSdr() throws PluginCommunicationException, PluginOperationFailedException {
        sensors.clear();
        nmSdr = false;
        int id = 0;
        while (id != 0xFFFF) {
            byte[] r = exchange(0x0A, 0x23, (byte) id, (byte) (id >> 8));
            id = ByteArrayUtil.int2FromByteArrayLsbFirst(r, 0);
            if ((r[2] & 0xFF) == 0xC0 && r.length >= 7 && r[3] == 0x57 && r[4] == 0x01 && r[5] == 0x00 && r[6] == 0x0D) {
                nmSdr = true;
            } else if (r[2] == 0x01) {
                Sensor s = new Sensor();
                s.number = r[3] & 0xFF;
                s.type = r[4] & 0xFF;
                s.lower = ByteArrayUtil.int2FromByteArrayLsbFirst(r, 5);
                s.upper = ByteArrayUtil.int2FromByteArrayLsbFirst(r, 7);
                s.name = new String(r, 9, r.length - 9, StandardCharsets.US_ASCII);
                sensors.add(s);
            }
        }
    }

    private Sensor find(String name) {
        for (Sensor s : sensors) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    /** True when the last read of the sensor repository held the Node Manager discovery record. */
    public boolean isNmSdrPresent() {
        return nmSdr;
    }

    private int read(int sensorNumber) throws PluginCommunicationException, PluginOperationFailedException {
        byte[] r = exchange(0x04, 0x2D, (byte) sensorNumber);
        if ((r[2] & 0x20) != 0) {
            throw new PluginOperationFailedException("Reading of sensor " + sensorNumber + " is unavailable");
        }
        return ByteArrayUtil.int2FromByteArrayLsbFirst(r, 0);
    }

    private int read(String name) throws PluginCommunicationException, PluginOperationFailedException {
        Sensor s = find(name);
        if (s == null) {
            throw new PluginOperationFailedException("No sensor " + name + " on " + bmc);
        }
        return read(s.number);
    }

    public void getSensorReading(int sensorNumber, NodeCommEventHandler handler) {
        submit(handler, () -> read(sensorNumber));
    }

    public void getMeasurement(NodeCapabilityType type, NodeCommEventHandler handler) {
        submit(handler, () -> {
            switch (type) {
                case THERMAL:
                case OUTLET_THERMAL:
                    ThermalMeasurementData t = new ThermalMeasurementData();
                    t.currentValue = t.minValue = t.maxValue = t.avgValue = read(type == NodeCapabilityType.THERMAL ? INLET : OUTLET);
                    return t;
                case AIRFLOW:
                    AirflowMeasurementData a = new AirflowMeasurementData();
                    a.currentValue = a.minValue = a.maxValue = a.avgValue = read(AIRFLOW);
                    return a;
                case PSU_POWER:
                    PowerMeasurementData p = new PowerMeasurementData();
                    p.currentValue = p.minValue = p.maxValue = p.avgValue = read(PSU);
                    return p;
                case MONITORING_SYSTEM_ON_STATUS:
                    SystemOnStatusData on = new SystemOnStatusData();
                    on.isSystemOn = (exchange(0x00, 0x01)[0] & 0x01) != 0;
                    return on;
                case MONITORING_HEALTH_CAPABILITY:
                    return health();
                default:
                    throw new PluginOperationFailedException("No measurement of " + type);
            }
        });
    }

    private static Component component(Sensor s) {
        if (s.type == SENSOR_FAN) {
            return Component.FAN;
        } else if (s.type == SENSOR_POWER_SUPPLY) {
            return Component.POWER_SUPPLY;
        } else if (s.type == SENSOR_TEMPERATURE) {
            return s.name.startsWith("CPU") ? Component.PROCESSOR : Component.TEMPERATURE;
        }
        return null;
    }

    /** One entry per component: ERROR when a reading of its sensors lies outside their thresholds. */
    private EntityHealthData[] health() throws PluginCommunicationException, PluginOperationFailedException {
        Map<Component, EntityHealthData> result = new LinkedHashMap<Component, EntityHealthData>();
        for (Sensor s : sensors) {
            Component c = component(s);
            if (c == null) {
                continue;
            }
            int value = read(s.number);
            EntityHealthData d = result.computeIfAbsent(c, k -> new EntityHealthData(k.name(), HEALTHSTATUS.NORMAL.name(), "OK"));
            if (value < s.lower || value > s.upper) {
                d.setStatus(HEALTHSTATUS.ERROR.name());
                d.setDesc(s.name + " reads " + value + ", outside " + s.lower + ".." + s.upper);
            }
        }
        return result.values().toArray(new EntityHealthData[0]);
    }

    /** Every sensor of the repository with its reading. */
    public void getSDRData(NodeCommEventHandler handler) {
        submit(handler, () -> {
            if (sensors.isEmpty()) {
                readSdr();
            }
            Map<String, Integer> readings = new LinkedHashMap<String, Integer>();
            for (Sensor s : sensors) {
                readings.put(s.name, read(s.number));
            }
            return readings;
        });
    }

    /** The sensors with thresholds that this platform carries, as its repository lists them. */
    public SensorConfig[] getSensorConfigList(String pluginName, String model, int manufacturerId, int productId) {
        List<SensorConfig> list = new ArrayList<SensorConfig>();
        for (Sensor s : sensors) {
            if (s.upper > s.lower) {
                list.add(new SensorConfig(s.name, s.number));
            }
        }
        return list.toArray(new SensorConfig[0]);
    }

    public boolean isSensorExisting(NodeCapabilityType type, SensorConfig[] configList) {
        for (SensorConfig c : configList) {
            Sensor s = find(c.name);
            if (s != null && s.number == c.sensorNumber) {
                return true;
            }
        }
        return false;
    }

    public boolean isSensorExisting(NodeCapabilityType type) {
        switch (type) {
            case THERMAL:
                return find(INLET) != null;
            case OUTLET_THERMAL:
                return find(OUTLET) != null;
            case AIRFLOW:
                return find(AIRFLOW) != null;
            case PSU_POWER:
                return find(PSU) != null;
            default:
                return false;
        }
    }

    private boolean hasSensorOf(int type) {
        for (Sensor s : sensors) {
            if (s.type == type && s.upper > s.lower) {
                return true;
            }
        }
        return false;
    }

    public boolean initTempHealthMonitor() {
        return hasSensorOf(SENSOR_TEMPERATURE);
    }

    public boolean initFanFailureMonitor() {
        return hasSensorOf(SENSOR_FAN);
    }

    public boolean initComponentHealthMonitor(String model) {
        for (Sensor s : sensors) {
            if (component(s) != null) {
                return true;
            }
        }
        return false;
    }

    public void getMacAddress(NodeCommEventHandler handler) {
        submit(handler, () -> {
            byte[] r = exchange(0x0C, 0x02, (byte) 1, (byte) 5, (byte) 0, (byte) 0);
            StringBuilder mac = new StringBuilder();
            for (int i = 1; i <= 6; i++) {
                mac.append(String.format(i > 1 ? ":%02x" : "%02x", r[i]));
            }
            return mac.toString();
        });
    }

    /** The product area of FRU 0: model, serial number and asset tag, each ended by a zero byte. */
    private String fruField(int index) throws PluginCommunicationException, PluginOperationFailedException {
        ByteArrayOutputStream fru = new ByteArrayOutputStream();
        int count;
        do {
            int offset = fru.size();
            byte[] r = exchange(0x0A, 0x11, (byte) 0, (byte) offset, (byte) (offset >> 8), (byte) 32);
            count = r[0] & 0xFF;
            fru.write(r, 1, count);
        } while (count == 32);
        String[] fields = new String(fru.toByteArray(), StandardCharsets.US_ASCII).split("\0", -1);
        return index < fields.length ? fields[index] : "";
    }

    public void getDeviceModel(NodeCommEventHandler handler) {
        submit(handler, () -> fruField(0));
    }

    public void getProductSerialNumber(NodeCommEventHandler handler) {
        submit(handler, () -> fruField(1));
    }

    public void getFruProductAssetTag(NodeCommEventHandler handler) {
        submit(handler, () -> fruField(2));
    }

    public void getSystemGuid(NodeCommEventHandler handler) {
        submit(handler, () -> {
            StringBuilder g = new StringBuilder();
            byte[] r = exchange(0x06, 0x37);
            for (int i = 0; i < 16; i++) {
                g.append(i == 4 || i == 6 || i == 8 || i == 10 ? "-" : "").append(String.format("%02x", r[i]));
            }
            return g.toString();
        });
    }

    /** The raw reply, completion code first. */
    public void getRMMInfo(NodeCommEventHandler handler) {
        submit(handler, () -> raw(0x30, 0x01));
    }

    /** The raw reply, completion code first. */
    public void getRMMSystemHealth(NodeCommEventHandler handler) {
        submit(handler, () -> raw(0x30, 0x02));
    }
}
