// Stand-in for the maker's connection library liblinker (the natives of com.drarovio.linker) and
// for the devices it reaches. Neither can be had here, so they are not rebuilt: this Robolectric
// shadow answers each request from a small data file per device under stubs/devices
// (<id>.dev, id = the part of the app's device id before '@').
//
// Device file: lines "key=answer text" ('#' starts a comment line). "pass=" holds sha_hex of the
// device password (empty: none). Every other key names a request, matched by the first field of
// the request text {name:arg;...}: first "name:arg", then "name:*" (any argument), then "name".
// Not found: ups_command answers {ups_answer:(ACK;}, any other request {<name>:ok;}.
// set_config merges what it sends into the get_config answer (pass replaces the password).
package com.drarovio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(value = linker.class, isInAndroidSdk = false)
public class shadow_linker {

    /** Folder of the device files, relative to the project root (the working directory). */
    public static final String devices_dir = "stubs/devices";

    /** One request as the stand-in received it. device is null when the slot was not connected. */
    public static final class received {
        public final String device;
        public final int slot;
        public final int tag;
        public final String text;
        public final String answer;

        received(String device, int slot, int tag, String text, String answer) {
            this.device = device;
            this.slot = slot;
            this.tag = tag;
            this.text = text;
            this.answer = answer;
        }

        public String toString() {
            return device + "/" + tag + " " + text + " -> " + answer;
        }
    }

    private static final class device {
        String pass;
        final Map<String, String> answers = new LinkedHashMap<>();
    }

    private static final class item {
        final int tag;
        final byte[] bytes;

        item(int tag, byte[] bytes) {
            this.tag = tag;
            this.bytes = bytes;
        }
    }

    // Shared by every linker of this JVM (surefire runs each test class in its own JVM).
    private static final Object lock = new Object();
    private static Map<String, device> devices;
    private static final List<received> requests = new ArrayList<>();
    private static final List<String[]> connects = new ArrayList<>();

    // Per linker object (one per ups_thread).
    private final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    private final Map<Integer, String> slots = new ConcurrentHashMap<>();
    private final Map<Integer, ConcurrentLinkedDeque<item>> data = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    // ---- the natives of com.drarovio.linker ----

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void start(String option) {
        stopped = false;
    }

    @Implementation
    protected void stop() {
        stopped = true;
        events.add(0); // wakes a waiting check_notify, which then returns 0
    }

    @Implementation
    protected void connect(int slot, String id, String pass) {
        String sid = simple_id(id);
        int reason;
        synchronized (lock) {
            connects.add(new String[] {id, pass});
            device d = devices().get(sid);
            if (d == null) {
                reason = linker.disconn_reason_number;
            } else if (d.pass != null && (pass == null || pass.isEmpty())) {
                reason = linker.disconn_reason_auth;
            } else if (d.pass != null && !d.pass.equalsIgnoreCase(pass)) {
                reason = linker.disconn_reason_pass;
            } else {
                reason = 0;
            }
        }
        if (reason != 0) {
            slots.remove(slot);
            events.add(word(slot, reason, linker.notify_disconn));
            return;
        }
        slots.put(slot, sid);
        data.put(slot, new ConcurrentLinkedDeque<>());
        events.add(word(slot, 0, linker.notify_connect));
    }

    @Implementation
    protected int request(int slot, int tag, String text) {
        String sid = slots.get(slot);
        String answer = null;
        synchronized (lock) {
            if (sid != null) {
                answer = answer(devices().get(sid), text);
            }
            requests.add(new received(sid, slot, tag, text, answer));
        }
        if (answer == null) {
            return -1;
        }
        data.get(slot).add(new item(tag, answer.getBytes(StandardCharsets.UTF_8)));
        events.add(word(slot, 0, linker.notify_data));
        return 0;
    }

    @Implementation
    protected void disconn(int slot) {
        if (slots.remove(slot) != null) {
            events.add(word(slot, linker.disconn_reason_hangup, linker.notify_disconn));
        }
    }

    @Implementation
    protected int check_notify() {
        while (!stopped) {
            int number;
            try {
                number = events.take();
            } catch (InterruptedException e) {
                return 0;
            }
            if (number != 0 && !stopped) {
                return number;
            }
        }
        return 0;
    }

    @Implementation
    protected void post_sigio() {
        events.add(linker.notify_sigio);
    }

    /** Size 0: the tag of the next item in bits 16 and up, item kept. Else the item is taken. */
    @Implementation
    protected int get_data(int slot, byte[] res, int size) {
        ConcurrentLinkedDeque<item> q = data.get(slot);
        item it = q == null ? null : (size == 0 ? q.peek() : q.poll());
        if (it == null) {
            return 0;
        }
        if (size == 0) {
            return it.tag << 16;
        }
        int n = Math.min(Math.min(it.bytes.length, size), Math.min(res.length, 0xFFFF));
        System.arraycopy(it.bytes, 0, res, 0, n);
        return (it.tag << 16) | n;
    }

    // ---- for tests ----

    /** Every request received so far, in order. */
    public static List<received> requests() {
        synchronized (lock) {
            return new ArrayList<>(requests);
        }
    }

    /** Every connect so far as {id as given, password hash as given}. */
    public static List<String[]> connects() {
        synchronized (lock) {
            return new ArrayList<>(connects);
        }
    }

    /** Forgets the received requests and connects. */
    public static void clear() {
        synchronized (lock) {
            requests.clear();
            connects.clear();
        }
    }

    /** clear() and reloads the device files, undoing what set_config changed. */
    public static void reset() {
        synchronized (lock) {
            clear();
            devices = null;
        }
    }

    /** The answer the device now gives to key (e.g. "get_config"), or null. */
    public static String answer(String id, String key) {
        synchronized (lock) {
            device d = devices().get(simple_id(id));
            return d == null ? null : d.answers.get(key);
        }
    }

    /** The device's password hash now, null when it has none (or is unknown). */
    public static String pass(String id) {
        synchronized (lock) {
            device d = devices().get(simple_id(id));
            return d == null ? null : d.pass;
        }
    }

    /** The lookup report of each device, as lookup_responder sends it. */
    public static List<String> reports() {
        List<String> out = new ArrayList<>();
        synchronized (lock) {
            for (Map.Entry<String, device> e : devices().entrySet()) {
                Map<String, String> a = e.getValue().answers;
                Map<String, String> version = map(a.get("get_version"));
                String type = version.get("type");
                String trademark = version.get("trademark");
                String name = map(map(a.get("get_config")).get("config")).get("name");
                String s = "drarovio.device.report {type:" + (type == null ? "UPS" : type) + ";uid:" + e.getKey()
                        + "@vendor.example;";
                if (name != null) s += "name:" + name + ";";
                if (trademark != null) s += "trademark:" + trademark + ";";
                out.add(s + "}");
            }
        }
        return out;
    }

    // ---- the stand-in devices ----

    private static int word(int slot, int arg, int kind) {
        return (slot << 16) | ((arg & 0xff) << 8) | (kind & 0xff);
    }

    private static String simple_id(String id) {
        if (id == null) return "";
        int n = id.indexOf('@');
        return n > 0 ? id.substring(0, n) : id;
    }

    private static Map<String, device> devices() {
        if (devices == null) {
            Map<String, device> all = new LinkedHashMap<>();
            File[] files = new File(devices_dir).listFiles((dir, n) -> n.endsWith(".dev"));
            if (files == null) {
                throw new IllegalStateException("no device folder " + new File(devices_dir).getAbsolutePath());
            }
            Arrays.sort(files);
            for (File f : files) {
                device d = new device();
                try {
                    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                        int eq = line.indexOf('=');
                        if (line.trim().startsWith("#") || eq < 0) continue;
                        String key = line.substring(0, eq).trim();
                        String value = line.substring(eq + 1).trim();
                        if (key.equals("pass")) {
                            d.pass = value.isEmpty() ? null : value;
                        } else {
                            d.answers.put(key, value);
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + f, e);
                }
                all.put(f.getName().substring(0, f.getName().length() - 4), d);
            }
            devices = all;
        }
        return devices;
    }

    private static String answer(device d, String text) {
        List<String[]> f = fields(text);
        if (d == null || f.isEmpty()) {
            return "{error;}";
        }
        String name = f.get(0)[0];
        String arg = f.get(0)[1];
        if (name.equals("set_config") && arg != null) {
            set_config(d, arg);
        }
        String a = null;
        if (arg != null) {
            a = d.answers.get(name + ":" + arg);
            if (a == null) a = d.answers.get(name + ":*");
        }
        if (a == null) a = d.answers.get(name);
        if (a == null) a = name.equals("ups_command") ? "{ups_answer:(ACK;}" : "{" + name + ":ok;}";
        return a;
    }

    /** Merges the sent fields into the config of the get_config answer; pass is the password. */
    private static void set_config(device d, String sent) {
        Map<String, String> top = map(d.answers.get("get_config"));
        Map<String, String> config = map(top.get("config"));
        for (String[] kv : fields(sent)) {
            String key = kv[0];
            String value = kv[1];
            String old = config.get(key);
            if (key.equals("pass")) {
                d.pass = value == null || value.isEmpty() ? null : value;
            } else if (value == null) {
                // A bare key ("network;" = back to DHCP) drops the setting; the MAC stays.
                String mac = map(old).get("mac");
                if (mac != null) config.put(key, "{mac:" + mac + ";}");
                else config.remove(key);
            } else if (value.startsWith("{") && old != null && old.startsWith("{")) {
                Map<String, String> m = map(old);
                m.putAll(map(value));
                config.put(key, join(m));
            } else {
                config.put(key, value);
            }
        }
        top.put("config", join(config));
        d.answers.put("get_config", join(top));
    }

    /** Top-level fields of {k:v;k2:{..};k3;} as {key, value or null}; nested values keep braces. */
    static List<String[]> fields(String s) {
        List<String[]> out = new ArrayList<>();
        if (s == null) return out;
        int b = s.indexOf('{');
        int e = s.lastIndexOf('}');
        if (b < 0 || e < b) return out;
        String body = s.substring(b + 1, e);
        int i = 0;
        int n = body.length();
        while (i < n) {
            int j = i;
            while (j < n && body.charAt(j) != ':' && body.charAt(j) != ';') j++;
            String key = body.substring(i, j).trim();
            if (j >= n || body.charAt(j) == ';') {
                if (!key.isEmpty()) out.add(new String[] {key, null});
                i = j + 1;
                continue;
            }
            int k = j + 1;
            int depth = 0;
            while (k < n) {
                char c = body.charAt(k);
                if (c == '{') depth++;
                else if (c == '}') depth--;
                else if (c == ';' && depth == 0) break;
                k++;
            }
            out.add(new String[] {key, body.substring(j + 1, k)});
            i = k + 1;
        }
        return out;
    }

    static Map<String, String> map(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] kv : fields(s)) m.put(kv[0], kv[1]);
        return m;
    }

    static String join(Map<String, String> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append(e.getKey());
            if (e.getValue() != null) sb.append(':').append(e.getValue());
            sb.append(';');
        }
        return sb.append('}').toString();
    }
}
