/*
 * Plain stand-in for the Wi-Fi dash cam at 192.168.1.254 (a device), for tests and local runs.
 * Plain Java 17, JDK only. It is reached only through the JVM's standard proxy properties
 * (useAsProxy): http.proxyHost/http.proxyPort bring the app's HTTP requests here in absolute form
 * (port 80 commands and file downloads, port 8192 the MJPEG stream), socksProxyHost/socksProxyPort
 * bring RecVideoPlayer's plain socket to port 3333 here through SOCKS5. Nothing connects to
 * 192.168.1.254. It keeps real state (clock, mode, recording, settings, camera, session, SD card,
 * files) and answers from it.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DashCamStandIn {
    public static final String HOST = "192.168.1.254";
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    private static final String MOVIE_DIR = "A:\\CARDV\\MOVIE\\";
    private static final String PHOTO_DIR = "A:\\CARDV\\PHOTO\\";
    private static final DateTimeFormatter NAME_FORMAT = DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss");
    private static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final DateTimeFormatter SET_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    /** Commands that take a par, with its largest value (all start at 0). */
    private static final Map<Integer, Integer> PAR_MAX = Map.of(2007, 1, 2003, 3, 2004, 1, 2002, 1, 2011, 3,
            3001, 1, 2001, 1, 3028, 3);
    private static final int[] SETTING_ORDER = {2007, 2003, 2004, 2002, 2011};
    /** Status pushes caused by a command wait this long, so the command's reply reaches the app first. */
    private static final long PUSH_DELAY_MS = 200;

    private record DvrFile(String name, String fpath, byte[] data, LocalDateTime time) { }

    private final boolean sdCard;
    private final String liveLink;

    // Device state, guarded by this.
    private LocalDateTime clockBase = LocalDateTime.of(2026, 12, 12, 8, 20, 0);
    private long clockSetNanos = System.nanoTime();
    private int mode = 1;
    private Instant recordingSince;
    private final Map<Integer, Integer> settings = new HashMap<>(Map.of(2007, 1, 2003, 2, 2004, 0, 2002, 0, 2011, 2));
    private int camera;
    private boolean sessionOpen;
    private final Map<String, DvrFile> files = new LinkedHashMap<>();
    private final Map<Integer, Integer> counts = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    // Test hooks and connections.
    private final Set<Integer> refused = ConcurrentHashMap.newKeySet();
    private final Set<Integer> stalled = ConcurrentHashMap.newKeySet();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final List<Socket> subscribers = new CopyOnWriteArrayList<>();
    private ServerSocket httpServer, socksServer;
    private ScheduledExecutorService pusher;
    private volatile boolean running;

    public DashCamStandIn(boolean sdCard, boolean rtspLink) {
        this.sdCard = sdCard;
        this.liveLink = rtspLink ? "rtsp://" + HOST + "/XXXX.mov" : "http://" + HOST + ":8192";
        if (sdCard) {
            addFile(MOVIE_DIR, "2026_1212_081500.MP4", videoBytes(2048, 1), LocalDateTime.of(2026, 12, 12, 8, 15, 0));
            addFile(MOVIE_DIR, "2026_1212_081800.MP4", videoBytes(3072, 2), LocalDateTime.of(2026, 12, 12, 8, 18, 0));
            addFile(PHOTO_DIR, "2026_1212_081830.JPG", picture("PHOTO CAM 0", "2026/12/12 08:18:30", 140), LocalDateTime.of(2026, 12, 12, 8, 18, 30));
        }
    }

    // ---- lifecycle -------------------------------------------------------------------------

    /** Binds both loopback sockets on free ports and starts accepting. */
    public synchronized void start() throws IOException {
        httpServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        socksServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pusher = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "dashcam-push"));
        running = true;
        daemon(() -> acceptLoop(httpServer, false), "dashcam-http").start();
        daemon(() -> acceptLoop(socksServer, true), "dashcam-socks").start();
    }

    public synchronized void stop() {
        running = false;
        close(httpServer);
        close(socksServer);
        open.forEach(DashCamStandIn::close);
        subscribers.clear();
        if (pusher != null) {
            pusher.shutdownNow();
        }
    }

    public int httpPort() { return httpServer.getLocalPort(); }
    public int socksPort() { return socksServer.getLocalPort(); }

    /** Points the JVM's HTTP and SOCKS proxies here; the default nonProxyHosts keep 127.* direct. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(httpPort()));
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", String.valueOf(socksPort()));
    }

    // ---- test hooks and state getters --------------------------------------------------------

    /** From now on, replies to cmd answer Status -1. */
    public void refuse(int cmd) { refused.add(cmd); }

    /** The dash cam has been recording for this many seconds, as if it started before the app came. */
    public synchronized void recordingFor(long seconds) { recordingSince = Instant.now().minusSeconds(seconds); }

    /** While on, a request for cmd is read and logged but never answered (the client times out). */
    public void stall(int cmd, boolean on) {
        if (on) {
            stalled.add(cmd);
        } else {
            stalled.remove(cmd);
        }
    }

    /** Sends a four-line status block with this code to every port-3333 subscriber now. */
    public void push(int status) {
        byte[] block = (XML_HEAD + "<Function>\n<Status>" + status + "</Status>\n</Function>\n").getBytes(UTF_8);
        synchronized (subscribers) {
            for (Socket s : subscribers) {
                try {
                    s.getOutputStream().write(block);
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    subscribers.remove(s);
                }
            }
        }
    }

    /** How many status subscribers (port 3333 sockets) are connected. */
    public int subscriberCount() { return subscribers.size(); }
    public synchronized boolean isRecording() { return recordingSince != null; }
    public synchronized int getMode() { return mode; }
    /** Current value of setting 2007, 2003, 2004, 2002 or 2011. */
    public synchronized int getSetting(int cmd) { return settings.get(cmd); }
    public synchronized int getCamera() { return camera; }
    public synchronized boolean isSessionOpen() { return sessionOpen; }
    public synchronized List<String> fileNames() { return files.values().stream().map(DvrFile::name).toList(); }
    /** The dash cam's clock: the last value set by 3005/3006 plus the time since. */
    public synchronized LocalDateTime getClock() { return clockBase.plusNanos(System.nanoTime() - clockSetNanos); }
    public synchronized int count(int cmd) { return counts.getOrDefault(cmd, 0); }

    /** Query strings of the command requests received, in order (e.g. "custom=1&cmd=3014"). */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    // ---- commands ----------------------------------------------------------------------------

    private synchronized String answer(int cmd, String par, String str) {
        Integer max = PAR_MAX.get(cmd);
        Integer v = max == null ? null : parInRange(par, max);
        boolean needsCard = cmd == 2017 || (cmd == 2001 && Integer.valueOf(1).equals(v));
        if ((max != null && v == null) || (needsCard && !sdCard)) {
            return reply(cmd, -1, null);
        }
        try {
            switch (cmd) {
                case 2007, 2003, 2004, 2002, 2011 -> settings.put(cmd, v);
                case 3001 -> mode = v;
                case 3028 -> camera = v;
                case 3035 -> sessionOpen = true;
                case 2001 -> setRecording(v == 1, v == 1 ? 9 : 6);
                case 3018 -> {
                    // A restart ends recording (pushed as 10) and the session.
                    setRecording(false, 10);
                    sessionOpen = false;
                }
                case 2017 -> takePhoto();
                case 3005 -> setClock(LocalDateTime.of(LocalDate.parse(String.valueOf(str), DateTimeFormatter.ISO_LOCAL_DATE),
                        getClock().toLocalTime()));
                case 3006 -> setClock(LocalDateTime.of(getClock().toLocalDate(), LocalTime.parse(String.valueOf(str), SET_TIME)));
                case 2016 -> {
                    return reply(cmd, 0, recordingSince == null ? 0 : Duration.between(recordingSince, Instant.now()).getSeconds());
                }
                case 3024 -> {
                    return reply(cmd, 0, sdCard ? 1 : 0);
                }
                case 3014 -> {
                    StringBuilder b = new StringBuilder(XML_HEAD + "<Function>\n");
                    for (int c : SETTING_ORDER) {
                        b.append("<Cmd>").append(c).append("</Cmd>\n<Status>").append(settings.get(c)).append("</Status>\n");
                    }
                    return b.append("</Function>\n").toString();
                }
                case 2019 -> {
                    return XML_HEAD + "<LIST>\n<MovieLiveViewLink>" + liveLink + "</MovieLiveViewLink>\n</LIST>\n";
                }
                case 3015 -> {
                    StringBuilder b = new StringBuilder(XML_HEAD + "<LIST>\n<ALLFile>\n");
                    for (DvrFile f : files.values()) {
                        b.append("<File><NAME>").append(f.name()).append("</NAME><FPATH>").append(f.fpath())
                                .append("</FPATH><SIZE>").append(f.data().length).append("</SIZE><TIME>")
                                .append(f.time().format(LIST_TIME)).append("</TIME></File>\n");
                    }
                    return b.append("</ALLFile>\n</LIST>\n").toString();
                }
                default -> {
                    return reply(cmd, -1, null);
                }
            }
            return reply(cmd, 0, null);
        } catch (DateTimeParseException e) {
            return reply(cmd, -1, null);
        }
    }

    private static String reply(int cmd, int status, Object value) {
        return XML_HEAD + "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n"
                + (value == null ? "" : "<Value>" + value + "</Value>\n") + "</Function>\n";
    }

    /** par as an int in 0..max, or null when it is missing, not a number or out of range. */
    private static Integer parInRange(String par, int max) {
        try {
            int v = Integer.parseInt(par);
            return v >= 0 && v <= max ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Starts or stops recording; a real change is pushed to the subscribers with this code. */
    private void setRecording(boolean on, int pushCode) {
        if (on != (recordingSince != null)) {
            recordingSince = on ? Instant.now() : null;
            pusher.schedule(() -> push(pushCode), PUSH_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void setClock(LocalDateTime value) {
        clockBase = value;
        clockSetNanos = System.nanoTime();
    }

    private void takePhoto() {
        LocalDateTime now = getClock().withNano(0);
        String base = now.format(NAME_FORMAT);
        String name = base + ".JPG";
        for (int i = 1; files.containsKey(PHOTO_DIR + name); i++) {
            name = base + "_" + i + ".JPG";
        }
        addFile(PHOTO_DIR, name, picture("PHOTO CAM " + camera, now.format(LIST_TIME), 140), now);
    }

    private void addFile(String dir, String name, byte[] data, LocalDateTime time) {
        files.put(dir + name, new DvrFile(name, dir + name, data, time));
    }

    // ---- HTTP proxy endpoint -----------------------------------------------------------------

    private void serveHttp(Socket s) throws IOException, InterruptedException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        // Only the target in line[1] is used: the method in line[0] is never checked and no
        // request body is read, so every request is answered as a GET would be, unlike an HTTP
        // server.
        String[] line = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int c = h.indexOf(':');
            headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
        }
        // Absolute form names host and port; origin form ("/path?query") is taken as the dash cam.
        String target = line[1];
        String authority = headers.getOrDefault("host", HOST);
        boolean absolute = target.regionMatches(true, 0, "http://", 0, 7);
        if (absolute) {
            int end = 7;
            while (end < target.length() && target.charAt(end) != '/' && target.charAt(end) != '?') {
                end++;
            }
            authority = target.substring(7, end);
            target = target.substring(end);
        }
        int colon = authority.lastIndexOf(':');
        String host = colon < 0 ? authority : authority.substring(0, colon);
        int port = colon < 0 ? 80 : Integer.parseInt(authority.substring(colon + 1));
        int q = target.indexOf('?');
        String path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), UTF_8);
        String query = q < 0 ? "" : target.substring(q + 1);

        // An HTTP proxy would forward an absolute-form request for any other host; here nothing is
        // forwarded, and a host other than HOST gets 502 without any connection attempt.
        if (absolute && !host.equals(HOST)) {
            respond(out, "502 Bad Gateway", "text/plain", ("no route to " + host).getBytes(UTF_8));
        } else if (port == 8192) {
            stream(out);
        } else if (query.contains("cmd=")) {
            command(in, out, query);
        } else {
            DvrFile f;
            synchronized (this) {
                f = files.get("A:" + path.replace('/', '\\'));
            }
            if (f == null) {
                respond(out, "404 Not Found", "text/plain", ("no file " + path).getBytes(UTF_8));
            } else {
                respond(out, "200 OK", f.name().endsWith(".JPG") ? "image/jpeg" : "application/octet-stream", f.data());
            }
        }
    }

    private void command(InputStream in, OutputStream out, String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        int cmd;
        try {
            cmd = Integer.parseInt(params.get("cmd"));
        } catch (NumberFormatException e) {
            cmd = 0;
        }
        synchronized (this) {
            counts.merge(cmd, 1, Integer::sum);
            requests.add(query);
        }
        if (stalled.contains(cmd)) {
            waitForClose(in); // never answer: the client times out and closes
            return;
        }
        String body = refused.contains(cmd) ? reply(cmd, -1, null) : answer(cmd, params.get("par"), params.get("str"));
        respond(out, "200 OK", "text/xml; charset=UTF-8", body.getBytes(UTF_8));
    }

    /** MJPEG stream, about 10 drawn frames a second, until the client closes. */
    private void stream(OutputStream out) throws IOException, InterruptedException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
        for (int n = 0; running; n++) {
            int cam;
            LocalDateTime clock;
            synchronized (this) {
                cam = camera;
                clock = getClock().withNano(0);
            }
            byte[] jpeg = picture("LIVE CAM " + cam + "  #" + n, clock.format(LIST_TIME), (n * 8) % 360 - 40);
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(ISO_8859_1));
            out.write(jpeg);
            out.write("\r\n".getBytes(ISO_8859_1));
            out.flush();
            Thread.sleep(100);
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static void waitForClose(InputStream in) throws IOException {
        while (in.read() != -1) {
            // nothing is expected from the client
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    // ---- SOCKS5 side (port 3333 status pushes) -----------------------------------------------

    private void serveSocks(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        if (in.readUnsignedByte() != 5) {
            return;
        }
        // The client's offered methods are skipped unread and method 0 (no authentication) is
        // always chosen, while a SOCKS5 server must pick one of the offered methods or refuse with
        // 0xFF.
        in.skipNBytes(in.readUnsignedByte());
        out.write(new byte[]{5, 0}); // no authentication
        out.flush();
        in.readUnsignedByte(); // version
        int command = in.readUnsignedByte();
        in.readUnsignedByte(); // reserved
        int atyp = in.readUnsignedByte();
        String host = atyp == 3 ? new String(in.readNBytes(in.readUnsignedByte()), ISO_8859_1)
                : InetAddress.getByAddress(in.readNBytes(atyp == 1 ? 4 : 16)).getHostAddress();
        int port = in.readUnsignedShort();
        boolean ok = command == 1 && host.equals(HOST) && port == 3333;
        synchronized (subscribers) {
            // Reply 0 = connected, 5 = refused; registered before the reply so no push is missed.
            out.write(new byte[]{5, (byte) (ok ? 0 : 5), 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            if (ok) {
                subscribers.add(s);
            }
        }
        if (ok) {
            // Unlike a SOCKS5 proxy, nothing is relayed to the destination: whatever the client
            // sends is read and dropped, and the only bytes it receives afterwards are push()
            // status blocks.
            waitForClose(in); // kept open as a status subscriber until the app closes it
            subscribers.remove(s);
        }
    }

    // ---- connections -------------------------------------------------------------------------

    private void acceptLoop(ServerSocket server, boolean socks) {
        while (running) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            open.add(s);
            daemon(() -> {
                try {
                    if (socks) {
                        serveSocks(s);
                    } else {
                        serveHttp(s);
                    }
                } catch (IOException | InterruptedException | RuntimeException e) {
                    // The client went away or sent something unreadable.
                } finally {
                    open.remove(s);
                    close(s);
                }
            }, "dashcam-conn").start();
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- generated contents ------------------------------------------------------------------

    /** A few KB standing for a video: an MP4-like header, then a pattern. */
    private static byte[] videoBytes(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 31 + seed * 17);
        }
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        System.arraycopy(head, 0, b, 0, head.length);
        return b;
    }

    /** A 320x180 JPEG: dark background, an orange bar at barX, two lines of text. */
    private static byte[] picture(String top, String bottom, int barX) {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(20, 22, 28));
        g.fillRect(0, 0, 320, 180);
        g.setColor(new Color(230, 140, 30));
        g.fillRect(barX, 120, 40, 20);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        g.drawString(top, 10, 24);
        g.drawString(bottom, 10, 170);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
