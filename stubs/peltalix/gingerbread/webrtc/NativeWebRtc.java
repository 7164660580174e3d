package peltalix.gingerbread.webrtc;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native WebRTC library, in plain Java for builds and tests without it.
 * One UDP socket per handle. Connectivity checks carry the ICE credentials and the DTLS
 * fingerprint; audio is sent as plain PCM16 frames (no DTLS, no Opus). Every datagram starts
 * with a type byte: 1 check, 2 check answer, 3 audio.
 */
public class NativeWebRtc {
    private static final int STATE_NEW = 0;
    private static final int STATE_CHECKING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATE_CLOSED = 4;

    private static final byte TYPE_CHECK = 1;
    private static final byte TYPE_ANSWER = 2;
    private static final byte TYPE_AUDIO = 3;

    // Below the caller's 25 s connecting timeout.
    private static final long CHECK_TIMEOUT_MS = 15000;
    private static final long CHECK_INTERVAL_MS = 200;
    private static final long KEEPALIVE_INTERVAL_MS = 1000;
    // A connected peer that stays silent this long counts as lost.
    private static final long SILENCE_TIMEOUT_MS = 15000;
    private static final int MAX_QUEUED_FRAMES = 50;

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();

    private static class Session {
        final String ufrag;
        final String pwd;
        final String fingerprint;
        final DatagramSocket socket;
        volatile int state = STATE_NEW;
        volatile String remoteUfrag;
        volatile String remotePwd;
        volatile String remoteFingerprint;
        final List<SocketAddress> remoteCandidates = new ArrayList<SocketAddress>();
        // Filled by the receive thread.
        volatile String checkedByUfrag;
        volatile String checkedByFingerprint;
        volatile SocketAddress answeredFrom;
        volatile String answeredFingerprint;
        volatile SocketAddress peer;
        volatile long lastHeard;
        final LinkedBlockingQueue<short[]> audioIn = new LinkedBlockingQueue<short[]>();

        Session(String ufrag, String pwd, String fingerprint, DatagramSocket socket) {
            this.ufrag = ufrag;
            this.pwd = pwd;
            this.fingerprint = fingerprint;
            this.socket = socket;
        }
    }

    /** Binds a UDP socket on localPort (all local addresses). Returns the handle, 0 on failure. */
    public static long webrtcInit(String ufrag, String pwd, String localIp, int localPort) {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(null);
            socket.bind(new InetSocketAddress(localPort));
        } catch (Exception e) {
            return 0;
        }
        final Session s = new Session(ufrag, pwd, newFingerprint(), socket);
        final long handle = nextHandle.getAndIncrement();
        sessions.put(handle, s);
        new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop(s);
            }
        }, "webrtcReceive-" + handle).start();
        return handle;
    }

    public static String webrtcGetFingerprint(long handle) {
        Session s = sessions.get(handle);
        return s != null ? s.fingerprint : null;
    }

    /** There is no STUN server here: always null, the caller then uses its local address. */
    public static String webrtcDiscoverStun(long handle, String server, int port) {
        return null;
    }

    /**
     * remoteActive (the remote side takes the DTLS client role), controlling and the Opus
     * payload type are taken but not modelled; audio goes as plain PCM.
     */
    public static void webrtcSetRemote(long handle, String ufrag, String pwd, String ip, int port,
            String fingerprint, boolean remoteActive, boolean controlling, int opusPayloadType) {
        Session s = sessions.get(handle);
        if (s == null) return;
        s.remoteUfrag = ufrag;
        s.remotePwd = pwd;
        s.remoteFingerprint = fingerprint;
        addCandidate(s, ip, port);
    }

    public static void webrtcAddRemoteCandidate(long handle, String ip, int port, String type) {
        Session s = sessions.get(handle);
        if (s != null) addCandidate(s, ip, port);
    }

    private static void addCandidate(Session s, String ip, int port) {
        if (ip == null || ip.length() == 0 || port <= 0) return;
        try {
            SocketAddress a = new InetSocketAddress(InetAddress.getByName(ip), port);
            synchronized (s.remoteCandidates) {
                if (!s.remoteCandidates.contains(a)) s.remoteCandidates.add(a);
            }
        } catch (Exception ignored) {
        }
    }

    /** Starts the checks in the background; the outcome shows in webrtcGetState. */
    public static void webrtcStart(long handle) {
        final Session s = sessions.get(handle);
        if (s == null || s.state != STATE_NEW) return;
        s.state = STATE_CHECKING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkLoop(s);
            }
        }, "webrtcChecks-" + handle).start();
    }

    /** 0 new, 1 checking, 2 connected, 3 failed, 4 closed (also for unknown handles). */
    public static int webrtcGetState(long handle) {
        Session s = sessions.get(handle);
        return s != null ? s.state : STATE_CLOSED;
    }

    public static void webrtcClose(long handle) {
        Session s = sessions.remove(handle);
        if (s == null) return;
        s.state = STATE_CLOSED;
        s.socket.close();
        s.audioIn.clear();
    }

    /** Sends len samples of 16-bit PCM to the peer; nothing happens unless connected. */
    public static void webrtcSendAudio(long handle, short[] pcm, int len) {
        Session s = sessions.get(handle);
        if (s == null || s.state != STATE_CONNECTED || s.peer == null || len <= 0) return;
        byte[] b = new byte[1 + len * 2];
        b[0] = TYPE_AUDIO;
        for (int i = 0; i < len; i++) {
            b[1 + 2 * i] = (byte) pcm[i];
            b[2 + 2 * i] = (byte) (pcm[i] >> 8);
        }
        send(s, b, s.peer);
    }

    /**
     * Copies the next received frame into buf, waiting up to 100 ms. Returns the number of
     * samples, 0 when nothing arrived, -1 once the handle is closed.
     */
    public static int webrtcReceiveAudio(long handle, short[] buf) {
        Session s = sessions.get(handle);
        if (s == null) return -1;
        short[] frame;
        try {
            frame = s.audioIn.poll(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return 0;
        }
        if (frame == null) return 0;
        int n = Math.min(frame.length, buf.length);
        System.arraycopy(frame, 0, buf, 0, n);
        return n;
    }

    private static void checkLoop(Session s) {
        long deadline = System.currentTimeMillis() + CHECK_TIMEOUT_MS;
        while (s.state == STATE_CHECKING) {
            if (System.currentTimeMillis() > deadline) {
                s.state = STATE_FAILED;
                return;
            }
            sendChecks(s);
            if (s.answeredFrom != null && s.remoteUfrag != null
                    && s.remoteUfrag.equals(s.checkedByUfrag)
                    && fingerprintMatches(s, s.checkedByFingerprint)
                    && fingerprintMatches(s, s.answeredFingerprint)) {
                s.peer = s.answeredFrom;
                s.lastHeard = System.currentTimeMillis();
                s.state = STATE_CONNECTED;
                break;
            }
            sleep(CHECK_INTERVAL_MS);
        }
        // Connected: keep the path alive and notice a peer that went away.
        while (s.state == STATE_CONNECTED) {
            if (System.currentTimeMillis() - s.lastHeard > SILENCE_TIMEOUT_MS) {
                s.state = STATE_FAILED;
                return;
            }
            send(s, checkPayload(s), s.peer);
            sleep(KEEPALIVE_INTERVAL_MS);
        }
    }

    private static boolean fingerprintMatches(Session s, String fp) {
        return s.remoteFingerprint == null || s.remoteFingerprint.equalsIgnoreCase(fp);
    }

    private static void sendChecks(Session s) {
        if (s.remoteUfrag == null) return;
        byte[] b = checkPayload(s);
        List<SocketAddress> targets;
        synchronized (s.remoteCandidates) {
            targets = new ArrayList<SocketAddress>(s.remoteCandidates);
        }
        for (SocketAddress a : targets) send(s, b, a);
    }

    // "<to ufrag>:<from ufrag> <to pwd> <from fingerprint>"; the answer is "<to>:<from> <fingerprint>".
    private static byte[] checkPayload(Session s) {
        return message(TYPE_CHECK, s.remoteUfrag + ":" + s.ufrag + " " + s.remotePwd + " " + s.fingerprint);
    }

    private static void receiveLoop(Session s) {
        byte[] buf = new byte[4096];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (s.state != STATE_CLOSED) {
            try {
                p.setLength(buf.length);
                s.socket.receive(p);
            } catch (Exception e) {
                return;  // socket closed
            }
            int len = p.getLength();
            if (len < 1) continue;
            if (buf[0] == TYPE_AUDIO) {
                if (s.state != STATE_CONNECTED || !p.getSocketAddress().equals(s.peer)) continue;
                s.lastHeard = System.currentTimeMillis();
                short[] frame = new short[(len - 1) / 2];
                for (int i = 0; i < frame.length; i++) {
                    frame[i] = (short) ((buf[1 + 2 * i] & 0xff) | (buf[2 + 2 * i] << 8));
                }
                if (s.audioIn.size() >= MAX_QUEUED_FRAMES) s.audioIn.poll();
                s.audioIn.offer(frame);
                continue;
            }
            String[] f = new String(buf, 1, len - 1).split(" ");
            if (f.length < 2) continue;
            String[] names = f[0].split(":");
            if (names.length != 2 || !s.ufrag.equals(names[0])) continue;
            if (buf[0] == TYPE_CHECK && f.length == 3) {
                if (!s.pwd.equals(f[1])) continue;
                // Answered even before webrtcStart, as the offerer learns the answer later.
                s.checkedByUfrag = names[1];
                s.checkedByFingerprint = f[2];
                s.lastHeard = System.currentTimeMillis();
                send(s, message(TYPE_ANSWER, names[1] + ":" + s.ufrag + " " + s.fingerprint),
                        p.getSocketAddress());
            } else if (buf[0] == TYPE_ANSWER && names[1].equals(s.remoteUfrag)) {
                s.answeredFingerprint = f[1];
                s.lastHeard = System.currentTimeMillis();
                if (s.answeredFrom == null) s.answeredFrom = p.getSocketAddress();
            }
        }
    }

    private static byte[] message(byte type, String text) {
        byte[] t = text.getBytes();
        byte[] b = new byte[t.length + 1];
        b[0] = type;
        System.arraycopy(t, 0, b, 1, t.length);
        return b;
    }

    private static void send(Session s, byte[] b, SocketAddress to) {
        try {
            s.socket.send(new DatagramPacket(b, b.length, to));
        } catch (Exception ignored) {
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** SHA-256 of a random key, as "AB:CD:...". */
    private static String newFingerprint() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        byte[] d;
        try {
            d = MessageDigest.getInstance("SHA-256").digest(key);
        } catch (Exception e) {
            d = key;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02X", d[i] & 0xff));
        }
        return sb.toString();
    }
}
