/*
 * Stand-in for the motor drive and its Wi-Fi module; not part of the app and not the maker's firmware.
 * It plays both on 127.0.0.1 so the app can be run under Robolectric without hardware: TCP 51011 carries
 * the drive's Modbus-RTU frames and the module's AA55 frames, UDP 51012 answers the module scan (reply to
 * the sender's port 51013). The registers start from the app's own function-code table in src/main/res/raw.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Drive frames: request addr func regHi regLo cntHi/valHi cntLo/valLo CRC (8 bytes); replies
 * addr 03|17 N data[N] CRC, or the request echoed for 06/41 (06 to a factory code while locked: addr 86 04
 * CRC). AA55 frames: request AA 55 0 cmd len data CRC, reply AA 55 01 cmd len data CRC. CRC-16/MODBUS over
 * all preceding bytes, low byte first.
 * Start with main(factoryPassword, modulePassword, ssid[, table]); every argument is optional.
 */
public class StandInDrive {
    public static final String TABLE = "src/main/res/raw/sinee_em730_v100_b00_russian.xml";
    public static final int TCP_PORT = 51011, UDP_PORT = 51012, SCAN_REPLY_PORT = 51013;
    // 0x7200: high byte fault code, low byte state (0 stop, 1 run, 2 jog, 3 self-learning, 6 fault).
    // 0x7201: high byte bit 1 factory unlocked, low byte bit 1 reverse.
    private static final int STATUS = 0x7200, FLAGS = 0x7201, COMMAND = 0x7000;
    private static final int UNLOCKED = 0x0200, REVERSE = 0x0002;
    private static final int SET_FREQ = 0x0007, LEARN_1 = 0x0122, LEARN_2 = 0x0E22;
    // F12.14 restores the user codes, F99.13 every code; factory codes are groups F98 and F99.
    private static final int RESTORE = 0x0C0E, RESTORE_ALL = 0x630D;
    private static final int PASSWORD = 0x1009, SCOPE_FORCE = 0x760C, SCOPE_READY = 0x760E;
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Device attributes of one code, all values raw (engineering value x 10^dot, 16 bit). */
    private static class Attr {
        int type, operation, dot, signed, max = 0xFFFF, min, def;
        String unit = "";
    }

    private static final Attr PLAIN = new Attr();

    private final Map<Integer, Attr> attrs = new HashMap<>();
    private final Map<Integer, Integer> regs = new HashMap<>();
    // Module texts by write command: 05 SSID, 06 password, 07 STA SSID, 08 STA password (read as cmd + 5).
    private final Map<Integer, String> texts = new HashMap<>();
    private final byte[] sdkVersion = {1, 0, 100, 0, 0};
    private final Integer factoryPassword;
    private final long startTime = System.currentTimeMillis();
    private long learnEnd;
    private int learnReg;

    private ServerSocket server;
    private DatagramSocket udp;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public StandInDrive(String factoryPassword, String modulePassword, String ssid) {
        this(factoryPassword, modulePassword, ssid, TABLE);
    }

    /** factoryPassword is decimal text as typed in the app (null: nothing unlocks). */
    public StandInDrive(String factoryPassword, String modulePassword, String ssid, String table) {
        this.factoryPassword = factoryPassword == null ? null : Integer.parseInt(factoryPassword) & 0xFFFF;
        texts.put(5, ssid == null ? "STANDIN" : ssid);
        texts.put(6, modulePassword == null ? "12345678" : modulePassword);
        texts.put(7, "");
        texts.put(8, "");
        try {
            load(table);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + table, e);
        }
        restore(true);
        regs.put(0x0002, 2);                       // command source: communication
        int[] start = {
                0x7500, 0x0164, 0x7501, 0, 0x7502, 0x0164, 0x7503, 0, 0x7504, 0x0164, 0x7505, 0, // F1 V100 B0 D0 x3
                0x7506, 1, 0x7507, 0, 0x7508, 730,                                               // product number
                0x7600, 0, 0x7601, 1, 0x7602, 2, 0x7603, 200, 0x7604, 0, 0x7605, 1};             // scope set-up
        for (int i = 0; i < start.length; i += 2) {
            regs.put(start[i], start[i + 1]);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInDrive drive = new StandInDrive(arg(args, 0), arg(args, 1), arg(args, 2),
                args.length > 3 ? args[3] : TABLE);
        drive.start();
        System.out.println("Stand-in drive on 127.0.0.1: TCP " + TCP_PORT + ", UDP " + UDP_PORT);
        Thread.currentThread().join();
    }

    private static String arg(String[] args, int i) {
        return args.length > i ? args[i] : null;
    }

    /** Binds 127.0.0.1 TCP 51011 and UDP 51012; the serving threads are daemons. */
    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(LOOPBACK, TCP_PORT));
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(LOOPBACK, UDP_PORT));
        daemon(this::accept);
        daemon(this::scan);
    }

    /** Closes every socket, so another stand-in can bind the ports again. */
    public void stop() {
        for (java.io.Closeable c : new java.io.Closeable[]{server, udp}) {
            close(c);
        }
        for (Socket s : clients) {
            close(s);
        }
    }

    /** The register as a read returns it (raw 16-bit value). */
    public synchronized int get(int register) {
        tick();
        int state = reg(STATUS) & 0xFF;
        boolean running = state == 1 || state == 2;
        switch (register) {
            case 0x1200:                                   // output frequency
                return running ? get(0x1201) : 0;
            case 0x1201:                                   // set frequency
                return reg(SET_FREQ);
            case 0x1206:                                   // output current: the no-load current
                return running ? reg(0x010D) : 0;
            case 0x1208:                                   // output voltage: V/f on the rated point
                return running ? (int) ((long) reg(0x0102) * get(0x1201) / Math.max(1, reg(0x0104))) : 0;
            case 0x1219:                                   // outputs: Y1 running, R1 fault
                return reg(0x1219) & ~5 | (running ? 1 : 0) | (reg(STATUS) >> 8 != 0 ? 4 : 0);
            default:
                return reg(register);
        }
    }

    /** Sets a register as the drive itself would, e.g. an input bit, or STATUS = code << 8 for a fault. */
    public synchronized void set(int register, int value) {
        put(register, value);
    }

    private int reg(int register) {
        Integer v = regs.get(register);
        return v == null ? 0 : v;
    }

    /** A new fault is logged in the records 0x1300-0x1311 and puts the drive in state 6. */
    private void put(int register, int value) {
        value &= 0xFFFF;
        if (register == STATUS && value >> 8 != 0) {
            if (reg(STATUS) >> 8 == 0) {
                for (int r = 0x1311; r >= 0x1306; r--) {
                    regs.put(r, reg(r - 6));
                }
                int[] record = {value >> 8, get(0x1200), get(0x1206), get(0x1209), reg(STATUS) & 0xFF,
                        (int) ((System.currentTimeMillis() - startTime) / 3600000)};
                for (int i = 0; i < record.length; i++) {
                    regs.put(0x1300 + i, record[i]);
                }
            }
            value = value & 0xFF00 | 6;
        }
        regs.put(register, value);
    }

    /** Self-learning ends after its time: state 0, mode back to 0, learned values kept. */
    private void tick() {
        if ((reg(STATUS) & 0xFF) == 3 && System.currentTimeMillis() >= learnEnd) {
            regs.put(STATUS, reg(STATUS) & 0xFF00);
            regs.put(learnReg, 0);
        }
    }

    private void write(int register, int value) {
        put(register, value);
        if (register == PASSWORD && factoryPassword != null && value == factoryPassword) {
            regs.put(FLAGS, reg(FLAGS) ^ UNLOCKED);        // the right password toggles the lock
        } else if ((register == RESTORE || register == RESTORE_ALL) && value != 0) {
            restore(register == RESTORE_ALL);
        } else if (register == SCOPE_FORCE && value == 1) {
            regs.put(SCOPE_READY, 1);
        } else if (register == COMMAND) {
            command(value);
        }
    }

    private void command(int c) {
        int status = reg(STATUS), flags = reg(FLAGS), state = status & 0xFF;
        if (c == 0x08) {                                   // reset clears a fault
            if (status >> 8 != 0) {
                regs.put(STATUS, 0);
            }
            return;
        }
        if (status >> 8 != 0) {
            return;                                        // a faulted drive takes only reset
        }
        switch (c) {
            case 0x01: case 0x02: case 0x03: case 0x04:    // fwd run, rev run, fwd jog, rev jog
                learnReg = reg(LEARN_1) != 0 ? LEARN_1 : reg(LEARN_2) != 0 ? LEARN_2 : 0;
                if (c == 0x01 && learnReg != 0) {
                    learnEnd = System.currentTimeMillis() + 3000;
                    state = 3;
                } else {
                    state = c <= 0x02 ? 1 : 2;
                }
                flags = c % 2 == 0 ? flags | REVERSE : flags & ~REVERSE;
                break;
            case 0x0B:                                     // jog released
                state = state == 2 ? 0 : state;
                break;
            case 0x05: case 0x06: case 0x07:               // stops
                state = 0;
                break;
        }
        regs.put(STATUS, state);
        regs.put(FLAGS, flags);
    }

    /** Every code back to its default; the factory codes only when all is true. */
    private void restore(boolean all) {
        for (Map.Entry<Integer, Attr> e : attrs.entrySet()) {
            if (all || !isFactory(e.getKey())) {
                regs.put(e.getKey(), e.getValue().def);
            }
        }
    }

    private static boolean isFactory(int register) {
        return register >> 8 == 98 || register >> 8 == 99;
    }

    /** Reads the app's table: rows Fgg.ss become register (gg << 8) | ss. */
    private void load(String table) throws Exception {
        NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(table))
                .getElementsByTagName("record_data");
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            String group = text(row, "GroupNumble"), seq = text(row, "SequenceNumber");
            if (!group.matches("F\\d+") || !seq.matches("\\d+")) {
                continue;
            }
            Attr a = new Attr();
            a.dot = number(text(row, "Dotbits"), 0);
            a.type = number(text(row, "ParaType"), 0);
            a.type = a.type == 4 ? 0 : a.type;             // a list is a single value on the device
            a.operation = number(text(row, "Operation"), 0);
            a.signed = text(row, "MinValue").startsWith("-") ? 1 : 0;
            a.max = number(text(row, "MaxValue"), a.dot);
            a.min = number(text(row, "MinValue"), a.dot);
            a.def = number(text(row, "DefaultValue"), a.dot);
            a.unit = text(row, "Unit");
            attrs.put(Integer.parseInt(group.substring(1)) << 8 | Integer.parseInt(seq), a);
        }
    }

    private static String text(Element row, String tag) {
        NodeList l = row.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    private static int number(String s, int dot) {
        return s.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(s) * Math.pow(10, dot)) & 0xFFFF;
    }

    // ---------------------------------------------------------------- frames

    private synchronized byte[] handle(byte[] f) {
        if (isAA55(f)) {
            return module(f);
        }
        if (f.length < 8) {
            return null;
        }
        int func = f[1] & 0xFF, register = word(f, 2), value = word(f, 4);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(f[0]);
        o.write(func);
        switch (func) {
            case 0x03: {
                int count = value == 0 || value > 125 ? 1 : value;
                o.write(2 * count);
                for (int i = 0; i < count; i++) {
                    putWord(o, get(register + i));
                }
                break;
            }
            case 0x17: {
                Attr a = attrs.getOrDefault(register, PLAIN);
                o.write(20);
                putWord(o, get(register));
                o.write(a.type);
                o.write(a.operation);
                o.write(a.operation == 2 ? 0 : 1);         // Write
                o.write(16);                               // BitSize
                o.write(a.dot);
                o.write(a.signed);
                putWord(o, a.max);
                putWord(o, a.min);
                putWord(o, a.def);
                o.write(Arrays.copyOf(a.unit.getBytes(StandardCharsets.UTF_8), 6), 0, 6);
                break;
            }
            case 0x06:
                if (isFactory(register) && (reg(FLAGS) & UNLOCKED) == 0) {
                    return refuse(f, 0x04);                // locked: the register keeps its value
                }
                // fall through
            case 0x41:
                write(register, value);
                o.write(f, 2, 4);
                break;
            case 0x6B:
                return samples();
            default:
                return refuse(f, 0x01);                    // illegal function
        }
        return withCrc(o);
    }

    /** Exception reply: addr, function | 0x80, exception code. */
    private static byte[] refuse(byte[] f, int code) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(f[0]);
        o.write(f[1] | 0x80);
        o.write(code);
        return withCrc(o);
    }

    /** Scope stream: Chanel_Numble x Channel_Depth signed 8.8 samples, little-endian, no frame. */
    private byte[] samples() {
        int channels = reg(0x7602), depth = reg(0x7603);
        double hz = get(0x1200) / 100.0, dt = Math.max(1, reg(0x7601)) / 1000.0;
        ByteBuffer b = ByteBuffer.allocate(channels * depth * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int c = 0; c < channels; c++) {
            for (int i = 0; i < depth; i++) {           // phases 120 degrees apart, amplitude 100.0
                b.putShort((short) Math.round(25600 * Math.sin(2 * Math.PI * (hz * i * dt + c / 3.0))));
            }
        }
        regs.put(SCOPE_READY, 0);
        regs.put(SCOPE_FORCE, 0);
        return b.array();
    }

    /** Wi-Fi module: reads 00 heartbeat, 01 IP, 02 SDK version, 09 IP + SSID, 0A-0D texts; writes 03-08, 10. */
    private byte[] module(byte[] f) {
        int cmd = f[3] & 0xFF;
        byte[] data = Arrays.copyOfRange(f, 5, Math.max(5, Math.min(5 + (f[4] & 0xFF), f.length - 2)));
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        byte[] ip = LOOPBACK.getAddress();
        if (cmd >= 0x03 && cmd <= 0x08 || cmd == 0x10) {
            texts.put(cmd, new String(data, StandardCharsets.UTF_8));
        } else if (cmd == 0x01 || cmd == 0x09) {
            d.write(ip, 0, 4);
            if (cmd == 0x09) {
                byte[] ssid = texts.get(5).getBytes(StandardCharsets.UTF_8);
                d.write(ssid, 0, ssid.length);
            }
        } else if (cmd == 0x02) {
            d.write(sdkVersion, 0, sdkVersion.length);
        } else if (cmd >= 0x0A && cmd <= 0x0D) {
            byte[] t = texts.get(cmd - 5).getBytes(StandardCharsets.UTF_8);
            d.write(t, 0, t.length);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0xAA);
        o.write(0x55);
        o.write(0x01);
        o.write(cmd);
        o.write(d.size());
        o.write(d.toByteArray(), 0, d.size());
        return withCrc(o);
    }

    private static boolean isAA55(byte[] f) {
        return f.length >= 5 && (f[0] & 0xFF) == 0xAA && (f[1] & 0xFF) == 0x55;
    }

    private static int word(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
    }

    private static void putWord(ByteArrayOutputStream o, int v) {
        o.write(v >> 8 & 0xFF);
        o.write(v & 0xFF);
    }

    /** Appends CRC-16/MODBUS (poly 0xA001 reflected, init 0xFFFF), low byte first. */
    private static byte[] withCrc(ByteArrayOutputStream o) {
        int crc = 0xFFFF;
        for (byte b : o.toByteArray()) {
            crc ^= b & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        o.write(crc & 0xFF);
        o.write(crc >> 8);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- sockets

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                clients.add(s);
                daemon(() -> serve(s));
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /** Answers each frame in one write; a read holding several frames is taken apart. */
    private void serve(Socket s) {
        byte[] buf = new byte[4096];
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; ) {
                    byte[] rest = Arrays.copyOfRange(buf, i, n);
                    int len = Math.min(rest.length, isAA55(rest) ? 7 + (rest[4] & 0xFF) : 8);
                    byte[] reply = handle(Arrays.copyOf(rest, len));
                    if (reply != null) {
                        out.write(reply);
                    }
                    i += len;
                }
            }
        } catch (IOException e) {
            // client gone or stop()
        } finally {
            clients.remove(s);
            close(s);
        }
    }

    /** Module scan: an AA55 frame on UDP 51012 is answered to the sender's address on port 51013. */
    private void scan() {
        byte[] buf = new byte[512];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] f = Arrays.copyOf(p.getData(), p.getLength());
                if (isAA55(f)) {
                    byte[] reply;
                    synchronized (this) {
                        reply = module(f);
                    }
                    udp.send(new DatagramPacket(reply, reply.length, p.getAddress(), SCAN_REPLY_PORT));
                }
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in drive");
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }
}
