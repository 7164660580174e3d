/*
 * Writes offer and answer SDP text for a single audio media section and parses a received SDP into
 * a ParsedSdp. createOffer and createAnswer both go through build; an answer reuses the offer's
 * mid and Opus payload type, which only parse fills in, so the expected order is parse on the
 * remote offer, then createAnswer. build always advertises a host candidate and adds a
 * server-reflexive one only when a public address differing from the local one is given. parse
 * tolerates null, missing lines and bad numbers, leaving defaults or -1.
 */
package peltalix.gingerbread.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads the SDP of a call: one Opus audio stream with ICE credentials, the DTLS
 * fingerprint and setup role, and host / server-reflexive candidates.
 */
public class SdpHelper {
    /**
     * The 62-character alphabet generateRandomId draws from.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Shared generator for random ids and the origin line's session number.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Payload type used in offers and in answers to offers that map no Opus line.
     */
    private static final int DEFAULT_OPUS_PT = 111;

    public static class Candidate {
        public String ip;
        public int port;
        public String type;
    }

    public static class ParsedSdp {
        public String ufrag = "";
        public String pwd = "";
        public String ip = "";
        public int port = 0;
        public String fingerprint = "";
        public String setup = "";
        public String mid = "0";
        public List<Candidate> candidates = new ArrayList<Candidate>();
        /**
         * Package-private and -1 until parse sees the first opus/48000 rtpmap line.
         */
        int opusPayloadType = -1;

        /** The payload type mapped to opus/48000, -1 if the SDP has none. */
        public int getOpusPayloadType() {
            return opusPayloadType;
        }
    }

    /**
     * Each character is drawn uniformly from CHARS; n of 0 gives "", and a negative n makes the
     * StringBuilder constructor throw.
     */
    public static String generateRandomId(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static String createOffer(String ufrag, String pwd, String localIp, int localPort,
            String publicIp, int publicPort, String fingerprint) {
        // An offer uses setup "actpass", leaving the DTLS role to the answerer, and mid "0".
        return build(ufrag, pwd, localIp, localPort, publicIp, publicPort, fingerprint,
                "actpass", "0", DEFAULT_OPUS_PT);
    }

    /** role is our DTLS setup value, "active" or "passive". */
    public static String createAnswer(ParsedSdp offer, String ufrag, String pwd, String localIp,
            int localPort, String publicIp, int publicPort, String fingerprint, String role) {
        // The answer echoes the offerer's Opus payload type so both sides agree: an offer with
        // "a=rtpmap:109 opus/48000/2" gives 109 in the m-line, rtpmap and fmtp; with no Opus line
        // it falls back to 111.
        int pt = offer.getOpusPayloadType() >= 0 ? offer.getOpusPayloadType() : DEFAULT_OPUS_PT;
        return build(ufrag, pwd, localIp, localPort, publicIp, publicPort, fingerprint,
                role, offer.mid, pt);
    }

    private static String build(String ufrag, String pwd, String localIp, int localPort,
            String publicIp, int publicPort, String fingerprint, String setup, String mid, int pt) {
        // A reflexive candidate needs a non-empty public IP, a positive port and a pair that
        // differs from the local one; when public equals local, only the host candidate is
        // written.
        boolean srflx = publicIp != null && publicIp.length() > 0 && publicPort > 0
                && !(publicIp.equals(localIp) && publicPort == localPort);
        // The m-line port and the c-line address take the reflexive address when there is one,
        // else the local one.
        String ip = srflx ? publicIp : localIp;
        int port = srflx ? publicPort : localPort;
        StringBuilder sb = new StringBuilder();
        line(sb, "v=0");
        // Masking the sign bit keeps the session number non-negative.
        line(sb, "o=- " + (random.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 " + localIp);
        line(sb, "s=-");
        line(sb, "t=0 0");
        line(sb, "a=group:BUNDLE " + mid);
        line(sb, "m=audio " + port + " UDP/TLS/RTP/SAVPF " + pt);
        line(sb, "c=IN IP4 " + ip);
        line(sb, "a=candidate:1 1 udp 2122260223 " + localIp + " " + localPort + " typ host");
        if (srflx) {
            line(sb, "a=candidate:2 1 udp 1686052607 " + publicIp + " " + publicPort
                    + " typ srflx raddr " + localIp + " rport " + localPort);
        }
        line(sb, "a=ice-ufrag:" + ufrag);
        line(sb, "a=ice-pwd:" + pwd);
        line(sb, "a=fingerprint:sha-256 " + fingerprint);
        line(sb, "a=setup:" + setup);
        line(sb, "a=mid:" + mid);
        line(sb, "a=sendrecv");
        line(sb, "a=rtcp-mux");
        line(sb, "a=rtpmap:" + pt + " opus/48000/2");
        line(sb, "a=fmtp:" + pt + " minptime=10;useinbandfec=1");
        return sb.toString();
    }

    private static void line(StringBuilder sb, String s) {
        // Lines end in CRLF; parse accepts both CRLF and bare LF.
        sb.append(s).append("\r\n");
    }

    public static ParsedSdp parse(String sdp) {
        ParsedSdp p = new ParsedSdp();
        // Null input returns the defaults: empty strings, port 0, mid "0", no candidates, Opus
        // payload type -1.
        if (sdp == null) return p;
        for (String raw : sdp.split("\r?\n")) {
            String l = raw.trim();
            if (l.startsWith("m=audio ")) {
                String[] f = l.split(" ");
                // The second field is the port; a non-numeric one becomes -1, and a later m=audio
                // line overwrites an earlier one.
                p.port = parseInt(f[1]);
            } else if (l.startsWith("c=IN IP4 ") || l.startsWith("c=IN IP6 ")) {
                // Both prefixes are 9 characters long; anything after a "/" in the address is
                // dropped, and a later c-line overwrites an earlier one.
                p.ip = l.substring(9).split("/")[0].trim();
            } else if (l.startsWith("a=ice-ufrag:")) {
                p.ufrag = l.substring(12);
            } else if (l.startsWith("a=ice-pwd:")) {
                p.pwd = l.substring(10);
            } else if (l.startsWith("a=fingerprint:")) {
                // "a=fingerprint:sha-256 AB:CD:..." keeps only the hash.
                String v = l.substring(14);
                int sp = v.indexOf(' ');
                // A value with no space is kept whole.
                p.fingerprint = sp >= 0 ? v.substring(sp + 1).trim() : v;
            } else if (l.startsWith("a=setup:")) {
                p.setup = l.substring(8);
            } else if (l.startsWith("a=mid:")) {
                p.mid = l.substring(6);
            } else if (l.startsWith("a=rtpmap:") && l.toLowerCase().contains(" opus/48000")) {
                // Only the first Opus line counts, and the match ignores case; indexOf(' ') finds
                // the space after the payload type, so "a=rtpmap:109 opus/48000/2" yields "109".
                if (p.opusPayloadType < 0) p.opusPayloadType = parseInt(l.substring(9, l.indexOf(' ')));
            } else if (l.startsWith("a=candidate:")) {
                // foundation component transport priority ip port "typ" type ...
                String[] f = l.substring(12).split(" ");
                if (f.length >= 8 && "typ".equals(f[6])) {
                    Candidate c = new Candidate();
                    c.ip = f[4];
                    c.port = parseInt(f[5]);
                    c.type = f[7];
                    p.candidates.add(c);
                }
            }
        }
        return p;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            // Any unparsable or null string becomes -1.
            return -1;
        }
    }
}
