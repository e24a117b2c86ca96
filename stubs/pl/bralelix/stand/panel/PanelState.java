// Stand-in for the alarm panel's own memory and logic (the real panel with its Ethernet module
// cannot be had): zones, 31 inputs, 12 outputs, names, troubles and the event ring. Every answer
// is computed from this state; commands change it and queue the frames a panel sends on its own.
package pl.bralelix.stand.panel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PanelState {

    public static final int TYPE_KEEP_ALIVE = 0;
    public static final int TYPE_BUS = 1;
    public static final int TYPE_CYCLIC = 2;

    public static final int EVENT_SLOTS = 2047;
    public static final int EVENT_FIRST_ADDRESS = 0x4000;

    /** Relay answers (status byte of reply 0x0507; 0 = address reply 0x0502). */
    public static final int RELAY_OK = 0, RELAY_BUSY = 1, RELAY_UNKNOWN_MAC = 3, RELAY_OFFLINE = 4, RELAY_WRONG_CODE = 5;

    /** One frame for the app: frame type and payload. */
    public static class Outgoing {
        public final int type;
        public final byte[] payload;

        Outgoing(int type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    public static class Zone {
        public String name;
        public int mode;            // 0 disarmed, 1 full, 2 night, 3 day
        public boolean armed;       // false while the exit delay runs
        public int exitTime, entryTime;
        public int exitDelay = 10;
        public int alarmBits;       // bit7/3 fire active/memory, 6/2 burglary, 5/1 warning, 4/0 tamper

        Zone(String name) {
            this.name = name;
        }
    }

    public static class Input {
        public String name;
        public boolean exists, zone1, zone2, day, night;
        public boolean violated, tamper, alarmMemory, tamperMemory, locked, lockedPermanently;

        Input(String name) {
            this.name = name;
        }

        boolean inZone(int z) {
            return z == 0 ? zone1 : zone2;
        }
    }

    public static class Output {
        public String name;
        public boolean on;

        Output(String name) {
            this.name = name;
        }
    }

    public static class User {
        public final int number;
        public final String code;
        public String name;
        public int zones = 3;           // bit0 zone 1, bit1 zone 2
        public int outputs = 0x0FFF;    // bit n = output n + 1
        public boolean arm = true, disarm = true, resetAlarm = true, lockTemporary = true,
                lockPermanently = true, outputControl = true, review = true;

        User(int number, String code, String name) {
            this.number = number;
            this.code = code;
            this.name = name;
        }
    }

    public static class Trouble {
        public final int idx;
        public final String text;   // 15 chars line 1, ' ' = high priority, 16 chars line 2

        public Trouble(int idx, String line1, boolean high, String line2) {
            this.idx = idx;
            this.text = pad(line1, 15) + (high ? " " : "L") + pad(line2, 16);
        }
    }

    // ---- identity, as known to the relay ----
    public String mac = "0A1B2C3D4E5F";
    public String code = "0123456789ABCDEF";
    /** Panel link plugged in at the relay. */
    public boolean plugged = true;
    /** Another client holds the panel (relay answers busy). */
    public boolean occupied = false;
    int sessions = 0;

    // ---- panel ----
    public int panelType = 4;
    public int languageCode = 1;
    public boolean serviceMode = false;
    public final List<Zone> zones = new ArrayList<>();
    public final List<Input> inputs = new ArrayList<>();
    public final List<Output> outputs = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    public final List<Trouble> troubles = new ArrayList<>();
    public final String[] expanders = new String[24];
    public final String[] phones = new String[8];
    public final String[] timers = new String[4];
    private final byte[] eventMemory = new byte[EVENT_SLOTS * 8];
    /** Slot index of the newest event, -1 when none. */
    private int latestSlot = -1;
    private int nextTroubleIdx = 0x10;

    // ---- remote terminal ----
    boolean terminal = false;
    private int pendingZones, pendingMode;
    private User pendingUser;

    final BlockingQueue<Outgoing> outbox = new LinkedBlockingQueue<>();

    public PanelState() {
        zones.add(new Zone("House"));
        zones.add(new Zone("Garage"));
        String[] names = {"Front door", "Back door", "Hall PIR", "Living room", "Kitchen", "Window",
                "Garage door", "Garage PIR"};
        for (int i = 0; i < 31; i++) {
            Input in = new Input(i < names.length ? names[i] : "Input " + (i + 1));
            in.exists = i < names.length;
            in.zone1 = i < 6;
            in.zone2 = i >= 6 && i < names.length;
            in.night = i < 4;
            in.day = i < 2;
            inputs.add(in);
        }
        String[] outs = {"Siren", "Hall light", "Gate", "Garden water"};
        for (int i = 0; i < 12; i++) {
            outputs.add(new Output(i < outs.length ? outs[i] : "Output " + (i + 1)));
        }
        users.add(new User(1, "1234", "Admin"));
        for (int i = 0; i < expanders.length; i++) expanders[i] = "";
        for (int i = 0; i < phones.length; i++) phones[i] = "Phone " + (i + 1);
        for (int i = 0; i < timers.length; i++) timers[i] = "Timer " + (i + 1);
        troubles.add(new Trouble(nextTroubleIdx++, "AC power loss", true, "Panel"));
        troubles.add(new Trouble(nextTroubleIdx++, "Low battery", false, "Module 1"));
        Arrays.fill(eventMemory, (byte) 0xFF);
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        addEvent(now - 3 * day, 401, true, 1, 1);
        addEvent(now - 2 * day, 401, false, 1, 1);
        addEvent(now - 2 * day + 60000, 130, false, 3, 1);
        addEvent(now - day, 300, false, 0, 0);
        addEvent(now - 60000, 661, false, 2, 0);
        addEvent(now - 30000, 661, true, 2, 0);
    }

    // =============================================================================================
    // relay
    // =============================================================================================

    public synchronized int relayLookup(String mac, String code) {
        if (!this.mac.equalsIgnoreCase(mac)) return RELAY_UNKNOWN_MAC;
        if (!this.code.equalsIgnoreCase(code)) return RELAY_WRONG_CODE;
        if (!plugged) return RELAY_OFFLINE;
        if (occupied || sessions > 0) return RELAY_BUSY;
        return RELAY_OK;
    }

    // =============================================================================================
    // test / operator API: things that happen at the panel itself
    // =============================================================================================

    public synchronized void setOccupied(boolean occupied) {
        this.occupied = occupied;
    }

    public synchronized void setPlugged(boolean plugged) {
        this.plugged = plugged;
    }

    /** Input n (0-based) starts or stops being violated; an armed zone raises a burglary alarm. */
    public synchronized void setViolated(int n, boolean violated) {
        Input in = inputs.get(n);
        in.violated = violated;
        send(busFrame(0x00, inputBits(x -> x.violated)));
        if (!violated || in.locked) return;
        for (int z = 0; z < zones.size(); z++) {
            Zone zone = zones.get(z);
            if (in.inZone(z) && zone.armed && activeIn(in, zone.mode)) {
                zone.alarmBits |= 0x44;
                in.alarmMemory = true;
                addEvent(System.currentTimeMillis(), 130, false, n + 1, z + 1);
                send(busFrame(0x08, inputBits(x -> x.alarmMemory)));
                sendZoneState();
                sendEventAddress();
            }
        }
    }

    public synchronized void addTrouble(String line1, boolean high, String line2) {
        troubles.add(new Trouble(nextTroubleIdx++, line1, high, line2));
        addEvent(System.currentTimeMillis(), 300, false, 0, 0);
        sendTroublesCrc();
        sendEventAddress();
    }

    public synchronized int getNextEventAddress() {
        return EVENT_FIRST_ADDRESS + 8 * (latestSlot + 1);
    }

    /** The newest event: {code, restore (0/1), source, zone}. */
    public synchronized int[] getLatestEvent() {
        byte[] r = Arrays.copyOfRange(eventMemory, latestSlot * 8, latestSlot * 8 + 8);
        return new int[] {((r[2] & 3) << 8) | (r[3] & 0xFF), (r[4] >> 7) & 1, (r[2] & 0xFF) >> 2, (r[4] >> 5) & 3};
    }

    // =============================================================================================
    // link
    // =============================================================================================

    synchronized void sessionStarted() {
        sessions++;
        outbox.clear();
        terminal = false;
    }

    synchronized void sessionEnded() {
        sessions--;
    }

    /** Keep-alive data: module version, protocol 1.01 and the checksums of the name tables. */
    synchronized byte[] keepAlive() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(2);
        b.write(4);
        b.write(0x19);
        b.write(0x01);
        b.write(0x15);
        b.write(new byte[6], 0, 6);
        b.write(1);
        b.write(1);
        writeCrc(b, nameBlock(userNames()));
        writeCrc(b, inputRecords(0, 31));
        writeCrc(b, nameBlock(outputNames()));
        writeCrc(b, nameBlock(zoneNames()));
        writeCrc(b, nameBlock(expanders));
        writeCrc(b, nameBlock(phones));
        writeCrc(b, nameBlock(timers));
        writeCrc(b, troublesBytes());
        return b.toByteArray();
    }

    /** Handles one decrypted frame body from the app: [control][4D][05][type][payload]. */
    synchronized void onFrame(byte[] body) {
        if (body.length < 4) return;
        int type = body[3];
        byte[] payload = Arrays.copyOfRange(body, 4, body.length);
        if (type == TYPE_BUS) {
            int n = payload[0] & 0xFF;
            int code = payload[1] & 0xFF;
            boolean pw = code >= 0xB1 && code <= 0xBA;
            byte[] password = pw ? Arrays.copyOfRange(payload, 2, 6) : null;
            byte[] data = Arrays.copyOfRange(payload, pw ? 6 : 2, 1 + n);
            onBus(code, password == null ? null : userFor(password), data);
        } else if (type == TYPE_CYCLIC) {
            int address = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
            int length = payload[2] & 0xFF;
            byte[] data = cyclic((address << 8) | length);
            if (data != null) {
                send(new Outgoing(TYPE_CYCLIC, concat(Arrays.copyOfRange(payload, 0, 3), data)));
            }
        }
    }

    private void onBus(int code, User user, byte[] data) {
        switch (code) {
            case 0x09: {
                int[] v = {panelType, 1, 6, 0x20, 0x19, 0x05, 0x20, languageCode};
                send(busFrame(0x22, toBytes(v)));
                break;
            }
            case 0xB1:
                if (user == null) {
                    send(busFrame(0xB1, new byte[] {0}));
                } else {
                    send(busFrame(0xB1, toBytes(new int[] {user.number, user.zones,
                            (user.arm ? 1 : 0) | (user.disarm ? 2 : 0) | (user.resetAlarm ? 4 : 0) | (user.lockTemporary ? 0x20 : 0),
                            (user.outputControl ? 1 : 0) | (user.review ? 8 : 0) | (user.lockPermanently ? 0x40 : 0)})));
                }
                break;
            case 0xB4:
                if (user != null) send(busFrame(0xB4, new byte[] {(byte) user.outputs, (byte) (user.outputs >> 8)}));
                break;
            case 0xBC:
                sendEventAddress();
                break;
            case 0xB9:
                if (user != null) send(busFrame(0xB9, new byte[] {(byte) (!troubles.isEmpty() && user.review ? 1 : 0)}));
                break;
            case 0xB2:
                if (user != null) send(busFrame(0xB2, lockRights(user)));
                break;
            case 0xB7:
                if (user != null) send(busFrame(0xB7, nextTrouble(data)));
                break;
            case 0xBD: {
                int address = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                byte[] records = new byte[data[2] & 0xFF];
                for (int i = 0; i < records.length; i++) {
                    int at = address - EVENT_FIRST_ADDRESS + i;
                    records[i] = at >= 0 && at < eventMemory.length ? eventMemory[at] : (byte) 0xFF;
                }
                send(busFrame(0xBD, concat(Arrays.copyOfRange(data, 0, 2), records)));
                break;
            }
            case 0xB6:
                if (user != null) armEtc(user, data[0] & 0xFF, data[1] & 0xFF);
                break;
            case 0xB3:
                if (user != null) changeLocks(user, data);
                break;
            case 0xB5:
                if (user != null) switchOutputs(user, data);
                break;
            case 0xBA:
                if (user != null && data.length > 0 && data[0] == 0x69) clearTroubles(user);
                break;
            default:
                if (code >= 0x10 && code <= 0x1F) key(code);
        }
    }

    // ---- zones --------------------------------------------------------------------------------

    private void armEtc(User user, int zoneBits, int op) {
        int action = op & 0x0F;
        boolean allowed = action == 0 ? user.disarm : action == 4 ? user.resetAlarm : user.arm && action <= 3;
        if (!allowed || (zoneBits & ~user.zones) != 0 || zoneBits == 0) {
            send(busFrame(0xB6, new byte[] {1}));
            return;
        }
        send(busFrame(0xB6, new byte[0]));
        if (action >= 1 && action <= 3 && violatedInputs(zoneBits, action) != 0) {
            // The panel asks on its keypad whether to arm with violated inputs.
            pendingZones = zoneBits;
            pendingMode = op;
            pendingUser = user;
            terminal = true;
            send(busFrame(0x77, new byte[0]));
            send(busFrame(0x73, concat(new byte[] {0}, pad("Inputs violated 1=Arm 4=Inputs", 32).getBytes(StandardCharsets.US_ASCII))));
            return;
        }
        applyArmEtc(user, zoneBits, op);
    }

    private void applyArmEtc(User user, int zoneBits, int op) {
        int action = op & 0x0F;
        for (int z = 0; z < zones.size(); z++) {
            if ((zoneBits & (1 << z)) == 0) continue;
            Zone zone = zones.get(z);
            if (action == 0) {
                zone.mode = 0;
                zone.armed = false;
                zone.exitTime = 0;
                zone.entryTime = 0;
                zone.alarmBits = (zone.alarmBits | (zone.alarmBits >> 4)) & 0x0F;
                addEvent(System.currentTimeMillis(), 401, false, user.number, z + 1);
            } else if (action == 4) {
                zone.alarmBits = 0;
                for (Input in : inputs) {
                    if (in.inZone(z)) in.alarmMemory = false;
                }
                addEvent(System.currentTimeMillis(), 405, false, user.number, z + 1);
            } else {
                zone.mode = action;
                boolean exitDelay = (op & 0xC0) == 0;
                zone.exitTime = exitDelay ? zone.exitDelay : 0;
                zone.armed = !exitDelay;
                addEvent(System.currentTimeMillis(), 401, true, user.number, z + 1);
            }
        }
        if (action == 4) send(busFrame(0x08, inputBits(x -> x.alarmMemory)));
        sendZoneState();
        sendEventAddress();
    }

    /** Called once a second by the link: exit delays count down. */
    synchronized void tick() {
        boolean changed = false;
        for (Zone zone : zones) {
            if (zone.exitTime > 0) {
                zone.exitTime--;
                zone.armed = zone.exitTime == 0;
                changed = true;
            }
        }
        if (changed) sendZoneState();
    }

    private int violatedInputs(int zoneBits, int mode) {
        int bits = 0;
        for (int i = 0; i < inputs.size(); i++) {
            Input in = inputs.get(i);
            boolean inSelectedZone = ((zoneBits & 1) != 0 && in.zone1) || ((zoneBits & 2) != 0 && in.zone2);
            if (in.exists && inSelectedZone && in.violated && !in.locked && activeIn(in, mode)) bits |= 1 << i;
        }
        return bits;
    }

    private static boolean activeIn(Input in, int mode) {
        return mode == 1 || (mode == 2 && in.night) || (mode == 3 && in.day);
    }

    // ---- terminal -----------------------------------------------------------------------------

    private void key(int key) {
        if (!terminal) return;
        if (key == 0x11) {
            // 1 = arm anyway
            terminal = false;
            send(busFrame(0x78, new byte[0]));
            applyArmEtc(pendingUser, pendingZones, pendingMode);
        } else if (key == 0x1B || key == 0x1A) {
            // * resigns, # goes back: both leave the prompt
            terminal = false;
            send(busFrame(0x78, new byte[0]));
        }
    }

    // ---- inputs -------------------------------------------------------------------------------

    private boolean mayChange(User user, Input in) {
        return in.exists && ((in.zone1 && (user.zones & 1) != 0) || (in.zone2 && (user.zones & 2) != 0));
    }

    private byte[] lockRights(User user) {
        byte[] r = new byte[12];
        for (int i = 0; i < inputs.size(); i++) {
            Input in = inputs.get(i);
            if (!mayChange(user, in)) continue;
            if (user.lockTemporary && !in.locked) r[i / 8] |= 1 << (i % 8);
            if (user.lockPermanently && !in.lockedPermanently) r[4 + i / 8] |= 1 << (i % 8);
            if (in.locked && (in.lockedPermanently ? user.lockPermanently : user.lockTemporary)) r[8 + i / 8] |= 1 << (i % 8);
        }
        return r;
    }

    private void changeLocks(User user, byte[] data) {
        for (int i = 0; i < inputs.size(); i++) {
            Input in = inputs.get(i);
            boolean locked = (data[i / 8] & (1 << (i % 8))) != 0;
            boolean permanently = locked && (data[4 + i / 8] & (1 << (i % 8))) != 0;
            if (locked == in.locked && permanently == in.lockedPermanently) continue;
            boolean right = permanently || in.lockedPermanently ? user.lockPermanently : user.lockTemporary;
            if (!mayChange(user, in) || !right) continue;
            in.locked = locked;
            in.lockedPermanently = permanently;
            addEvent(System.currentTimeMillis(), permanently ? 571 : 570, !locked, i + 1, in.zone1 ? 1 : 2);
        }
        send(busFrame(0xB3, new byte[0]));
        send(busFrame(0x0C, inputBits(x -> x.locked)));
        send(busFrame(0x0D, inputBits(x -> x.lockedPermanently)));
        sendEventAddress();
    }

    // ---- outputs ------------------------------------------------------------------------------

    private void switchOutputs(User user, byte[] data) {
        for (int i = 0; i < outputs.size(); i++) {
            if (!user.outputControl || (user.outputs & (1 << i)) == 0) continue;
            Output out = outputs.get(i);
            boolean on = (data[i / 8] & (1 << (i % 8))) != 0;
            boolean off = (data[2 + i / 8] & (1 << (i % 8))) != 0;
            if ((on && !out.on) || (off && out.on)) {
                out.on = on;
                addEvent(System.currentTimeMillis(), 661, !on, i + 1, 0);
            }
        }
        send(busFrame(0xB5, new byte[0]));
        send(busFrame(0x12, outputBits()));
        sendEventAddress();
    }

    // ---- troubles -----------------------------------------------------------------------------

    private byte[] nextTrouble(byte[] requested) {
        int req = ((requested[0] & 0xFF) << 8) | (requested[1] & 0xFF);
        byte[] r = new byte[36];
        r[2] = requested[0];
        r[3] = requested[1];
        if (troubles.isEmpty()) return r;
        int next = 0;
        for (int i = 0; i < troubles.size(); i++) {
            if (troubles.get(i).idx == req) next = (i + 1) % troubles.size();
        }
        Trouble t = troubles.get(next);
        r[0] = (byte) (t.idx >> 8);
        r[1] = (byte) t.idx;
        System.arraycopy(t.text.getBytes(StandardCharsets.US_ASCII), 0, r, 4, 32);
        return r;
    }

    private void clearTroubles(User user) {
        troubles.clear();
        addEvent(System.currentTimeMillis(), 305, false, user.number, 0);
        send(busFrame(0xBA, new byte[0]));
        sendTroublesCrc();
        sendEventAddress();
    }

    private void sendTroublesCrc() {
        int crc = crc16(troublesBytes());
        send(busFrame(0x65, new byte[] {(byte) (crc >> 8), (byte) crc}));
    }

    private byte[] troublesBytes() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Trouble t : troubles) {
            b.write(t.idx >> 8);
            b.write(t.idx);
            b.write(t.text.getBytes(StandardCharsets.US_ASCII), 0, 32);
        }
        return b.toByteArray();
    }

    // ---- events -------------------------------------------------------------------------------

    public synchronized void addEvent(long millis, int code, boolean restore, int source, int zone) {
        latestSlot = (latestSlot + 1) % EVENT_SLOTS;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int year = c.get(Calendar.YEAR) % 100;
        int[] r = {11, 255, (source << 2) | ((code >> 8) & 3), code & 0xFF,
                (restore ? 0x80 : 0) | (zone << 5) | c.get(Calendar.DAY_OF_MONTH),
                ((c.get(Calendar.MONTH) + 1) << 4) | (minute >> 8), minute & 0xFF, (year / 10) << 4 | (year % 10)};
        for (int i = 0; i < 8; i++) eventMemory[latestSlot * 8 + i] = (byte) r[i];
    }

    private void sendEventAddress() {
        int next = getNextEventAddress();
        send(busFrame(0xBC, new byte[] {0, (byte) (next >> 8), (byte) next}));
    }

    // ---- state block and names ----------------------------------------------------------------

    interface InputFlag {
        boolean of(Input in);
    }

    private byte[] inputBits(InputFlag flag) {
        byte[] r = new byte[4];
        for (int i = 0; i < inputs.size(); i++) {
            if (flag.of(inputs.get(i))) r[i / 8] |= 1 << (i % 8);
        }
        return r;
    }

    private byte[] outputBits() {
        byte[] r = new byte[2];
        for (int i = 0; i < outputs.size(); i++) {
            if (outputs.get(i).on) r[i / 8] |= 1 << (i % 8);
        }
        return r;
    }

    /** State bytes 36-46: zone state, zone alarms, spare, exit and entry times, flags. */
    private byte[] zoneState() {
        byte[] r = new byte[11];
        for (int z = 0; z < 2; z++) {
            Zone zone = zones.get(z);
            int modeBits = zone.mode == 1 ? 1 : zone.mode == 2 ? 2 : zone.mode == 3 ? 3 : 0;
            r[z] = (byte) ((zone.armed ? 4 : 0) | modeBits);
            r[2 + z] = (byte) zone.alarmBits;
            r[6 + z] = (byte) zone.exitTime;
            r[8 + z] = (byte) zone.entryTime;
        }
        r[10] = (byte) (0x30 | (serviceMode ? 0x80 : 0));
        return r;
    }

    private void sendZoneState() {
        send(busFrame(0x12, zoneState()));
    }

    /** Cyclic blocks by header (address << 8 | length); null for an unknown block. */
    private byte[] cyclic(int header) {
        switch (header) {
            case 0x000031:
                return concat(concat(concat(inputBits(x -> x.violated), new byte[4]),
                                concat(inputBits(x -> x.tamper), inputBits(x -> x.alarmMemory))),
                        concat(concat(inputBits(x -> x.tamperMemory), inputBits(x -> x.locked)),
                                concat(concat(inputBits(x -> x.lockedPermanently), new byte[8]),
                                        concat(zoneState(), outputBits()))));
            case 0x0031F0: return nameBlock(Arrays.copyOfRange(userNames(), 0, 15));
            case 0x0121F0: return nameBlock(Arrays.copyOfRange(userNames(), 15, 30));
            case 0x021110: return nameBlock(Arrays.copyOfRange(userNames(), 30, 31));
            case 0x0221F0: return inputRecords(0, 10);
            case 0x0311F0: return inputRecords(10, 20);
            case 0x0401F0: return inputRecords(20, 30);
            case 0x04F118: return inputRecords(30, 31);
            case 0x0509C0: return nameBlock(outputNames());
            case 0x05C920: return nameBlock(zoneNames());
            case 0x05E9C0: return nameBlock(Arrays.copyOfRange(expanders, 0, 12));
            case 0x06A9C0: return nameBlock(Arrays.copyOfRange(expanders, 12, 24));
            case 0x076980: return nameBlock(phones);
            case 0x07E940: return nameBlock(timers);
            default: return null;
        }
    }

    private String[] userNames() {
        String[] r = new String[31];
        for (int i = 0; i < r.length; i++) r[i] = "User " + (i + 1);
        for (User u : users) r[u.number - 1] = u.name;
        return r;
    }

    private String[] outputNames() {
        String[] r = new String[outputs.size()];
        for (int i = 0; i < r.length; i++) r[i] = outputs.get(i).name;
        return r;
    }

    private String[] zoneNames() {
        return new String[] {zones.get(0).name, zones.get(1).name};
    }

    private static byte[] nameBlock(String[] names) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String n : names) b.write(pad(n, 16).getBytes(StandardCharsets.US_ASCII), 0, 16);
        return b.toByteArray();
    }

    /** 24-byte input records: 0-15 name, 16 exists, 17 bit6/7 zone 1/2, 22 bit3 day, bit4 night. */
    private byte[] inputRecords(int from, int to) {
        byte[] r = new byte[(to - from) * 24];
        for (int i = from; i < to; i++) {
            Input in = inputs.get(i);
            int o = (i - from) * 24;
            System.arraycopy(pad(in.name, 16).getBytes(StandardCharsets.US_ASCII), 0, r, o, 16);
            r[o + 16] = (byte) (in.exists ? 1 : 0);
            r[o + 17] = (byte) ((in.zone1 ? 0x40 : 0) | (in.zone2 ? 0x80 : 0));
            r[o + 22] = (byte) ((in.day ? 0x08 : 0) | (in.night ? 0x10 : 0));
        }
        return r;
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The user whose code matches the bus password (bitwise NOT of the code padded with F). */
    private User userFor(byte[] password) {
        StringBuilder hex = new StringBuilder();
        for (byte b : password) hex.append(String.format("%02X", ~b & 0xFF));
        String userCode = hex.toString().replaceAll("F+$", "");
        for (User u : users) {
            if (u.code.equals(userCode)) return u;
        }
        return null;
    }

    private void send(Outgoing frame) {
        outbox.add(frame);
    }

    /** One bus sub-frame [n][code][data]. */
    private static Outgoing busFrame(int code, byte[] data) {
        return new Outgoing(TYPE_BUS, concat(new byte[] {(byte) (data.length + 1), (byte) code}, data));
    }

    private static void writeCrc(ByteArrayOutputStream b, byte[] data) {
        int crc = crc16(data);
        b.write(crc >> 8);
        b.write(crc);
    }

    /** CRC-16/CCITT-FALSE. */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte d : data) {
            crc ^= (d & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    static String pad(String s, int length) {
        StringBuilder b = new StringBuilder(s.length() > length ? s.substring(0, length) : s);
        while (b.length() < length) b.append(' ');
        return b.toString();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] toBytes(int[] values) {
        byte[] r = new byte[values.length];
        for (int i = 0; i < values.length; i++) r[i] = (byte) values[i];
        return r;
    }
}
