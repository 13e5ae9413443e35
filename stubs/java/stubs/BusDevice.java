/*
 * Stands in for the bus devices (the KNX object servers that the app's ports and ParameterLoader
 * talk to over TCP, and their answer to the UDP device search). The hardware is not rebuilt: each
 * file in stubs/data/device/ describes one device in text (listen addresses, search name, server
 * items, datapoints, and the parameter image that ParameterLoader reads, as zones, functions, heating,
 * scenes, weather/date, passwords and URL strings); the image bytes are built from that text.
 *
 * Wire protocol as TCPConnector speaks it. A device that holds server item 16 (protocol version) speaks
 * version two: 10-byte frames, 2-byte start/count; bytes before a frame header are skipped, so it
 * stays silent on the bare version-one probe. The others speak version one: one message per read.
 * Datapoint values are real state: sets are checked and acknowledged, and every datapoint sent on
 * the bus (commands 2, 3, 4), with the status datapoints that follow it, is then indicated to all
 * connected clients. Each message goes out in one write.
 *
 * BusDevice.start() is idempotent; it also points the app's search (iknix.search.address) at
 * 127.0.0.1 unless set, so nothing is sent to the multicast group.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BusDevice {

    static final File DATA = new File("stubs/data/device");
    static final int SEARCH_PORT = 3671;
    static final Map<String, BusDevice> byAddress = new LinkedHashMap<>();
    static boolean started;

    // function type names used by the data files, with their record codes
    static final Map<String, Integer> CODES = new HashMap<>();
    static {
        String[] names = {"switch", "1", "dimmer", "2", "rgb", "3", "rgb-switch", "4", "rgb-dimmer", "5",
                "blind", "17", "blind-byte", "18", "blind-bit", "19", "aux-switch", "33", "aux-updown", "34",
                "aux-byte", "35", "aux-url", "36", "aux-url2", "37", "aux-float", "38", "state-alarm", "48",
                "state-switch", "49", "state-scale", "50", "state-byte", "51", "state-float", "52",
                "state-u4", "53", "state-s4", "54", "state-string", "55", "state-ieee", "56", "state-angle", "57",
                "heat", "65", "heat-bit", "66", "heat-byte", "67", "heat-cool", "68", "control-scale", "145",
                "control-byte", "146", "control-angle", "147", "control-float", "148", "control-u4", "149",
                "control-s4", "150", "control-ieee", "151"};
        for (int i = 0; i < names.length; i += 2) CODES.put(names[i], Integer.parseInt(names[i + 1]));
    }

    final String name;
    final List<InetSocketAddress> listen = new ArrayList<>();
    String searchName;
    final TreeMap<Integer, byte[]> items = new TreeMap<>();
    final TreeMap<Integer, byte[]> datapoints = new TreeMap<>();
    final Map<Integer, List<Integer>> followers = new HashMap<>();
    final byte[] image = new byte[16195 + 20 * 150];
    final List<Socket> clients = new CopyOnWriteArrayList<>();

    BusDevice(String name) {
        this.name = name;
    }

    /** Starts every device of stubs/data/device and the search answer; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (started) return;
        System.getProperties().putIfAbsent("iknix.search.address", "127.0.0.1");
        // another class loader of this process (a Robolectric sandbox of other settings) serves them
        if (System.getProperties().putIfAbsent("stubs.busDevice.started", "true") != null) {
            started = true;
            return;
        }
        File[] files = DATA.listFiles((d, n) -> n.endsWith(".txt"));
        Arrays.sort(files);
        for (File f : files) {
            BusDevice d = new BusDevice(f.getName().replace(".txt", ""));
            d.load(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
            for (InetSocketAddress a : d.listen) {
                byAddress.put(a.getHostString() + ":" + a.getPort(), d);
                ServerSocket ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(a);
                daemon(() -> d.accept(ss));
            }
        }
        DatagramSocket ds = new DatagramSocket(null);
        ds.bind(new InetSocketAddress("127.0.0.1", SEARCH_PORT));
        daemon(() -> answerSearch(ds));
        started = true;
    }

    /** The device listening on 127.0.0.1 at the given port. */
    public static BusDevice at(int port) {
        return at("127.0.0.1", port);
    }

    public static BusDevice at(String address, int port) {
        return byAddress.get(address + ":" + port);
    }

    /** Current value of a datapoint. */
    public synchronized byte[] value(int dp) {
        return datapoints.get(dp).clone();
    }

    /** Breaks every client connection at once (reset), as a device restart does. */
    public void drop() throws IOException {
        for (Socket s : clients) {
            s.setSoLinger(true, 0);
            s.close();
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "BusDevice");
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ data file

    void load(List<String> lines) throws IOException {
        for (String line : lines) {
            List<String> t = tokens(line);
            if (t.isEmpty()) continue;
            switch (t.get(0)) {
                case "listen": listen.add(new InetSocketAddress(InetAddress.getByName(t.get(1)), num(t.get(2)))); break;
                case "search": searchName = t.get(1); break;
                case "item": items.put(num(t.get(1)), hex(t, 2)); break;
                case "dp": datapoints.put(num(t.get(1)), t.get(2).equals("float") ? miniFloat(Float.parseFloat(t.get(3))) : hex(t, 2)); break;
                case "status": followers.computeIfAbsent(num(t.get(2)), k -> new ArrayList<>()).add(num(t.get(1))); break;
                case "version": text(511, t.get(1), 2); break;
                case "password": text(16099 + (num(t.get(1)) - 1) * 24, t.get(2), 24); break;
                case "url": text(16195 + (num(t.get(1)) - 1) * 150, t.get(2), 150); break;
                case "zone": {
                    int at = 1 + num(t.get(1)) * 25;
                    image[at] = 1;
                    text(at + 1, t.get(2), 24);
                    break;
                }
                case "fn": record(513 + num(t.get(1)) * 512 + num(t.get(2)) * 32, CODES.get(t.get(3)), t, 4); break;
                case "heat": record(9729 + num(t.get(1)) * 32, CODES.get(t.get(2)), t, 3); break;
                case "scene": {
                    // scene <zone> <bank 1|2> <slot 0..4> "<name>" value <n> [save] ...
                    int bank = num(t.get(2)), slot = num(t.get(3));
                    int at = (bank == 1 ? 10305 : 13185) + num(t.get(1)) * 160 + slot * 32;
                    record(at, (bank == 1 ? 81 : 97) + slot, t, 4);
                    image[at + 31] = (byte) (num(option(t, "value", "0")) + 1 | (t.contains("save") ? 0x80 : 0));
                    break;
                }
                case "weather": {
                    // sensor bits: east 80, south 40, west 20, wind 10, temp 08, rain 04, north 01
                    String[] sensors = {"east", "south", "west", "wind", "temp", "rain", "", "north"};
                    image[16065] = 0x71;
                    for (int i = 0; i < sensors.length; i++)
                        if (t.contains(sensors[i])) image[16066] |= (byte) (0x80 >> i);
                    break;
                }
                case "date": record(16067, 0x81, t, 1); break;
                default: throw new IOException(name + ": unknown line " + line);
            }
        }
    }

    /** One 32-byte function record: code, name, values or text, unit, visibility, definition. */
    void record(int at, int code, List<String> t, int nameIndex) {
        image[at] = (byte) code;
        text(at + 1, t.get(nameIndex), 16);
        String text = option(t, "text", null);
        if (text != null) text(at + 17, text, 8);
        int v = t.indexOf("values");
        if (v > 0) {
            for (int i = 0; i < 2; i++) {
                double x = Double.parseDouble(t.get(v + 1 + i));
                if (code == 38 || code == 148 || code == 151) {
                    // exponent byte (negative power of ten), then a signed 24-bit mantissa
                    int exp = 0;
                    while (Math.abs(x * Math.pow(10, exp) - Math.rint(x * Math.pow(10, exp))) > 1e-9) exp++;
                    long m = Math.round(x * Math.pow(10, exp));
                    put(at + 17 + 4 * i, exp << 24 | (m & 0xFFFFFF), 4);
                } else if (code == 147) {
                    // angles: the last two bytes of each 4-byte slot
                    put(at + 19 + 4 * i, (long) x, 2);
                } else if (code == 145 || code == 146) {
                    // scaled byte and byte: the last byte of each 4-byte slot
                    image[at + 20 + 4 * i] = (byte) x;
                } else {
                    put(at + 17 + 4 * i, (long) x, 4);
                }
            }
        }
        String unit = option(t, "unit", null);
        if (unit != null) text(at + 25, unit, 5);
        for (char c : option(t, "users", "").toCharArray()) image[at + 30] |= (byte) (0x100 >> (c - '0'));
        image[at + 31] = (byte) num(option(t, "def", "0"));
    }

    void text(int at, String s, int max) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length > max) throw new IllegalArgumentException(name + ": \"" + s + "\" longer than " + max);
        System.arraycopy(b, 0, image, at, b.length);
    }

    void put(int at, long v, int len) {
        for (int i = 0; i < len; i++) image[at + i] = (byte) (v >> (8 * (len - 1 - i)));
    }

    static String option(List<String> t, String key, String dflt) {
        int i = t.indexOf(key);
        return i > 0 ? t.get(i + 1) : dflt;
    }

    static int num(String s) {
        return Integer.decode(s);
    }

    static byte[] hex(List<String> t, int from) {
        byte[] b = new byte[t.size() - from];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(t.get(from + i), 16);
        return b;
    }

    /** 2-byte float: value = 0.01 x mantissa x 2^exp, sign and 4-bit exponent in the first byte. */
    static byte[] miniFloat(float f) {
        int m = Math.round(f * 100), e = 0;
        while (m > 2047 || m < -2048) {
            m >>= 1;
            e++;
        }
        return new byte[]{(byte) ((m < 0 ? 0x80 : 0) | e << 3 | (m >> 8 & 7)), (byte) m};
    }

    static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        String s = line.trim();
        if (s.startsWith("#")) return t;
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') {
                i++;
            } else if (c == '"') {
                int end = s.indexOf('"', i + 1);
                t.add(s.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = i;
                while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\t') end++;
                t.add(s.substring(i, end));
                i = end;
            }
        }
        return t;
    }

    // ------------------------------------------------------------------ TCP

    boolean two() {
        return items.containsKey(16);
    }

    void accept(ServerSocket ss) {
        while (true) {
            try {
                Socket s = ss.accept();
                clients.add(s);
                daemon(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket s) {
        try (InputStream in = s.getInputStream()) {
            byte[] buf = new byte[4096];
            byte[] pending = new byte[0];
            for (int n; (n = in.read(buf)) > 0; ) {
                if (!two()) {
                    handle(s, Arrays.copyOf(buf, n));
                    continue;
                }
                pending = Arrays.copyOf(pending, pending.length + n);
                System.arraycopy(buf, 0, pending, pending.length - n, n);
                while (pending.length > 0) {
                    // anything that does not start a 06 20 frame is skipped
                    if ((pending[0] != 0x06 || pending.length > 1 && pending[1] != 0x20)) {
                        pending = Arrays.copyOfRange(pending, 1, pending.length);
                        continue;
                    }
                    if (pending.length < 10) break;
                    int total = (pending[4] & 0xFF) << 8 | pending[5] & 0xFF;
                    if (total < 10) {
                        pending = Arrays.copyOfRange(pending, 1, pending.length);
                        continue;
                    }
                    if (pending.length < total) break;
                    handle(s, Arrays.copyOfRange(pending, 10, total));
                    pending = Arrays.copyOfRange(pending, total, pending.length);
                }
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    void handle(Socket s, byte[] m) throws IOException {
        int w = two() ? 2 : 1;
        if (m.length < 2 || (m[0] & 0xFF) != 0xF0) return;
        int service = m[1] & 0xFF;
        if (m.length < 2 + 2 * w) {
            send(s, error(service, 0, 6));
            return;
        }
        int start = field(m, 2, w), count = field(m, 2 + w, w);
        switch (service) {
            case 0x01: send(s, serverItems(start, count)); break;
            case 0x05: send(s, values(start, count)); break;
            case 0x06: setValues(s, m, start, count); break;
            case 0x07: send(s, parameterBytes(start, count)); break;
            default: send(s, error(service, start, 5));
        }
    }

    synchronized byte[] serverItems(int start, int count) {
        Message r = new Message(0x81, start);
        for (Map.Entry<Integer, byte[]> e : items.subMap(start, start + count).entrySet()) {
            r.field(e.getKey());
            r.write(e.getValue().length);
            r.write(e.getValue());
            r.items++;
        }
        return r.items == 0 ? error(0x01, start, 2) : r.bytes();
    }

    synchronized byte[] values(int start, int count) {
        Message r = new Message(0x85, start);
        for (Map.Entry<Integer, byte[]> e : datapoints.subMap(start, start + count).entrySet())
            r.item(e.getKey(), e.getValue());
        return r.items == 0 ? error(0x05, start, 7) : r.bytes();
    }

    synchronized byte[] parameterBytes(int start, int count) {
        if (!two()) return error(0x07, start, 5);
        if (count > 480) return error(0x07, start, 3);
        if (start < 1 || count < 1 || start + count > image.length) return error(0x07, start, 6);
        Message r = new Message(0x87, start);
        r.items = count;
        r.write(Arrays.copyOfRange(image, start, start + count));
        return r.bytes();
    }

    /** Checks every item first; applies only a consistent request, then indicates the bus traffic. */
    void setValues(Socket s, byte[] m, int start, int count) throws IOException {
        boolean two = two();
        int w = two ? 2 : 1;
        List<int[]> parsed = new ArrayList<>();    // id, command, value offset, value length
        int err = 0;
        for (int p = 2 + 2 * w; p < m.length && err == 0; ) {
            if (p + w + (two ? 2 : 1) > m.length) {
                err = 10;
                break;
            }
            int id = field(m, p, w);
            p += w;
            int cmd = two ? m[p++] & 0xFF : (m[p] & 0xF0) >> 4;
            int len = two ? m[p++] & 0xFF : m[p++] & 0x0F;
            byte[] old;
            synchronized (this) {
                old = datapoints.get(id);
            }
            if (p + len > m.length) err = 10;
            else if (old == null || id < start || id >= start + count) err = 7;
            else if (cmd > 5) err = 8;
            else if ((cmd == 1 || cmd == 3) && len != old.length) err = 9;
            parsed.add(new int[]{id, cmd, p, len});
            p += len;
        }
        if (parsed.isEmpty() && err == 0) err = 6;
        Message r = new Message(0x86, start);
        r.items = count;
        r.write(err);
        send(s, err == 0 ? r.bytes() : error(0x06, start, err));
        if (err != 0) return;

        TreeMap<Integer, byte[]> onBus = new TreeMap<>();
        synchronized (this) {
            for (int[] it : parsed) {
                if (it[1] == 1 || it[1] == 3) datapoints.put(it[0], Arrays.copyOfRange(m, it[2], it[2] + it[3]));
                if (it[1] >= 2 && it[1] <= 4) {
                    byte[] v = datapoints.get(it[0]);
                    onBus.put(it[0], v);
                    // actuators answer on their status datapoints
                    for (int st : followers.getOrDefault(it[0], List.of())) {
                        if (datapoints.get(st).length == v.length) {
                            datapoints.put(st, v.clone());
                            onBus.put(st, v);
                        }
                    }
                }
            }
        }
        if (onBus.isEmpty()) return;
        Message ind = new Message(0xC1, onBus.firstKey());
        onBus.forEach(ind::item);
        byte[] b = ind.bytes();
        for (Socket c : clients) {
            try {
                send(c, b);
            } catch (IOException e) {
                // that client is gone; its reader cleans up
            }
        }
    }

    byte[] error(int service, int start, int code) {
        Message r = new Message(service | 0x80, start);
        r.write(code);
        return r.bytes();
    }

    void send(Socket s, byte[] body) throws IOException {
        byte[] out = body;
        if (two()) {
            out = new byte[10 + body.length];
            byte[] head = {0x06, 0x20, (byte) 0xF0, (byte) 0x80, (byte) (out.length >> 8), (byte) out.length, 0x04, 0, 0, 0};
            System.arraycopy(head, 0, out, 0, 10);
            System.arraycopy(body, 0, out, 10, body.length);
        }
        synchronized (s) {
            s.getOutputStream().write(out);
        }
    }

    static int field(byte[] m, int at, int w) {
        return w == 2 ? (m[at] & 0xFF) << 8 | m[at + 1] & 0xFF : m[at] & 0xFF;
    }

    /** A reply body: F0, service, start, count (filled in by bytes()), then the payload. */
    class Message extends ByteArrayOutputStream {
        final int service, start;
        int items;

        Message(int service, int start) {
            this.service = service;
            this.start = start;
        }

        void field(int v) {
            if (two()) write(v >> 8);
            write(v);
        }

        /** A datapoint item: id, state (valid), length, value; in version one state and length share a byte. */
        void item(int id, byte[] v) {
            field(id);
            if (two()) {
                write(0x10);
                write(v.length);
            } else {
                write(0x10 | v.length);
            }
            write(v, 0, v.length);
            items++;
        }

        byte[] bytes() {
            Message head = new Message(service, start);
            head.write(0xF0);
            head.write(service);
            head.field(start);
            head.field(items);
            head.write(buf, 0, count);
            return head.toByteArray();
        }

        @Override
        public void write(byte[] b) {
            write(b, 0, b.length);
        }
    }

    // ------------------------------------------------------------------ UDP search

    static void answerSearch(DatagramSocket ds) {
        byte[] buf = new byte[64];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ds.receive(p);
                if (p.getLength() < 14 || buf[2] != 0x02 || buf[3] != 0x01) continue;
                for (BusDevice d : new LinkedHashSet<>(new TreeMap<>(byAddress).values())) {
                    if (d.searchName == null) continue;
                    byte[] a = d.searchAnswer();
                    ds.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Search response: header, control endpoint, device DIB (name at 38), service families (version at 83). */
    byte[] searchAnswer() {
        byte[] a = new byte[84];
        byte[] head = {0x06, 0x10, 0x02, 0x02, 0, 84, 0x08, 0x01};
        System.arraycopy(head, 0, a, 0, 8);
        System.arraycopy(listen.get(0).getAddress().getAddress(), 0, a, 8, 4);
        a[12] = (byte) (SEARCH_PORT >> 8);
        a[13] = (byte) SEARCH_PORT;
        a[14] = 0x36;
        a[15] = 0x01;
        a[16] = 0x02;
        byte[] serial = items.getOrDefault(8, new byte[6]);
        System.arraycopy(serial, 0, a, 24, Math.min(6, serial.length));
        byte[] n = searchName.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(n, 0, a, 38, Math.min(29, n.length));
        byte[] families = {0x10, 0x02, 0x02, 0x01, 0x03, 0x01, 0x04, 0x01, 0x05, 0x01, 0x06, 0x01, 0x07, 0x01,
                (byte) 0xF0, (byte) (two() ? 0x20 : 0x10)};
        System.arraycopy(families, 0, a, 68, families.length);
        return a;
    }
}
