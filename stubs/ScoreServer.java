/*
 * Stand-in for the game's score board server, written from what ScoreFetcher.run() sends
 * and reads. It listens on loopback (127.0.0.1) only; the game reaches it through the JVM's
 * HTTP proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). State is in memory.
 */
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {
    private final Map<String, String[]> accounts = new HashMap<String, String[]>(); // name -> {key, e-mail}
    private final Map<Integer, Map<String, Integer>> boards = new HashMap<Integer, Map<String, Integer>>();
    private final Random random = new Random();

    // the answer being built: pages, then the stamp and its fields
    private int pageCount;
    private final ByteArrayOutputStream pages = new ByteArrayOutputStream();
    private final ByteArrayOutputStream tail = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(tail);

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.getInteger("scoreboard.port", 18090));
        System.out.println("ScoreServer on 127.0.0.1:" + server.getAddress().getPort());
        if (args.length > 0) {
            Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, n);
        byte[] answer = answer(body.toByteArray());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    // undo ScoreFetcher's encoding: x = rotr((b ^ key) & 0xff, shift), key += 1, shift = (shift + 1) % 8
    static byte[] decode(byte[] body) {
        byte key = body[0];
        int shift = body[1];
        byte[] data = new byte[body.length - 2];
        for (int j = 0; j < data.length; j++) {
            int x = body[j + 2] & 0xff;
            data[j] = (byte) (((x << shift) | (x >> (8 - shift))) ^ key);
            key = (byte) (key + 1);
            shift = (shift + 1) % 8;
        }
        return data;
    }

    synchronized byte[] answer(byte[] body) throws IOException {
        pageCount = 0; pages.reset(); tail.reset();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(decode(body)));
            int type = in.readInt();
            for (int n = in.readShort(); n > 0; n--) { in.readUTF(); in.readUTF(); } // phone properties
            String name = in.readUTF(), key = in.readUTF();
            in.readInt(); in.readInt();
            int board = in.readInt();
            in.readShort();
            for (int i = 0; i < 4; i++) in.readUTF(); // game, phone, phone, jar address
            String error;
            switch (type) {
                case 257: // log in; an unknown name is registered
                    String n = in.readUTF(), k = in.readUTF();
                    boolean known = accounts.containsKey(n);
                    if (n.length() == 0 || k.length() == 0) {
                        reply(291, "Name and key must not be empty.");
                    } else if ((error = check(n, k)) != null) {
                        reply(291, error);
                    } else {
                        reply(known ? 290 : 292, (known ? "Logged in as " : "Registered ") + n + ".");
                    }
                    break;
                case 4097: // e-mail
                    String mail = in.readUTF();
                    if ((error = check(name, key)) != null) {
                        reply(291, error);
                    } else if (mail.indexOf('@') < 1 || mail.endsWith("@")) {
                        reply(288, "'" + mail + "' is not an e-mail address.");
                    } else {
                        accounts.get(name)[1] = mail;
                        reply(289, "E-mail " + mail + " saved for " + name + ".");
                    }
                    break;
                case 73729: // submit
                    int score = (int) (in.readLong() >> 32);
                    in.readLong();
                    long length = in.readLong();
                    in.skipBytes((int) length);
                    if (name.length() == 0) {
                        do name = "player" + (100 + random.nextInt(900)); while (accounts.containsKey(name));
                        key = "" + (100000 + random.nextInt(900000));
                        accounts.put(name, new String[] {key, ""});
                        page(4, "Your new account is " + name + " with key " + key + ".", name, key);
                    } else if ((error = check(name, key)) != null) {
                        reply(298, error);
                        break;
                    }
                    if (accounts.get(name)[1].length() == 0) {
                        page(2, "Give an e-mail address for " + name + " to get the key back if it is lost.");
                    }
                    Integer old = board(board).get(name);
                    if (score > 0 && (old == null || score > old)) board(board).put(name, score);
                    top(board);
                    break;
                case 81921: // top list
                    top(board);
                    break;
                case 81922: // my position
                    List<Map.Entry<String, Integer>> list = sorted(board);
                    int place = -1;
                    for (int i = 0; i < list.size(); i++) if (list.get(i).getKey().equals(name)) place = i;
                    if ((error = check(name, key)) != null) {
                        reply(298, error);
                    } else if (place < 0) {
                        reply(298, name + " has no score on this board yet.");
                    } else {
                        int to = Math.min(list.size(), Math.max(0, place - 2) + 5);
                        rows(299, list, Math.max(0, to - 5), to);
                    }
                    break;
                default:
                    reply(300, "Unknown request " + type + ".");
                    break;
            }
        } catch (Exception e) {
            pageCount = 0; pages.reset(); tail.reset();
            reply(300, "Bad request.");
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(pageCount);
        pages.writeTo(all);
        tail.writeTo(all);
        return all.toByteArray();
    }

    // null when name and key are right; an unknown name is registered with its key
    private String check(String name, String key) {
        if (name.length() == 0) return "No account yet: submit a score or log in first.";
        String[] a = accounts.get(name);
        if (a == null) accounts.put(name, new String[] {key, ""});
        else if (!a[0].equals(key)) return "Wrong key for " + name + ".";
        return null;
    }

    private Map<String, Integer> board(int board) {
        return boards.computeIfAbsent(board, b -> new HashMap<String, Integer>());
    }

    // best first, then by name
    private List<Map.Entry<String, Integer>> sorted(int board) {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(board(board).entrySet());
        list.sort((x, y) -> x.getValue().equals(y.getValue())
            ? x.getKey().compareTo(y.getKey()) : y.getValue().compareTo(x.getValue()));
        return list;
    }

    // page: short type, short length of the rest, then its strings
    private void page(int type, String... texts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (String t : texts) d.writeUTF(t);
        DataOutputStream p = new DataOutputStream(pages);
        p.writeShort(type);
        p.writeShort(b.size());
        b.writeTo(p);
        pageCount++;
    }

    private void reply(int stamp, String text) throws IOException {
        out.writeInt(stamp);
        out.writeUTF(text);
    }

    private void top(int board) throws IOException {
        if (board(board).isEmpty()) reply(266, "No scores on this board yet.");
        else rows(270, sorted(board), 0, 10);
    }

    // stamp, place of the first row, board size, row count, then the rows ("1. name 12345";
    // ScoreFetcher numbers the 299 rows itself)
    private void rows(int stamp, List<Map.Entry<String, Integer>> list, int from, int to) throws IOException {
        to = Math.min(to, list.size());
        out.writeInt(stamp);
        out.writeInt(from + 1);
        out.writeInt(list.size());
        out.writeInt(to - from);
        for (int i = from; i < to; i++) {
            String row = list.get(i).getKey() + " " + list.get(i).getValue();
            out.writeUTF(stamp == 270 ? (i + 1) + ". " + row : row);
        }
    }
}
