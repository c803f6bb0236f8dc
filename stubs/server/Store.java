// Stand-in for the app's server: the state behind its endpoints. Accounts, sessions, the folder
// tree, files (bytes on disk under the data dir), QR codes, products and purchases, all in memory.
package server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Store {
    public static final int PAGE = 50;
    public static final int QR_DIR = -5;
    public static final String QR_DIR_NAME = "QrCodeFiles";
    /** Product id -> months of premium. The app finds a type t in an id by "_" + t + "_". */
    public static final Map<String, Integer> PRODUCTS = new LinkedHashMap<>();
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String[] UNITS = {" B", " KB", " MB", " GB", " TB"};
    private static final String[] IMAGES = {"jpg", "png", "gif", "jpeg"};

    static {
        PRODUCTS.put("ffn_1_months", 1);
        PRODUCTS.put("ffn_3_months", 3);
        PRODUCTS.put("ffn_12_months", 12);
    }

    static class Account {
        int id;
        String name, salt, hash;
        long premiumUntil;
    }

    static class Session {
        Account account;
        String sess, upl;
    }

    static class Dir {
        int id, owner, parent;
        String name;
    }

    static class Entry {
        String id, name;
        int owner, dir, downloaded;
        long size;
    }

    static class Code {
        int owner;
        Set<String> files = new LinkedHashSet<>();
        Set<Integer> dirs = new LinkedHashSet<>();
        Set<Integer> access = new HashSet<>();
    }

    private final Path blobDir;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> uploads = new HashMap<>();
    private final Map<Integer, Dir> dirs = new HashMap<>();
    private final Map<String, Entry> files = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> fileTokens = new HashMap<>();
    private final Map<String, String> pageTokens = new HashMap<>();
    /** The purchase tokens that the store would report paid: empty at start, filled only by a test. */
    public final Set<String> paidPurchases = Collections.synchronizedSet(new HashSet<>());
    private int nextAccount = 1, nextDir = 1;

    public Store(Path dataDir, String baseUrl) throws IOException {
        this.blobDir = Files.createDirectories(dataDir.resolve("files"));
        this.baseUrl = baseUrl;
    }

    // ---- accounts and sessions ----

    public synchronized Map<String, Object> register(String user, String pass) {
        if (user == null || pass == null || user.isEmpty() || pass.isEmpty() || accounts.containsKey(user)) {
            return Json.obj("login", 0);
        }
        Account a = new Account();
        a.id = nextAccount++;
        a.name = user;
        a.salt = token(16);
        a.hash = hash(a.salt, pass);
        a.premiumUntil = System.currentTimeMillis();
        accounts.put(user, a);
        return loginAnswer(newSession(a));
    }

    public synchronized Map<String, Object> login(String user, String pass) {
        Account a = user == null ? null : accounts.get(user);
        if (a == null || pass == null || !a.hash.equals(hash(a.salt, pass))) {
            return Json.obj("login", 0);
        }
        return loginAnswer(newSession(a));
    }

    public synchronized Map<String, Object> resume(String sess) {
        Session s = sess == null ? null : sessions.get(sess);
        return s == null ? Json.obj("login", 0) : loginAnswer(s);
    }

    /** The account of a session, or null. */
    public synchronized Account account(String sess) {
        Session s = sess == null ? null : sessions.get(sess);
        return s == null ? null : s.account;
    }

    private Session newSession(Account a) {
        Session s = new Session();
        s.account = a;
        s.sess = token(32);
        s.upl = token(32);
        sessions.put(s.sess, s);
        uploads.put(s.upl, s);
        return s;
    }

    private Map<String, Object> loginAnswer(Session s) {
        Account a = s.account;
        Map<String, Object> root = listing(a, "0", 0, false);
        return Json.obj(
                "login", 1,
                "sess", s.sess,
                "upl_sess", s.upl,
                "User", a.name,
                "UserID", String.valueOf(a.id),
                "DatePremium", new SimpleDateFormat(DATE_FORMAT).format(new Date(a.premiumUntil)),
                "Premium", a.premiumUntil > System.currentTimeMillis() ? 1 : 0,
                "ServerId", baseUrl,
                "Dirs", Json.write(root.get("Dirs")),
                "Files", Json.write(root.get("Files")));
    }

    // ---- products, purchases, keys ----

    public Map<String, Object> products() {
        List<String> types = new ArrayList<>();
        for (int months : PRODUCTS.values()) {
            types.add(String.valueOf(months));
        }
        return Json.obj("skuList", String.join(",", PRODUCTS.keySet()), "PremiumTypes", String.join(",", types));
    }

    /** Extends premium for a known product and a paid token, each token once; answers as app/login does. */
    public synchronized Map<String, Object> checkPurchase(String sess, String productId, String purchaseToken) {
        Session s = sess == null ? null : sessions.get(sess);
        if (s == null) {
            return Json.obj("login", 0);
        }
        boolean ok = productId != null && PRODUCTS.containsKey(productId)
                && purchaseToken != null && paidPurchases.remove(purchaseToken);
        if (ok) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Math.max(System.currentTimeMillis(), s.account.premiumUntil));
            c.add(Calendar.MONTH, PRODUCTS.get(productId));
            s.account.premiumUntil = c.getTimeInMillis();
        }
        Map<String, Object> answer = loginAnswer(s);
        answer.put("Purchased", ok ? 1 : 0);
        return answer;
    }

    public String freeKey() {
        return token(20).toUpperCase();
    }

    // ---- listings ----

    /** {Dirs, Files, refDirName} of a folder ("0" root, "-5" shared), or null without access. */
    public synchronized Map<String, Object> listing(Account a, String dirId, int offset, boolean all) {
        List<Object> dirRows = new ArrayList<>();
        List<Entry> fileList = new ArrayList<>();
        String refName;
        int id = parseInt(dirId);
        if (id == 0) {
            refName = "";
            Map<String, Object> qr = qrDirRow(a);
            qr.put("totalCount", ownedFiles(a).size());
            long total = 0;
            for (Entry f : ownedFiles(a)) {
                total += f.size;
            }
            qr.put("totalSize", formatSize(total));
            qr.put("totalByteSize", total);
            dirRows.add(qr);
            for (Dir d : children(a.id, 0)) {
                dirRows.add(dirRow(d, 0));
            }
            fileList.addAll(filesIn(a.id, 0));
        } else if (id == QR_DIR) {
            refName = QR_DIR_NAME;
            for (Dir d : sharedDirs(a)) {
                dirRows.add(dirRow(d, QR_DIR));
            }
            fileList.addAll(sharedFiles(a));
        } else {
            Dir d = dirs.get(id);
            if (d == null || !canRead(a, d)) {
                return null;
            }
            refName = d.name;
            for (Dir c : children(d.owner, d.id)) {
                dirRows.add(dirRow(c, d.id));
            }
            fileList.addAll(filesIn(d.owner, d.id));
        }
        if (!all) {
            // Folders come with the first page only; files come 50 a page from the offset.
            if (offset > 0) {
                dirRows.clear();
            }
            int from = Math.min(Math.max(offset, 0), fileList.size());
            fileList = fileList.subList(from, Math.min(from + PAGE, fileList.size()));
        }
        return Json.obj("Dirs", dirRows, "Files", fileRows(fileList), "refDirName", refName);
    }

    /** The account's files whose name holds the text, ignoring case. */
    public synchronized Map<String, Object> search(Account a, String text) {
        String q = text == null ? "" : text.toLowerCase();
        List<Entry> found = new ArrayList<>();
        for (Entry f : ownedFiles(a)) {
            if (f.name.toLowerCase().contains(q)) {
                found.add(f);
            }
        }
        found.sort(Comparator.comparing((Entry f) -> f.name.toLowerCase()));
        return Json.obj("Dirs", new ArrayList<>(), "Files", fileRows(found), "refDirName", "");
    }

    private Map<String, Object> dirRow(Dir d, int ref) {
        long size = dirSize(d.id);
        return Json.obj("IDDir", d.id, "RefDirID", ref, "DirName", d.name,
                "Count", children(d.owner, d.id).size() + filesIn(d.owner, d.id).size(),
                "Sum_Size", size, "Size", formatSize(size));
    }

    private Map<String, Object> qrDirRow(Account a) {
        long size = 0;
        List<Dir> sd = sharedDirs(a);
        List<Entry> sf = sharedFiles(a);
        for (Dir d : sd) {
            size += dirSize(d.id);
        }
        for (Entry f : sf) {
            size += f.size;
        }
        return Json.obj("IDDir", QR_DIR, "RefDirID", 0, "DirName", QR_DIR_NAME,
                "Count", sd.size() + sf.size(), "Sum_Size", size, "Size", formatSize(size));
    }

    private List<Object> fileRows(List<Entry> list) {
        List<Object> rows = new ArrayList<>();
        for (Entry f : list) {
            Map<String, Object> row = Json.obj("SessName", f.id, "Name", f.name, "Size", formatSize(f.size),
                    "byteSize", f.size, "Downloaded", f.downloaded);
            List<String> qr = new ArrayList<>();
            for (Map.Entry<String, Code> c : codes.entrySet()) {
                if (c.getValue().files.contains(f.id)) {
                    qr.add(c.getKey());
                }
            }
            if (!qr.isEmpty()) {
                row.put("QRCode", String.join(",", qr));
            }
            rows.add(row);
        }
        return rows;
    }

    // ---- changes ----

    public synchronized Map<String, Object> addDir(Account a, String parent, String name) {
        int p = target(a, parent);
        if (p < 0 || name == null || name.trim().isEmpty()) {
            return null;
        }
        Dir d = new Dir();
        d.id = nextDir++;
        d.owner = a.id;
        d.parent = p;
        d.name = name.trim();
        dirs.put(d.id, d);
        return dirRow(d, p);
    }

    /** Renames an own folder (numeric id) or an own file. */
    public synchronized boolean rename(Account a, String id, String newName) {
        if (id == null || newName == null || newName.trim().isEmpty()) {
            return false;
        }
        Dir d = dirs.get(parseInt(id));
        if (d != null && d.owner == a.id) {
            d.name = newName.trim();
            return true;
        }
        Entry f = files.get(id);
        if (f != null && f.owner == a.id) {
            f.name = newName.trim();
            return true;
        }
        return false;
    }

    /**
     * Deletes own files and folders (recursively). Both lists are comma lists; empty pieces are
     * skipped, a piece "id|name" names a file, and IDDirs may also hold file ids.
     */
    public synchronized boolean delete(Account a, String idFiles, String idDirs) {
        boolean done = false;
        for (String piece : pieces(idFiles)) {
            done |= deleteFile(a, fileId(piece));
        }
        for (String piece : pieces(idDirs)) {
            Dir d = piece.contains("|") ? null : dirs.get(parseInt(piece));
            if (d != null && d.owner == a.id) {
                deleteDir(d);
                done = true;
            } else {
                done |= deleteFile(a, fileId(piece));
            }
        }
        return done;
    }

    private boolean deleteFile(Account a, String id) {
        Entry f = files.get(id);
        if (f == null || f.owner != a.id) {
            return false;
        }
        removeFile(f);
        return true;
    }

    private void removeFile(Entry f) {
        files.remove(f.id);
        for (Code c : codes.values()) {
            c.files.remove(f.id);
        }
        try {
            Files.deleteIfExists(blob(f));
        } catch (IOException e) {
            // the entry is gone either way
        }
    }

    private void deleteDir(Dir d) {
        for (Dir c : children(d.owner, d.id)) {
            deleteDir(c);
        }
        for (Entry f : filesIn(d.owner, d.id)) {
            removeFile(f);
        }
        dirs.remove(d.id);
        for (Code c : codes.values()) {
            c.dirs.remove(d.id);
        }
    }

    /** Copies readable files into an own folder; "0" is the root. */
    public synchronized boolean copy(Account a, String currDir, String idFiles) throws IOException {
        int t = target(a, currDir);
        boolean done = false;
        for (String piece : pieces(idFiles)) {
            Entry f = files.get(fileId(piece));
            if (t >= 0 && f != null && canRead(a, f)) {
                Entry c = newEntry(a.id, t, f.name, f.size);
                Files.copy(blob(f), blob(c));
                done = true;
            }
        }
        return done;
    }

    /** Moves own files into an own folder; "0" is the root. */
    public synchronized boolean move(Account a, String currDir, String idFiles) {
        int t = target(a, currDir);
        boolean done = false;
        for (String piece : pieces(idFiles)) {
            Entry f = files.get(fileId(piece));
            if (t >= 0 && f != null && f.owner == a.id) {
                f.dir = t;
                done = true;
            }
        }
        return done;
    }

    /** Stores an upload for the account with this id and upload session. */
    public synchronized boolean upload(String userId, String upl, String currDir, String name, byte[] data)
            throws IOException {
        Session s = upl == null ? null : uploads.get(upl);
        if (s == null || !String.valueOf(s.account.id).equals(userId) || name == null) {
            return false;
        }
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        int t = target(s.account, currDir);
        if (t < 0 || name.isEmpty()) {
            return false;
        }
        Entry f = newEntry(s.account.id, t, name, data.length);
        Files.write(blob(f), data);
        return true;
    }

    private Entry newEntry(int owner, int dir, String name, long size) {
        Entry f = new Entry();
        f.id = "f" + token(19).toLowerCase();
        f.owner = owner;
        f.dir = dir;
        f.name = name;
        f.size = size;
        files.put(f.id, f);
        return f;
    }

    // ---- QR codes ----

    /**
     * delete=1 forgets an own code; addAccess=1 gives this account access to a code; otherwise
     * the own entries in IDFiles/IDDirs are put under the code (made on first use). "1" or "0".
     */
    public synchronized String qrcode(Account a, String code, String idFiles, String idDirs,
                                      boolean delete, boolean addAccess) {
        if (code == null || code.isEmpty()) {
            return "0";
        }
        Code c = codes.get(code);
        if (delete) {
            if (c == null || c.owner != a.id) {
                return "0";
            }
            codes.remove(code);
            return "1";
        }
        if (addAccess) {
            if (c == null) {
                return "0";
            }
            c.access.add(a.id);
            return "1";
        }
        if (c != null && c.owner != a.id) {
            return "0";
        }
        Code n = c != null ? c : new Code();
        n.owner = a.id;
        for (String piece : pieces(idFiles)) {
            Entry f = files.get(fileId(piece));
            if (f != null && f.owner == a.id) {
                n.files.add(f.id);
            }
        }
        for (String piece : pieces(idDirs)) {
            Dir d = dirs.get(parseInt(piece));
            if (d != null && d.owner == a.id) {
                n.dirs.add(d.id);
            }
        }
        if (n.files.isEmpty() && n.dirs.isEmpty()) {
            return "0";
        }
        codes.put(code, n);
        return "1";
    }

    private List<Dir> sharedDirs(Account a) {
        Set<Dir> out = new LinkedHashSet<>();
        for (Code c : codes.values()) {
            if (c.access.contains(a.id)) {
                for (int id : c.dirs) {
                    if (dirs.containsKey(id)) {
                        out.add(dirs.get(id));
                    }
                }
            }
        }
        return new ArrayList<>(out);
    }

    private List<Entry> sharedFiles(Account a) {
        Set<Entry> out = new LinkedHashSet<>();
        for (Code c : codes.values()) {
            if (c.access.contains(a.id)) {
                for (String id : c.files) {
                    if (files.containsKey(id)) {
                        out.add(files.get(id));
                    }
                }
            }
        }
        return new ArrayList<>(out);
    }

    private boolean canRead(Account a, Dir d) {
        List<Dir> shared = sharedDirs(a);
        for (Dir x = d; x != null; x = dirs.get(x.parent)) {
            if (x.owner == a.id || shared.contains(x)) {
                return true;
            }
        }
        return false;
    }

    private boolean canRead(Account a, Entry f) {
        if (f.owner == a.id || sharedFiles(a).contains(f)) {
            return true;
        }
        Dir d = dirs.get(f.dir);
        return d != null && canRead(a, d);
    }

    // ---- file bytes ----

    /** A file the account may read, from "id" or "id|name"; null otherwise. */
    public synchronized Entry readableFile(Account a, String idFile) {
        Entry f = idFile == null ? null : files.get(fileId(idFile));
        return f != null && canRead(a, f) ? f : null;
    }

    public synchronized byte[] bytes(Entry f, boolean count) throws IOException {
        if (count) {
            f.downloaded++;
        }
        return Files.readAllBytes(blob(f));
    }

    /** A URL that a plain GET fetches the file's bytes from. */
    public synchronized String fileUrl(Entry f) {
        String t = token(24);
        fileTokens.put(t, f.id);
        return baseUrl + "files/" + t + "/" + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public synchronized Entry fileByToken(String t) {
        String id = fileTokens.get(t);
        return id == null ? null : files.get(id);
    }

    /** URLs of the image entries of a zip file, in name order; each answers with its bytes. */
    public synchronized List<String> archivePages(Entry f) throws IOException {
        List<String> urls = new ArrayList<>();
        int n = pageNames(f).size();
        if (n > 0) {
            String t = token(24);
            pageTokens.put(t, f.id);
            for (int i = 1; i <= n; i++) {
                urls.add(baseUrl + "pages/" + t + "/" + i);
            }
        }
        return urls;
    }

    /** Bytes of page n (from 1) behind a page token, or null. */
    public synchronized byte[] archivePage(String t, int n) throws IOException {
        String id = pageTokens.get(t);
        Entry f = id == null ? null : files.get(id);
        if (f == null) {
            return null;
        }
        List<String> names = pageNames(f);
        if (n < 1 || n > names.size()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(blob(f).toFile());
             InputStream in = zip.getInputStream(zip.getEntry(names.get(n - 1)))) {
            return in.readAllBytes();
        }
    }

    private List<String> pageNames(Entry f) {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(blob(f).toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (!e.isDirectory() && isImage(e.getName())) {
                    names.add(e.getName());
                }
            }
        } catch (IOException e) {
            return names; // not a zip archive: no pages
        }
        names.sort(null);
        return names;
    }

    public static boolean isImage(String name) {
        for (String s : IMAGES) {
            if (name.toLowerCase().endsWith(s)) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers ----

    private Path blob(Entry f) {
        return blobDir.resolve(f.id);
    }

    /** A target folder id the account may write into: 0 or an own folder; -1 otherwise. */
    private int target(Account a, String dirId) {
        int id = parseInt(dirId);
        if (id == 0) {
            return 0;
        }
        Dir d = dirs.get(id);
        return d != null && d.owner == a.id ? id : -1;
    }

    private List<Dir> children(int owner, int parent) {
        List<Dir> out = new ArrayList<>();
        for (Dir d : dirs.values()) {
            if (d.owner == owner && d.parent == parent) {
                out.add(d);
            }
        }
        out.sort(Comparator.comparing((Dir d) -> d.name.toLowerCase()));
        return out;
    }

    private List<Entry> filesIn(int owner, int dir) {
        List<Entry> out = new ArrayList<>();
        for (Entry f : files.values()) {
            if (f.owner == owner && f.dir == dir) {
                out.add(f);
            }
        }
        out.sort(Comparator.comparing((Entry f) -> f.name.toLowerCase()));
        return out;
    }

    private List<Entry> ownedFiles(Account a) {
        List<Entry> out = new ArrayList<>();
        for (Entry f : files.values()) {
            if (f.owner == a.id) {
                out.add(f);
            }
        }
        return out;
    }

    private long dirSize(int id) {
        long size = 0;
        for (Entry f : files.values()) {
            if (f.dir == id) {
                size += f.size;
            }
        }
        for (Dir d : dirs.values()) {
            if (d.parent == id) {
                size += dirSize(d.id);
            }
        }
        return size;
    }

    /** The app's own size text: "0 b", "12.0 B", "1.5 KB". */
    public static String formatSize(long size) {
        if (size == 0) return "0 b";
        int group = Math.min((int) (Math.log(size) / Math.log(1024)), UNITS.length - 1);
        return Math.round((size / Math.pow(1024, group)) * 100) / 100.0 + UNITS[group];
    }

    private static List<String> pieces(String list) {
        List<String> out = new ArrayList<>();
        if (list != null) {
            for (String p : list.split(",")) {
                if (!p.trim().isEmpty()) {
                    out.add(p.trim());
                }
            }
        }
        return out;
    }

    private static String fileId(String piece) {
        int bar = piece.indexOf('|');
        return bar >= 0 ? piece.substring(0, bar) : piece;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    private String token(int length) {
        String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String hash(String salt, String pass) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + pass).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
