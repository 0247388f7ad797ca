/*
 * Stand-in for the game's real server, which is not available. A plain TCP server that speaks the
 * client's frames (XOR chain + CRC32 ^ 0x36fc1e7a, see protocol.md). All state is kept in memory of
 * this one process and is lost when it stops: players by code (unique name, medals, cups, avatar,
 * horse, last derby day and place, medals deducted for leaving running derbies), the medal table,
 * friends clubs, derbies of 4 seats (humans first, then bots), their rounds and points, and a
 * highscore with its holder per game.
 *
 * Start: java -cp <classes> standin.server.GameServer [--option value ...]
 *   --bind ADDR     bind address            (default 127.0.0.1)
 *   --port N        TCP port                (default 4455)
 *   --tip TEXT      tip of the day, sent once per connection (default: none)
 *   --minver N      lowest accepted client version, decimal; lower ones get `v` (default 0)
 *   --fillwait S    seconds a derby search waits for humans before bots fill the seats (default 3)
 * Each option may also be given as a system property, e.g. -Dstandin.port=4455.
 * Logs one line per frame: "#conn < text" received, "#conn > text" sent.
 */
package standin.server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

public class GameServer {
    static final int MALUS = 2;            // medals deducted for leaving a running derby
    static final int BONUS_COST = 2, BONUS_STEPS = 3, START_CUPS = 5, HS_DAYS = 7;
    static final int MAX_CLUB = 20, MAX_NAME = 60, GAP_MS = 200; // the client decodes one frame per 200 ms
    static final long COUNTDOWN_MS = 4000, NEXT_MIN_MS = 500, NEXT_MAX_MS = 4000;
    // the client's AI point ranges per game id 1..20 (SkillDerby.variantAIminPoints/variantAImaxPoints)
    static final int[] MIN = {30, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 30, 10, 10, 30, 0, 50, 50, 50};
    static final int[] MAX = {100, 190, 190, 190, 190, 190, 190, 100, 190, 190, 100, 100, 72, 110, 110, 100, 100, 250, 250, 280};
    static final String[] BOTS = {"Blitz", "Comet", "Donner", "Fury", "Goldie", "Hurrikan", "Jolly", "Karamell",
            "Lucky", "Mistral", "Nugget", "Orkan", "Pepper", "Rocket", "Shadow", "Tornado", "Wirbel", "Zorro"};
    static final java.nio.charset.Charset RAW = StandardCharsets.ISO_8859_1; // one char per byte
    static final Random RND = new Random();
    static final Object LOCK = new Object();   // guards all state below

    static String tip = "";
    static int minVersion;
    static long fillWaitMs;
    static final Map<String, Player> players = new LinkedHashMap<>();   // by code, in creation order
    static final Map<String, Club> clubs = new HashMap<>();
    static final List<Conn> conns = new ArrayList<>();
    static final List<Derby> derbies = new ArrayList<>();
    static final int[] hiScore = new int[20], hiDay = new int[20];
    static final String[] hiName = new String[20];
    static int connCount;

    static class Player {
        String code, name; int medals, cups = START_CUPS, avatar = 1, horse, lastDay, lastPlace, malus; Club club;
        Player(String code, String name) { this.code = code; this.name = name; }
    }
    static class Club { String code; List<Player> members = new ArrayList<>(); Club(String c) { code = c; } }
    static class Seat {            // conn == null: a bot plays the seat
        String name; int medals, avatar, horse; Conn conn; int round = -1, want = -1; long wantAt;
        Seat(String n, int m, int a, int h, Conn c) { name = n; medals = m; avatar = a; horse = h; conn = c; }
    }
    static class Round {
        int game; long start;      // start 0: not begun yet
        int[] pts = new int[4], target = new int[4]; long[] dur = new long[4];
        boolean[] fin = new boolean[4], counted = new boolean[4], bought = new boolean[4];
    }
    static class Derby {
        Seat[] seats = new Seat[4]; long created = now(); boolean full; List<Round> rounds = new ArrayList<>();
        int filled() { int n = 0; while (n < 4 && seats[n] != null) n++; return n; }
        boolean hasHumans() { for (Seat s : seats) if (s != null && s.conn != null) return true; return false; }
    }

    // ---------------------------------------------------------------- framing
    static long crcK(byte[] t, int n) { CRC32 c = new CRC32(); c.update(t, 0, n); return c.getValue() ^ 0x36fc1e7aL; }

    static byte[] encode(String text) {
        byte[] t = text.getBytes(RAW); int n = t.length; byte[] w = new byte[n + 6];
        int x = 33 + RND.nextInt(90);
        w[0] = t[0]; w[1] = (byte) n; w[2] = (byte) x;
        for (int k = 1; k < n; k++) { x = (t[k] ^ x) & 0xff; w[k + 2] = (byte) x; }
        long K = crcK(t, n);
        w[n + 2] = (byte) (K >> 16); w[n + 3] = (byte) (K >> 24); w[n + 4] = (byte) (K >> 8); w[n + 5] = (byte) K;
        return w;
    }

    /** Reads one frame; null at end of stream or on a bad CRC. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        int t0 = in.read();
        if (t0 < 0) return null;
        int n = in.readUnsignedByte(), x = in.readUnsignedByte();
        if (n == 0) return null;
        byte[] c = new byte[n + 3], t = new byte[n];
        in.readFully(c);                                    // C[1..n-1] and 4 CRC bytes
        t[0] = (byte) t0;
        for (int k = 1; k < n; k++) { t[k] = (byte) (c[k - 1] ^ x); x = c[k - 1] & 0xff; }
        long K = (c[n - 1] & 0xffL) << 16 | (c[n] & 0xffL) << 24 | (c[n + 1] & 0xffL) << 8 | (c[n + 2] & 0xffL);
        return K == crcK(t, n) ? t : null;
    }

    // ---------------------------------------------------------------- helpers
    static long now() { return System.currentTimeMillis(); }
    static int today() { return (int) (now() / 86400000L); }

    static String hx(long v, int w) {            // w hex digits, clamped so the field never overflows
        long max = (1L << (4 * w)) - 1;
        return String.format("%0" + w + "x", Math.max(0, Math.min(max, v)));
    }

    static int hex(String s, int off, int len, int def) {
        try { return Integer.parseInt(s.substring(off, off + len), 16); } catch (RuntimeException e) { return def; }
    }

    static String clean(String s, int max) {      // a string ends at the first char < ' '
        int i = 0;
        while (i < s.length() && s.charAt(i) >= ' ') i++;
        s = s.substring(0, i).trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    static String newCode() {
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 12; i++) b.append((char) ('A' + RND.nextInt(26)));
            String c = b.toString();
            if (!players.containsKey(c) && !clubs.containsKey(c)) return c;
        }
    }

    static boolean taken(String name, Player except) {
        for (Player p : players.values()) if (p != except && p.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    static String uniqueName(String base) {
        for (int i = 2; taken(base, null); i++) {
            String n = "" + i, b = base.replaceAll("\\d+$", "");
            base = (b.length() + n.length() > 20 ? b.substring(0, 20 - n.length()) : b) + n;
        }
        return base;
    }

    static List<Player> table() {                 // medal table, ties by creation order
        List<Player> t = new ArrayList<>(players.values());
        t.sort((a, b) -> b.medals - a.medals);
        return t;
    }

    static boolean online(Player p) {
        for (Conn c : conns) if (c.player == p && !c.gone) return true;
        return false;
    }

    static void log(String s) { System.out.println(s); System.out.flush(); }

    // ---------------------------------------------------------------- derby rules
    static Round newRound(Derby d) {
        Round r = new Round();
        do r.game = 1 + RND.nextInt(20);
        while (recent(d, r.game));
        for (int s = 0; s < 4; s++) {
            r.target[s] = MIN[r.game - 1] + RND.nextInt(MAX[r.game - 1] - MIN[r.game - 1] + 1);
            r.dur[s] = 6000 + RND.nextInt(10000);
        }
        d.rounds.add(r);
        return r;
    }

    static boolean recent(Derby d, int game) {     // not one of the derby's last four games
        for (int i = Math.max(0, d.rounds.size() - 4); i < d.rounds.size(); i++) if (d.rounds.get(i).game == game) return true;
        return false;
    }

    /** Points of a seat in a round: reported by its human, or a bot's rising over r.dur[s]. */
    static int points(Derby d, Round r, int s) {
        if (d.seats[s].conn != null || r.fin[s]) return r.pts[s];
        if (r.start == 0 || now() < r.start) return 0;
        return (int) (r.target[s] * Math.min(1.0, (now() - r.start) / (double) r.dur[s]));
    }

    static boolean finished(Derby d, Round r, int s) {
        if (d.seats[s].conn != null || r.fin[s]) return r.fin[s];
        return r.start != 0 && now() >= r.start + r.dur[s];
    }

    /** Medal of seat me by the final steps, as DerbyFinished hands them out (+2/+1/0/-1). */
    static int medal(int[] st, int me) {
        int[] m = new int[4];
        for (int cd = 3; cd > 0; cd--)
            for (int p = 0; p < 4; p++) {
                if (m[p] > 0) continue;
                boolean lead = st[p] > 0;
                for (int k = 0; k < 4 && lead; k++) if (m[k] < cd && st[p] < st[k]) lead = false;
                if (lead) m[p] = cd - 1;
            }
        if (m[me] == 0) {
            boolean lead = false;
            for (int k = 0; k < 4; k++) if (k != me && st[me] >= st[k]) lead = true;
            if (st[me] == 0 || !lead) m[me] = -1;
        }
        return m[me];
    }

    static void fillWithBots(Derby d) {
        for (int s = 0; s < 4; s++) {
            if (d.seats[s] != null) continue;
            String n;
            do n = BOTS[RND.nextInt(BOTS.length)];
            while (seatNamed(d, n));
            d.seats[s] = new Seat(n, RND.nextInt(151), 1 + RND.nextInt(61), RND.nextInt(11), null);
        }
        d.full = true;
        newRound(d);
        log("derby full, first game " + d.rounds.get(0).game);
    }

    static boolean seatNamed(Derby d, String n) {
        for (Seat s : d.seats) if (s != null && s.name.equalsIgnoreCase(n)) return true;
        return false;
    }

    /** Every 100 ms: fill waiting derbies with bots, hand out the next round's `r`. */
    static void tick() {
        long t = now();
        for (Derby d : new ArrayList<>(derbies)) {
            if (!d.full && t - d.created >= fillWaitMs) fillWithBots(d);
            for (Seat s : d.seats) {
                if (s == null || s.conn == null || s.want < 0 || t < s.wantAt + NEXT_MIN_MS) continue;
                boolean all = true;
                for (Seat o : d.seats) if (o.conn != null && o.want < s.want && o.round < s.want) all = false;
                if (all || t >= s.wantAt + NEXT_MAX_MS) s.conn.giveRound(s.want);
            }
        }
    }

    // ---------------------------------------------------------------- one client connection
    static class Conn implements Runnable {
        final int id = ++connCount;
        final Socket sock;
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        Player player; Derby derby; Seat seat;
        boolean tipSent, gone; String refused;

        Conn(Socket s) { sock = s; }

        boolean searching() { return derby != null && seat.round < 0; }
        boolean playing() { return derby != null && seat.round >= 0; }
        boolean idle() { return player != null && derby == null && !gone; }
        int seatNo() { return Arrays.asList(derby.seats).indexOf(seat); }

        void send(String t) {
            if (t.length() > 117) t = t.substring(0, 117);
            out.add(t);
        }

        /** Writer: one frame per write, at most one frame per GAP_MS, never `k` to a searching client. */
        void writeLoop() {
            try (OutputStream os = sock.getOutputStream()) {
                long last = 0;
                while (true) {
                    String t = out.take();
                    if (t.isEmpty()) break;                         // end marker
                    long w = last + GAP_MS - now();
                    if (w > 0) Thread.sleep(w);
                    synchronized (LOCK) {
                        if (t.charAt(0) == 'k' && searching()) { log("#" + id + " (k dropped: client searches)"); continue; }
                    }
                    os.write(encode(t));
                    os.flush();
                    last = now();
                    log("#" + id + " > " + show(t));
                }
            } catch (Exception e) {
                log("#" + id + " write ended: " + e);
            }
        }

        public void run() {
            new Thread(this::writeLoop).start();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()))) {
                byte[] f;
                while ((f = readFrame(in)) != null) {
                    String t = new String(f, RAW);
                    log("#" + id + " < " + show(t));
                    synchronized (LOCK) {
                        try { handle(t); } catch (RuntimeException e) { log("#" + id + " frame ignored: " + e); }
                    }
                }
                log("#" + id + " closed (end of stream or bad CRC)");
            } catch (IOException e) {
                log("#" + id + " closed: " + e);
            }
            synchronized (LOCK) {
                if (derby != null) leaveDerby(true);
                gone = true;
                conns.remove(this);
            }
            out.add("");
            try { sock.close(); } catch (IOException ignored) { }
        }

        void handle(String t) {
            char c = t.charAt(0);
            if (c == 'h') { hello(t); return; }
            if (c == 'k') {                     // keepalive, or cancel while searching
                if (searching()) leaveDerby(false); else send("k");
                return;
            }
            if (player == null) return;         // everything else needs a hello first
            switch (c) {
                case 'f': friends(t); break;
                case 'w': search(); break;
                case 's': if (searching()) send("s000000" + derby.filled()); break;
                case 'p': seatInfo(t); break;
                case 'r': if (searching() && derby.full) giveRound(0); break;
                case 'i': roundPoints(t); break;
                case 'b': if (t.startsWith("b1")) buy(); break;
                case 'n': if (playing()) { seat.want = seat.round + 1; seat.wantAt = now(); } break;
                case 'x': derbyOver(t); break;
                case 'c': {
                    int g = hex(t, 1, 4, 0);
                    if (g >= 1 && g <= 20) send("c" + hx(g, 4) + hx(MIN[g - 1], 4) + hx(MAX[g - 1], 4));
                    break;
                }
                case 'a':                        // axx: left in the background, aaa: app exit
                    if (derby != null) leaveDerby(true);
                    gone = true;
                    break;
                default: break;
            }
        }

        // h<uid 36><ver 3><code 12><avatar 6><horse 4><name>
        void hello(String t) {
            if (t.length() < 62) return;
            if (hex(t, 37, 3, 0) < minVersion) { send("v"); return; }
            String code = t.substring(40, 52).trim(), name = clean(t.substring(62), MAX_NAME);
            Player p = players.get(code);
            if (p == null) {                     // blank or unknown code: a new player (a 12-char code is kept)
                boolean keep = code.length() == 12 && code.chars().allMatch(ch -> ch > ' ' && ch < 127);
                p = new Player(keep ? code : newCode(), uniqueName(name.isEmpty() ? "Player" : name));
                players.put(p.code, p);
                log("new player " + p.code + " " + p.name);
            } else if (!name.isEmpty() && !name.equalsIgnoreCase(p.name) && taken(name, p)) {
                if (!name.equals(refused)) { refused = name; player = p; send("hh"); return; }
                // asked again for the same taken name (e.g. a restored code): it keeps its own name
            } else if (!name.isEmpty()) p.name = name;
            refused = null;
            p.avatar = Math.max(1, Math.min(61, hex(t, 52, 6, 1)));
            p.horse = Math.max(0, Math.min(10, hex(t, 58, 4, 0)));
            player = p;
            sendHello();
            if (!tipSent && !tip.isEmpty()) { tipSent = true; send("k000000" + tip); }
        }

        /** Long h (code, medals, place, top 3 medals, malus, cups, name), then the t frames. */
        void sendHello() {
            Player p = player;
            List<Player> tb = table();
            int i = tb.indexOf(p), m = Math.min(255, p.malus);
            long[] top = new long[3];
            for (int j = 0; j < 3 && j < tb.size(); j++) top[j] = tb.get(j).medals;
            // the client deducts the malus itself, so it gets the medals from before the deduction
            send("h" + p.code + hx(p.medals + m, 6) + hx(i + 1, 6) + hx(top[0], 6) + hx(top[1], 6) + hx(top[2], 6)
                    + hx(m, 2) + hx(p.cups, 4) + p.name);
            p.malus = 0;
            for (int j = 0; j < 3 && j < tb.size(); j++) send("t" + (j + 1) + tb.get(j).name);
            if (i > 0) send("tp" + hx(tb.get(i - 1).medals, 6) + tb.get(i - 1).name);
            Player nx = i + 1 < tb.size() ? tb.get(i + 1) : null;
            send("tn" + hx(nx == null ? 0 : nx.medals, 6) + hx(p.lastDay, 6) + hx(p.lastPlace, 1) + (nx == null ? "" : nx.name));
        }

        // ------------------------------------------------------------ friends clubs
        void friends(String t) {
            Player p = player;
            if (t.startsWith("fn")) {
                leaveClub();
                Club c = new Club(newCode());
                clubs.put(c.code, c);
                joinClub(c);
            } else if (t.startsWith("fe")) {
                Club c = clubs.get(clean(t.substring(2), 12).toUpperCase());
                if (c != null && c != p.club && c.members.size() < MAX_CLUB) { leaveClub(); joinClub(c); }
            } else if (t.startsWith("f0")) leaveClub();
            sendClub();                           // fc, and the answer to every change
        }

        void joinClub(Club c) { player.club = c; c.members.add(player); pushClub(c); }

        void leaveClub() {
            Club c = player.club;
            if (c == null) return;
            c.members.remove(player);
            player.club = null;
            if (c.members.isEmpty()) clubs.remove(c.code); else pushClub(c);
        }

        void pushClub(Club c) {                   // tell the club's other idle members
            for (Conn o : conns) if (o != this && o.idle() && o.player.club == c && o.player != player) o.sendClub();
        }

        void sendClub() {
            Club c = player.club;
            if (c == null) { send("f000            "); return; }
            List<Player> ms = new ArrayList<>(c.members);
            ms.sort((a, b) -> b.medals - a.medals);
            int own = ms.indexOf(player) + 1;
            send("f0" + hx(ms.size(), 2) + c.code);
            for (int r = 0; r < ms.size(); r++) {
                Player m = ms.get(r);
                send("f" + (online(m) ? 'n' : 'o') + hx(r, 2) + hx(own, 2) + hx(m.medals, 6) + m.name);
            }
        }

        // ------------------------------------------------------------ the online derby
        void search() {
            if (derby != null) return;
            Derby d = null;
            for (Derby o : derbies) if (!o.full && !seatNamed(o, player.name)) { d = o; break; }
            if (d == null) { d = new Derby(); derbies.add(d); }
            seat = new Seat(player.name, player.medals, player.avatar, player.horse, this);
            d.seats[d.filled()] = seat;
            derby = d;
            if (d.filled() == 4) { d.full = true; newRound(d); }
            for (Conn o : conns) if (o.idle() && o.player != player) o.send("w00000000" + player.name);
        }

        void seatInfo(String t) {
            int s = t.length() > 1 ? t.charAt(1) - '1' : -1;
            if (!searching() || s < 0 || s > 3 || derby.seats[s] == null) return;
            Seat st = derby.seats[s];
            send("p" + (s + 1) + (seatNo() + 1) + hx(st.medals, 6) + hx(st.avatar, 6) + hx(st.horse, 4) + st.name);
        }

        /** r<game 4><highscore 4><period 1><holder>: the seat plays round k from now on. */
        void giveRound(int k) {
            Round r = k < derby.rounds.size() ? derby.rounds.get(k) : newRound(derby);
            if (r.start == 0) r.start = now() + COUNTDOWN_MS;
            seat.round = k;
            seat.want = -1;
            int g = r.game - 1;
            if (hiName[g] == null || today() - hiDay[g] >= HS_DAYS) { hiScore[g] = MAX[g]; hiName[g] = "-"; hiDay[g] = today(); }
            send("r" + hx(r.game, 4) + hx(hiScore[g], 4) + hx(HS_DAYS, 1) + hiName[g]);
        }

        // i<points 6><finished 1>: record, answer with all four seats of the same round
        void roundPoints(String t) {
            if (!playing() || t.length() < 8) return;
            Round r = derby.rounds.get(seat.round);
            int s = seatNo(), pts = hex(t, 1, 6, 0);
            r.pts[s] = pts;
            r.fin[s] = t.charAt(7) == '1';
            int g = r.game - 1;
            if (r.fin[s] && !r.counted[s]) {
                r.counted[s] = true;
                if (pts > hiScore[g]) {              // a new highscore earns a cup
                    hiScore[g] = Math.min(pts, 0xffff); hiName[g] = player.name; hiDay[g] = today();
                    player.cups++;
                    log("new highscore game " + r.game + ": " + pts + " by " + player.name);
                }
            }
            StringBuilder b = new StringBuilder("i");
            for (int k = 0; k < 4; k++) b.append(hx(points(derby, r, k), 6));
            for (int k = 0; k < 4; k++) b.append(finished(derby, r, k) ? '1' : '0');
            send(b.toString());
        }

        void buy() {
            if (!playing()) return;
            Round r = derby.rounds.get(seat.round);
            int s = seatNo();
            if (player.cups < BONUS_COST || r.bought[s]) return;
            r.bought[s] = true;
            player.cups -= BONUS_COST;
            String f = "b" + hx(s, 2) + hx(BONUS_COST, 2) + hx(BONUS_STEPS, 2);
            for (Seat o : derby.seats) if (o.conn != null && o.round == seat.round) o.conn.send(f);
        }

        // x<steps of the 4 seats, 1 hex each>: the derby is over for this player
        void derbyOver(String t) {
            if (derby == null || t.length() < 5) return;
            int[] st = new int[4];
            for (int k = 0; k < 4; k++) if ((st[k] = hex(t, 1 + k, 1, -1)) < 0) return;
            int s = seatNo(), m = medal(st, s), place = 1;
            for (int k = 0; k < 4; k++) if (st[k] > st[s]) place++;
            player.medals = Math.max(0, player.medals + m);
            player.lastDay = today();
            player.lastPlace = place;
            log(player.name + " ends the derby on place " + place + ", medals " + (m > 0 ? "+" : "") + m);
            leaveDerby(false);
            sendHello();
        }

        /** Leaves the derby; a bot keeps the seat (name and all) for the others. */
        void leaveDerby(boolean departed) {
            Derby d = derby;
            if (departed && d.full) {
                player.medals = Math.max(0, player.medals - MALUS);
                player.malus += MALUS;
                log(player.name + " left a running derby: -" + MALUS + " medals");
            }
            seat.conn = null;
            derby = null;
            seat = null;
            if (!d.hasHumans()) derbies.remove(d);
        }
    }

    static String show(String t) { return new String(t.getBytes(RAW), StandardCharsets.UTF_8); }

    static String opt(String[] args, String key, String def) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--" + key)) return args[i + 1];
        return System.getProperty("standin." + key, def);
    }

    public static void main(String[] args) throws IOException {
        String bind = opt(args, "bind", "127.0.0.1");
        int port = Integer.parseInt(opt(args, "port", "4455"));
        byte[] tb = opt(args, "tip", "").getBytes(StandardCharsets.UTF_8);
        int n = Math.min(tb.length, 110);                            // k frame: 7 + tip <= 117
        while (n < tb.length && n > 0 && (tb[n] & 0xc0) == 0x80) n--; // do not cut a UTF-8 sequence
        tip = clean(new String(tb, 0, n, RAW), 110);
        minVersion = Integer.parseInt(opt(args, "minver", "0"));
        fillWaitMs = (long) (Double.parseDouble(opt(args, "fillwait", "3")) * 1000);
        Thread ticker = new Thread(() -> {
            while (true) {
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                synchronized (LOCK) { tick(); }
            }
        });
        ticker.setDaemon(true);
        ticker.start();
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(bind, port));
        log("game server stand-in on " + bind + ":" + port + " (min version " + minVersion + ", fill wait "
                + fillWaitMs + " ms, tip \"" + show(tip) + "\")");
        while (true) {
            Socket s = ss.accept();
            s.setTcpNoDelay(true);
            Conn c = new Conn(s);
            synchronized (LOCK) { conns.add(c); }
            log("#" + c.id + " connected from " + s.getRemoteSocketAddress());
            new Thread(c).start();
        }
    }
}
