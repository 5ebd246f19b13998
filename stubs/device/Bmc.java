// Device stand-in: a server node's BMC with Node Manager, answering one UDP datagram
// [netFn, cmd, data...] with [completion code, data...] on ADDRESS:623; optionally the management
// module's SSH shell on ADDRESS:22 and the node OS's SSH login. Console lines on standard input
// change its state while it runs.
package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntSupplier;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ShellFactory;

public class Bmc {
    static final int IANA_0 = 0x57, IANA_1 = 0x01, IANA_2 = 0x00;
    static final String[] DOMAINS = {"platform", "cpu", "memory"};
    static final int CORES = 16, MIN_CORRECTION = 6000, MAX_CORRECTION = 600000, MIN_PERIOD = 1, MAX_PERIOD = 3600;
    /** Per domain: max limit, min limit. */
    static final int[][] LIMITS = {{500, 100}, {200, 40}, {60, 10}};

    static class Sensor {
        int number, type, lower, upper;
        String name;
        IntSupplier value;
        Integer fixed;

        int reading() {
            return fixed != null ? fixed : value.getAsInt();
        }
    }

    static class Policy {
        boolean enabled, aggressive, persistent;
        int trigger, action, limit, correction, triggerLimit, period;
        long resetTime = System.currentTimeMillis();
    }

    // settings
    final String address;
    int manufacturerId = 0x157, productId = 0x48, fwMajor = 2, fwMinorBcd = 0x05, nmVersion = 3;
    String user = "admin", password = "admin", key = "", osUser = "root", osPassword = "root";
    Set<Integer> cipherSuites = new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 17));
    boolean rmm = true, nmSdr = true, nmThermal = true, cpuDomain = true, memDomain = true, bootPolicy = true, blade;
    boolean managementModule;
    int inbandPort;
    String model = "S2600WT", serial = "BQWL12345678", assetTag = "RACK-07";
    Set<String> missingSensors = new HashSet<String>();

    // state
    boolean powerOn = true, measuring = true;
    int[] demand = {220, 110, 30};
    int inlet = 24;
    boolean globalEnabled = true;
    boolean[] domainEnabled = {true, true, true};
    final Map<String, Policy> policies = new TreeMap<String, Policy>();
    final long[] resetTime = new long[3];
    long inletResetTime;
    /** Per domain, then inlet temperature: {time ms, value} once a second. */
    final List<Deque<long[]>> history = new ArrayList<Deque<long[]>>();
    final Map<String, Sensor> sensors = new LinkedHashMap<String, Sensor>();
    final List<byte[]> sel = new ArrayList<byte[]>();
    final Set<SocketAddress> sessions = new HashSet<SocketAddress>();
    int failCommand = -1, failCode;
    String mmEvent = "";

    private DatagramSocket socket;
    private SshServer mmServer, osServer;
    private final java.util.Timer ticker = new java.util.Timer("bmc ticker", true);

    public Bmc(String... args) {
        address = args[0];
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--user": user = args[++i]; break;
                case "--password": password = args[++i]; break;
                case "--key": key = args[++i]; break;
                case "--cipher-suites":
                    cipherSuites.clear();
                    for (String s : args[++i].split(",")) {
                        cipherSuites.add(Integer.parseInt(s));
                    }
                    break;
                case "--nm-version": nmVersion = Integer.parseInt(args[++i]); break;
                case "--manufacturer": manufacturerId = Integer.parseInt(args[++i]); break;
                case "--mm": manufacturerId = 2011; managementModule = true; break;
                case "--inband": inbandPort = Integer.parseInt(args[++i]); break;
                case "--no-rmm": rmm = false; break;
                case "--no-nm-sdr": nmSdr = false; break;
                case "--no-nm-thermal": nmThermal = false; break;
                case "--no-cpu-domain": cpuDomain = false; break;
                case "--no-memory-domain": memDomain = false; break;
                case "--no-boot-policy": bootPolicy = false; break;
                case "--blade": blade = true; break;
                case "--no-sensor": missingSensors.add(args[++i]); break;
                default: throw new IllegalArgumentException("Unknown option " + a);
            }
        }
        sensor(1, 0x01, 5, 42, "Inlet Temp", () -> inlet);
        sensor(2, 0x01, 5, 75, "Outlet Temp", () -> inlet + power(0) / 15);
        sensor(3, 0x0B, 0, 0, "Airflow", () -> powerOn ? 20 + power(0) / 10 : 0);
        sensor(4, 0x08, 0, 800, "PSU Power", () -> power(0));
        sensor(5, 0x04, 500, 20000, "Fan 1", () -> powerOn ? 2000 + 8 * power(0) : 0);
        sensor(6, 0x01, 5, 95, "CPU Temp", () -> inlet + power(1) / 5);
        for (int d = 0; d < 4; d++) {
            history.add(new ArrayDeque<long[]>());
        }
        Arrays.fill(resetTime, System.currentTimeMillis());
        inletResetTime = System.currentTimeMillis();
    }

    private void sensor(int number, int type, int lower, int upper, String name, IntSupplier value) {
        if (missingSensors.contains(name)) {
            return;
        }
        Sensor s = new Sensor();
        s.number = number;
        s.type = type;
        s.lower = lower;
        s.upper = upper;
        s.name = name;
        s.value = value;
        sensors.put(name, s);
    }

    boolean domainSupported(int d) {
        return d == 0 || d == 1 && cpuDomain || d == 2 && memDomain;
    }

    boolean triggerSupported(int d, int trigger) {
        return trigger == 0 || d == 0 && (trigger == 1 && nmThermal || trigger == 4 && bootPolicy);
    }

    /** The domain's power: its demand, capped by the lowest enabled limit of the domain. */
    synchronized int power(int d) {
        if (!powerOn) {
            return 0;
        }
        int watts = demand[d];
        // Only the limits of trigger-0 policies cap the value, and they apply at once. The stored
        // correction time, action, trigger limit and period never slow or change the cap, and
        // other triggers cap nothing, whereas a Node Manager is given the correction time to bring
        // power under the limit.
        for (Map.Entry<String, Policy> e : policies.entrySet()) {
            Policy p = e.getValue();
            if (e.getKey().startsWith(d + "/") && p.trigger == 0 && p.enabled && globalEnabled && domainEnabled[d]) {
                watts = Math.min(watts, p.limit);
            }
        }
        return watts;
    }

    public void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 623));
        Thread t = new Thread(this::serve, "bmc " + address);
        t.setDaemon(true);
        t.start();
        ticker.scheduleAtFixedRate(new java.util.TimerTask() {
            public void run() {
                sample();
            }
        }, 0, 1000);
        if (managementModule) {
            mmServer = ssh(22, user, password, channel -> new Shell(this));
        }
        if (inbandPort > 0) {
            osServer = ssh(inbandPort, osUser, osPassword, channel -> new Shell(null));
        }
        System.out.println("BMC " + address + ":623 ready, manufacturer " + manufacturerId + ", NM version " + nmVersion
                + (managementModule ? ", management module shell on port 22" : "") + (inbandPort > 0 ? ", OS login on port " + inbandPort : ""));
    }

    private SshServer ssh(int port, String login, String secret, ShellFactory shell) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(address);
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> u.equals(login) && p.equals(secret));
        server.setShellFactory(shell);
        server.start();
        return server;
    }

    public void close() throws IOException {
        ticker.cancel();
        socket.close();
        for (SshServer s : new SshServer[] {mmServer, osServer}) {
            if (s != null) {
                s.stop(true);
            }
        }
    }

    private synchronized void sample() {
        long now = System.currentTimeMillis();
        for (int d = 0; d < 4; d++) {
            Deque<long[]> h = history.get(d);
            h.addLast(new long[] {now, d < 3 ? power(d) : inlet});
            if (h.size() > 3600) {
                h.removeFirst();
            }
        }
    }

    private void serve() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                // Requests are read as bare [netFn, cmd, data] bytes and answered with bare bytes,
                // unlike IPMI over LAN, where each message is wrapped in RMCP and session headers
                // and carries addresses, a sequence number and checksums.
                byte[] req = Arrays.copyOf(p.getData(), p.getLength());
                byte[] reply;
                synchronized (this) {
                    reply = handle(p.getSocketAddress(), req);
                }
                System.out.println(address + " " + hex(req, 0) + " -> " + hex(reply, 0));
                socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.out.println("BMC error: " + e);
                }
            } catch (RuntimeException e) {
                System.out.println("BMC error: " + e);
            }
        }
    }

    static String hex(byte[] b, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < b.length; i++) {
            sb.append(String.format("%02X ", b[i]));
        }
        return sb.toString().trim();
    }

    static byte[] reply(int cc, int... data) {
        byte[] r = new byte[data.length + 1];
        r[0] = (byte) cc;
        for (int i = 0; i < data.length; i++) {
            r[i + 1] = (byte) data[i];
        }
        return r;
    }

    static int u8(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    static int u16(byte[] b, int i) {
        return u8(b, i) | u8(b, i + 1) << 8;
    }

    static void put(List<Integer> out, int value, int len) {
        for (int i = 0; i < len; i++) {
            out.add(value >> (8 * i) & 0xFF);
        }
    }

    static byte[] reply(List<Integer> data) {
        return reply(0, data.stream().mapToInt(Integer::intValue).toArray());
    }

    byte[] handle(SocketAddress from, byte[] req) {
        int netFn = u8(req, 0), cmd = u8(req, 1);
        if (netFn == 0x06 && cmd == 0x3A) {
            return activate(from, req);
        }
        // Being logged in means only that the sender's socket address is in sessions. Unlike IPMI
        // over LAN, no session ID or sequence number is checked on later requests, and a new
        // source port needs a new activation.
        if (!sessions.contains(from)) {
            return reply(0xD4);
        }
        switch (netFn << 8 | cmd) {
            case 0x063C:
                sessions.remove(from);
                return reply(0);
            case 0x0601:
                return reply(0, 0x20, 0x01, fwMajor, fwMinorBcd, 0x02, 0xBF, manufacturerId & 0xFF, manufacturerId >> 8 & 0xFF,
                        manufacturerId >> 16, productId & 0xFF, productId >> 8, 0, 0, 0, 0);
            case 0x0637:
                byte[] guid = new byte[17];
                // The GUID is not stored but derived on every call from the address and serial, so
                // one address and serial always give the same GUID.
                byte[] seed = (address + serial).getBytes(StandardCharsets.US_ASCII);
                for (int i = 0; i < seed.length; i++) {
                    guid[1 + i % 16] ^= seed[i] * 31 + i;
                }
                return guid;
            case 0x0001:
                return reply(0, powerOn ? 1 : 0, 0, 0);
            case 0x042D:
                for (Sensor s : sensors.values()) {
                    if (s.number == u8(req, 2)) {
                        int v = s.reading();
                        // The reading goes out as a 16-bit little-endian raw value, so values
                        // above 255, such as fan speeds, come through whole. The IPMI reading
                        // response carries a single byte that the manager converts with factors
                        // from the sensor's SDR record.
                        return reply(0, v & 0xFF, v >> 8 & 0xFF, 0xC0);
                    }
                }
                return reply(0xCB);
            case 0x0A23:
                return sdr(u16(req, 2));
            case 0x0A11:
                // FRU data here is just model, serial and asset tag as NUL-terminated ASCII, not
                // the binary IPMI FRU layout with a common header and areas. A read past the end
                // is clipped to what is left: offset 20 of a 30-byte block gives at most 10 bytes.
                byte[] fru = (model + "\0" + serial + "\0" + assetTag + "\0").getBytes(StandardCharsets.US_ASCII);
                int offset = Math.min(u16(req, 3), fru.length), count = Math.min(u8(req, 5), fru.length - offset);
                byte[] r = new byte[count + 2];
                r[1] = (byte) count;
                System.arraycopy(fru, offset, r, 2, count);
                return r;
            case 0x0A40:
                return reply(0, 0x51, sel.size() & 0xFF, sel.size() >> 8);
            case 0x0A43:
                int id = u16(req, 4);
                if (id < 1 || id > sel.size()) {
                    return reply(0xCB);
                }
                byte[] entry = new byte[19];
                entry[1] = (byte) (id < sel.size() ? id + 1 : 0xFF);
                entry[2] = (byte) (id < sel.size() ? (id + 1) >> 8 : 0xFF);
                System.arraycopy(sel.get(id - 1), 0, entry, 3, 16);
                return entry;
            case 0x0C02:
                byte[] ip = ((InetSocketAddress) socket.getLocalSocketAddress()).getAddress().getAddress();
                return reply(0, 0x11, 0x00, 0x1E, 0x67, ip[1], ip[2], ip[3]);
            case 0x3001:
                return rmm ? reply(0, 0x01, 0x02) : reply(0xC1);
            case 0x3002:
                if (!rmm) {
                    return reply(0xC1);
                }
                for (Sensor s : sensors.values()) {
                    int v = s.reading();
                    if (s.upper > s.lower && (v < s.lower || v > s.upper)) {
                        return reply(0, 0x08);
                    }
                }
                return reply(0, 0x00);
            default:
                if (netFn == 0x2E) {
                    return nm(cmd, req);
                }
                return reply(0xC1);
        }
    }

    private byte[] activate(SocketAddress from, byte[] req) {
        int cipher = u8(req, 2);
        String[] fields = new String(req, 3, req.length - 3, StandardCharsets.UTF_8).split("\0", -1);
        if (cipher != 0xFF && !cipherSuites.contains(cipher)) {
            return reply(0xCC);
        }
        // User name, password and key are compared as plain NUL-separated text from the request,
        // whereas IPMI over LAN proves them through a challenge and response exchange. The reply
        // only echoes the cipher suite, and 0xFF is answered with 17.
        if (fields.length < 3 || !fields[0].equals(user) || !fields[1].equals(password) || !fields[2].equals(key)) {
            return reply(0x86);
        }
        sessions.add(from);
        return reply(0, cipher != 0xFF ? cipher : 17);
    }

    private byte[] sdr(int id) {
        List<byte[]> records = new ArrayList<byte[]>();
        if (nmSdr) {
            records.add(new byte[] {(byte) 0xC0, IANA_0, IANA_1, IANA_2, 0x0D});
        }
        for (Sensor s : sensors.values()) {
            byte[] name = s.name.getBytes(StandardCharsets.US_ASCII);
            // Records use a short layout of their own: a type byte, sensor number, sensor type,
            // 16-bit lower and upper thresholds, and the name. This is not the IPMI SDR header and
            // full sensor record. Record IDs are positions in a list rebuilt on every call, so the
            // NM record, when present, is ID 0.
            byte[] rec = new byte[7 + name.length];
            rec[0] = 0x01;
            rec[1] = (byte) s.number;
            rec[2] = (byte) s.type;
            rec[3] = (byte) s.lower;
            rec[4] = (byte) (s.lower >> 8);
            rec[5] = (byte) s.upper;
            rec[6] = (byte) (s.upper >> 8);
            System.arraycopy(name, 0, rec, 7, name.length);
            records.add(rec);
        }
        if (id >= records.size()) {
            return reply(0xCB);
        }
        int next = id + 1 < records.size() ? id + 1 : 0xFFFF;
        byte[] rec = records.get(id);
        byte[] r = new byte[3 + rec.length];
        r[1] = (byte) next;
        r[2] = (byte) (next >> 8);
        System.arraycopy(rec, 0, r, 3, rec.length);
        return r;
    }

    private byte[] nm(int cmd, byte[] req) {
        if (req.length < 5 || u8(req, 2) != IANA_0 || u8(req, 3) != IANA_1 || u8(req, 4) != IANA_2) {
            return reply(0xCC);
        }
        if (cmd == failCommand) {
            return reply(failCode);
        }
        List<Integer> out = new ArrayList<Integer>(Arrays.asList(IANA_0, IANA_1, IANA_2));
        if (cmd == 0xCA) {
            out.addAll(Arrays.asList(nmVersion, 0x02, 0x00, 0x02, 0x00));
            return reply(out);
        }
        int d = u8(req, 5) & 0x0F;
        if (cmd == 0xC0) {
            d = u8(req, 6);
        } else if (cmd == 0xC7 || cmd == 0xC8) {
            d = u8(req, 6) & 0x0F;
        }
        if (!domainSupported(d)) {
            return reply(0x81);
        }
        switch (cmd) {
            case 0xC9: {
                int trigger = u8(req, 6) & 0x0F;
                if (!triggerSupported(d, trigger)) {
                    return reply(0x82);
                }
                put(out, 16, 1);
                put(out, trigger == 4 ? CORES : LIMITS[d][0], 2);
                put(out, trigger == 4 ? 0 : LIMITS[d][1], 2);
                put(out, MIN_CORRECTION, 4);
                put(out, MAX_CORRECTION, 4);
                put(out, MIN_PERIOD, 2);
                put(out, MAX_PERIOD, 2);
                put(out, blade ? 0x80 : 0x00, 1);
                return reply(out);
            }
            case 0xC0: {
                int level = (u8(req, 5) & 0x07) >> 1;
                boolean enable = (u8(req, 5) & 0x01) != 0;
                if (level == 0) {
                    globalEnabled = enable;
                } else if (level == 1) {
                    domainEnabled[d] = enable;
                } else {
                    Policy p = policies.get(d + "/" + u8(req, 7));
                    if (p == null) {
                        return reply(0x80);
                    }
                    p.enabled = enable;
                }
                return reply(out);
            }
            case 0xC1:
                return setPolicy(d, req, out);
            case 0xC2: {
                Policy p = policies.get(d + "/" + u8(req, 6));
                if (p == null) {
                    return reply(0x80);
                }
                put(out, d | (p.enabled ? 0x10 : 0) | (domainEnabled[d] ? 0x20 : 0) | (globalEnabled ? 0x40 : 0), 1);
                put(out, p.trigger | (p.aggressive ? 0x20 : 0) | (p.persistent ? 0 : 0x80), 1);
                put(out, p.action, 1);
                put(out, p.limit, 2);
                put(out, p.correction, 4);
                put(out, p.triggerLimit, 2);
                put(out, p.period, 2);
                return reply(out);
            }
            case 0xC7: {
                long now = System.currentTimeMillis();
                if (u8(req, 5) == 0x00) {
                    resetTime[d] = now;
                } else if (u8(req, 5) == 0x02) {
                    inletResetTime = now;
                } else {
                    Policy p = policies.get(d + "/" + u8(req, 7));
                    if (p == null) {
                        return reply(0x80);
                    }
                    p.resetTime = now;
                }
                return reply(out);
            }
            case 0xC8:
                return statistics(d, u8(req, 5), u8(req, 7), out);
            default:
                return reply(0xC1);
        }
    }

    private byte[] setPolicy(int d, byte[] req, List<Integer> out) {
        if (req.length != 19) {
            return reply(0xC7);
        }
        String id = d + "/" + u8(req, 6);
        int flags = u8(req, 7);
        if ((flags & 0x10) == 0) {
            return policies.remove(id) == null ? reply(0x80) : reply(out);
        }
        Policy p = new Policy();
        p.enabled = (u8(req, 5) & 0x10) != 0;
        p.trigger = flags & 0x0F;
        p.aggressive = (flags & 0x20) != 0;
        // The persistent flag is only reported back by the policy query and the console. Every
        // policy lives in memory, and powering off keeps them all, so nothing here treats
        // persistent and volatile policies differently.
        p.persistent = (flags & 0x80) == 0;
        p.action = u8(req, 8);
        p.limit = u16(req, 9);
        p.correction = u16(req, 11) | u16(req, 13) << 16;
        p.triggerLimit = u16(req, 15);
        p.period = u16(req, 17);
        if (!triggerSupported(d, p.trigger)) {
            return reply(0x82);
        }
        if (p.trigger == 4 ? p.limit > CORES : p.limit > LIMITS[d][0] || d != 0 && p.limit < LIMITS[d][1]) {
            return reply(0x84);
        }
        if (p.correction < MIN_CORRECTION || p.correction > MAX_CORRECTION) {
            return reply(0x85);
        }
        if (p.period < MIN_PERIOD || p.period > MAX_PERIOD) {
            return reply(0x86);
        }
        policies.put(id, p);
        return reply(out);
    }

    /** Modes: 0x01 global power, 0x02 global inlet temperature, 0x11 power of one policy. */
    private byte[] statistics(int d, int mode, int policyId, List<Integer> out) {
        long now = System.currentTimeMillis(), from;
        int series = d, current = power(d);
        if (mode == 0x01) {
            from = resetTime[d];
        } else if (mode == 0x02) {
            if (!nmThermal) {
                return reply(0xD5);
            }
            series = 3;
            from = inletResetTime;
            current = inlet;
        } else if (mode == 0x11) {
            Policy p = policies.get(d + "/" + policyId);
            if (p == null) {
                return reply(0x80);
            }
            from = Math.max(p.resetTime, now - p.period * 1000L);
        } else {
            return reply(0xCC);
        }
        int min = current, max = current;
        long sum = current, n = 1;
        for (long[] s : history.get(series)) {
            if (s[0] >= from) {
                min = (int) Math.min(min, s[1]);
                max = (int) Math.max(max, s[1]);
                sum += s[1];
                n++;
            }
        }
        put(out, current, 2);
        put(out, min, 2);
        put(out, max, 2);
        put(out, (int) (sum / n), 2);
        put(out, (int) (now / 1000), 4);
        put(out, (int) ((now - from) / 1000), 4);
        put(out, powerOn && measuring ? 0x40 : 0x00, 1);
        return reply(out);
    }

    /** A console line: see the README for the commands. */
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "power":
                powerOn = w[1].equals("on");
                break;
            case "measuring":
                measuring = w[1].equals("on");
                break;
            case "demand":
                demand[Arrays.asList(DOMAINS).indexOf(w[1])] = Integer.parseInt(w[2]);
                break;
            case "inlet":
                inlet = Integer.parseInt(w[1]);
                break;
            case "sensor":
                String name = line.trim().substring(7, line.trim().lastIndexOf(' '));
                sensors.get(name).fixed = w[w.length - 1].equals("auto") ? null : Integer.valueOf(w[w.length - 1]);
                break;
            case "sel":
                int[] types = {0x04, 0x08, 0x09, 0x07, 0x12, 0xDC, 0x01};
                int type = types[Arrays.asList("fan", "psu", "power-unit", "thermal-trip", "test", "policy", "temperature").indexOf(w[1])];
                byte[] e = new byte[16];
                int id = sel.size() + 1, now = (int) (System.currentTimeMillis() / 1000);
                e[0] = (byte) id;
                e[1] = (byte) (id >> 8);
                e[2] = 0x02;
                for (int i = 0; i < 4; i++) {
                    e[3 + i] = (byte) (now >> (8 * i));
                }
                e[7] = 0x20;
                e[9] = 0x04;
                e[10] = (byte) type;
                e[12] = 0x6F;
                e[13] = 0x01;
                sel.add(e);
                break;
            case "fail":
                int failWith = w.length > 2 ? Integer.parseInt(w[2], 16) : 0;
                failCommand = w[1].equals("off") ? -1 : Integer.parseInt(w[1], 16);
                failCode = failWith;
                break;
            case "event":
                mmEvent = w[1].equals("clear") ? "" : w[1];
                break;
            case "policies":
                break;
            default:
                return "unknown command: " + line;
        }
        StringBuilder sb = new StringBuilder("power " + (powerOn ? "on" : "off") + ", global control " + globalEnabled);
        for (int d = 0; d < 3; d++) {
            sb.append(", ").append(DOMAINS[d]).append(' ').append(power(d)).append(" W");
        }
        for (Map.Entry<String, Policy> en : policies.entrySet()) {
            Policy p = en.getValue();
            sb.append(String.format("%n  policy %s: limit %d, trigger %d, %s, %s, correction %d ms, period %d s", en.getKey(), p.limit,
                    p.trigger, p.enabled ? "enabled" : "disabled", p.persistent ? "persistent" : "volatile", p.correction, p.period));
        }
        return sb.toString();
    }

    /** A login shell: the management module's (prompt "smm:/->") when bmc is set, else the OS's. */
    static class Shell implements org.apache.sshd.server.command.Command {
        private final Bmc bmc;
        private InputStream in;
        private OutputStream out;
        private org.apache.sshd.server.ExitCallback exit;

        Shell(Bmc bmc) {
            this.bmc = bmc;
        }

        public void setInputStream(InputStream in) {
            this.in = in;
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(org.apache.sshd.server.ExitCallback exit) {
            this.exit = exit;
        }

        public void start(org.apache.sshd.server.channel.ChannelSession channel, org.apache.sshd.server.Environment env) {
            Thread t = new Thread(this::run, "shell");
            t.setDaemon(true);
            t.start();
        }

        private void run() {
            String prompt = bmc != null ? "smm:/->" : "$ ";
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                out.write(prompt.getBytes(StandardCharsets.UTF_8));
                out.flush();
                String line;
                while ((line = reader.readLine()) != null && !line.trim().equals("exit")) {
                    // The OS login answers every line with just the prompt and runs nothing,
                    // unlike a real shell. The management module shell knows only the two commands
                    // in mmCommand and reports any other as unknown.
                    String answer = bmc != null ? bmc.mmCommand(line.trim()) : "";
                    System.out.println((bmc != null ? bmc.address + " shell: " : "OS shell: ") + line.trim());
                    out.write((answer + prompt).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                System.out.println("shell closed: " + e.getMessage());
            }
            exit.onExit(0);
        }

        public void destroy(org.apache.sshd.server.channel.ChannelSession channel) {
        }
    }

    synchronized String mmCommand(String cmd) {
        if (cmd.equals("ipmcget -d health")) {
            return mmEvent.isEmpty() ? "System is in health state.\n" : "1 " + mmEvent + " events:\n  " + model + " reported a " + mmEvent + " fault\n";
        } else if (cmd.equals("smmget -d productname")) {
            return "Product name: " + model + "\n";
        }
        return "Error: unknown command " + cmd + "\n";
    }

    public static void main(String[] args) throws Exception {
        Bmc bmc = new Bmc(args);
        bmc.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (!line.isBlank()) {
                try {
                    System.out.println(bmc.command(line));
                } catch (RuntimeException e) {
                    System.out.println("bad command: " + line + " (" + e + ")");
                }
            }
        }
        Thread.currentThread().join();
    }
}
