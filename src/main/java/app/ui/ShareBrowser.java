/*
 * Reads remote SMB servers with the smbj library. connect builds a client connection.
 * getDirectorySizes and listFiles each authenticate on that connection with an empty user name and
 * password, keep the resulting session in the session field, and then open a share named by the
 * path. Paths are split on '/': the segment after the second slash names the share, and anything
 * after the third becomes a backslash-separated folder inside it. Results are JSONObjects keyed
 * "0", "1", … whose entries hold names, paths with "lanDir_" removed, and sizes formatted from the
 * HumanSize resource. Errors are caught and dropped, which leaves partial or empty results.
 */
package app.ui;

import android.webkit.MimeTypeMap;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;
import com.raltator.ffnmanager.R;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Handles SMB (Server Message Block) share browsing: connections, directory sizes,
 * file listings from remote SMB servers.
 */
public class ShareBrowser extends AppBase {

    /**
     * Overwritten by each getDirectorySizes or listFiles call, so it holds the session of the
     * latest call.
     */
    public Session session;

    /**
     * Connect to an SMB server with the given address.
     *
     * @param ipaddress address of the SMB server
     * @return the connection, or null on failure
     */
    public Connection connect(String ipaddress) {
        // Stays null when connecting throws IOException; that null is the only failure signal
        // returned.
        Connection client = null;

        try {
            SmbConfig.Builder builder = SmbConfig.builder();
            // Lets the client offer several SMB dialects, does not demand signed messages, uses a
            // 1 MiB buffer (0x100000 = 1048576 bytes) and turns off DFS path resolution.
            builder.withMultiProtocolNegotiate(true);
            builder.withSigningRequired(false);
            builder.withBufferSize(0x100000);
            builder.withDfsEnabled(false);
            TimeUnit timeUnit = TimeUnit.SECONDS;
            // Sets a 30-second general timeout and a 60-second socket read timeout.
            builder.withTimeout(30L, timeUnit);
            builder.withSoTimeout(60L, timeUnit);

            SmbConfig config = builder.build();
            // A fresh SMBClient is built on each call, and only its connection is returned.
            client = new SMBClient(config).connect(ipaddress);
        } catch (IOException ex) {
            // swallow
        }
        return client;
    }

    /**
     * Get the size information for all directories inside the given path.
     * With a single '/' in the path the server's non-hidden shares are listed,
     * otherwise the visible subdirectories of the given share folder.
     *
     * @param smbclient SMB connection
     * @param path      SMB path
     * @return JSONObject with size info for each subdirectory
     */
    public JSONObject getDirectorySizes(Connection smbclient, String path) {
        JSONObject obj = new JSONObject();
        JSONObject dirEntry = new JSONObject();
        // countdir numbers folder entries in the share branch and countsharedir numbers shares in
        // the server branch. Each starts at 0 and advances only after an entry is stored.
        int countdir = 0;
        int countsharedir = 0;

        // Removes every "lanDir_" occurrence; the result prefixes each entry's Path.
        String fullPath = path.replace("lanDir_", "");

        // Authentication
        this.session = smbclient.authenticate(new AuthenticationContext("", "".toCharArray(), null));

        // The path shape picks the branch. "root/host" (one slash) lists the server's shares,
        // while "root/host/docs" or a deeper path lists folders inside a share.
        if (countChar(path, '/') == 1) {
            ServerService sh = null;
            try {
                if (smbclient.isConnected()) {
                    // Opens the server service RPC pipe over the authenticated session; if the
                    // connection is down, sh stays null.
                    RPCTransport srvsvc = SMBTransportFactories.SRVSVC.getTransport(this.session);
                    sh = new ServerService(srvsvc);
                }
            } catch (IOException e) { /* swallow */ }

            try {
                // Without the server service no share is listed.
                List<NetShareInfo0> allShare = sh != null ? sh.getShares0() : Collections.<NetShareInfo0>emptyList();
                for (NetShareInfo0 shi : allShare) {
                    // Leaves out share names ending in '$', such as IPC$ or C$.
                    if (shi.getNetName().endsWith("$") != true) {
                        List<FileIdBothDirectoryInformation> result = null;
                        DiskShare smbshare = null;

                        try {
                            // A share that is not a disk share fails this cast. Like any other
                            // error here, it is skipped, and the loop goes on to the next share.
                            smbshare = (DiskShare) this.session.connectShare(shi.getNetName());
                            // Lists only the share root.
                            result = smbshare.list("");
                            // Sums the end-of-file sizes over the share's top-level entries only.
                            // Subfolders are not descended into.
                            long sumByteSize = 0;
                            for (int i = 0; i < result.size(); i++)
                                sumByteSize = sumByteSize + result.get(i).getEndOfFile();
                            dirEntry.put("DirName", shi.getNetName());
                            dirEntry.put("Path", (fullPath + "/" + shi.getNetName()));
                            dirEntry.put("Sum_Size", sumByteSize);
                            dirEntry.put("Size", formatSize(sumByteSize));
                            // Count subtracts two, taking the "." and ".." entries to be in the
                            // listing; a root with 5 entries reports 3.
                            dirEntry.put("Count", (result.size() - 2));

                            // Keys follow countsharedir, so skipped shares leave no gaps: the
                            // successful shares become "0", "1", "2" in order.
                            obj.put("" + countsharedir + "", dirEntry);
                            // A new object is needed per entry because put stores the reference,
                            // and the next share would otherwise overwrite this one.
                            dirEntry = new JSONObject();
                            countsharedir++;
                        } catch (Exception ex) {
                            /* swallow */
                        } finally {
                            // Closing in finally releases the share whether or not listing
                            // succeeded.
                            if (smbshare != null) {
                                try {
                                    smbshare.close();
                                } catch (Exception e) { /* swallow */ }
                            }
                        }
                    }
                }
            } catch (IOException e) { /* swallow */ }
        } else {
            String sharefolderpath = "";

            int numchar2 = countChar(path, '/');
            String sharedefault = "";
            // With exactly two slashes, the last segment is the share and sharefolderpath stays
            // empty, meaning the share root.
            if (numchar2 == 2) {
                sharedefault = path.substring(path.lastIndexOf("/") + 1);
            } else {
                // For a deeper path such as "root/host/docs/music/live", dir1 is
                // "host/docs/music/live" and dir2 is "docs/music/live". That gives sharedefault
                // "docs" and sharefolderpath "music\live", because SMB paths use backslashes.
                String dir1 = path.substring(path.indexOf("/") + 1);
                String dir2 = dir1.substring(dir1.indexOf("/") + 1);

                sharefolderpath = dir2.substring(dir2.indexOf("/") + 1);
                sharefolderpath = sharefolderpath.replace("/", "\\");
                sharedefault = dir2.substring(0, dir2.indexOf("/"));
            }

            DiskShare smbshare = null;
            try {
                List<FileIdBothDirectoryInformation> result = null;

                smbshare = (DiskShare) this.session.connectShare(sharedefault);

                // An exception here or later ends the whole listing, but entries stored before it
                // stay in obj.
                result = smbshare.list(sharefolderpath);

                String fileName = "";
                for (int index = 0; index < result.size(); index++) {
                    FileIdBothDirectoryInformation ff = result.get(index);
                    fileName = ff.getFileName();
                    // Skips the "." and ".." entries so that folders are not counted as their own
                    // children.
                    if (".".equals(fileName) || "..".equals(fileName)) continue;
                    String dirpath2 = "";
                    // Only folders go on; plain files and hidden folders are skipped.
                    if (EnumWithValue.EnumUtils.isSet(ff.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                        // Builds the folder path relative to the share root, for example
                        // "music\live" when listing "music", or just "live" at the root.
                        if (sharefolderpath.isEmpty()) dirpath2 = fileName;
                        else dirpath2 = sharefolderpath + "\\" + fileName;

                        if (EnumWithValue.EnumUtils.isSet(ff.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_HIDDEN))
                            continue;
                    } else {
                        continue;
                    }

                    List<FileIdBothDirectoryInformation> s = null;
                    // Opens the existing folder for reading (FILE_OPEN does not create it) and
                    // lists every entry directly inside it.
                    s = smbshare.openDirectory(dirpath2, EnumSet.of(AccessMask.GENERIC_READ, AccessMask.FILE_LIST_DIRECTORY), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).list(FileIdBothDirectoryInformation.class, null);

                    // Sums end-of-file sizes one level deep, as in the share branch; the contents
                    // of nested folders are not added.
                    long sumByteSize = 0;
                    for (int ii = 0; ii < s.size(); ii++)
                        sumByteSize = sumByteSize + s.get(ii).getEndOfFile();

                    dirEntry.put("DirName", fileName);
                    dirEntry.put("Path", (fullPath + "/" + fileName));
                    dirEntry.put("Sum_Size", sumByteSize);
                    dirEntry.put("Size", formatSize(sumByteSize));
                    // As in the share branch, Count deducts two for "." and "..".
                    dirEntry.put("Count", (s.size() - 2));
                    obj.put("" + countdir + "", dirEntry);
                    dirEntry = new JSONObject();
                    countdir++;
                }
            } catch (Exception ex) {
                /* swallow */
            } finally {
                if (smbshare != null) {
                    try {
                        smbshare.close();
                    } catch (Exception e) { /* swallow */ }
                }
            }
        }
        // Empty when nothing matched or an early step failed.
        return obj;
    }

    /**
     * List the visible files in the given SMB path.
     *
     * @param smbclient SMB connection
     * @param path      SMB path
     * @return JSONObject with file info for each file in the directory
     */
    public JSONObject listFiles(Connection smbclient, String path) {

        JSONObject obj = new JSONObject();
        JSONObject fileEntry = new JSONObject();

        // Removes the prefix and refreshes the session the same way as getDirectorySizes.
        String fullPath = path.replace("lanDir_", "");

        // Authentication
        this.session = smbclient.authenticate(new AuthenticationContext("", "".toCharArray(), null));

        int numChar = countChar(path, '/');
        // A path with fewer than two slashes names no share, so an empty object is returned
        // without listing.
        if (numChar >= 2) {
            DiskShare smbshare;
            try {
                String sharefolderpath = "";
                String sharedefault = "";

                numChar = countChar(path, '/');
                // Share and folder are taken from the path exactly as in the share branch of
                // getDirectorySizes.
                if (numChar == 2) {
                    sharedefault = path.substring(path.lastIndexOf("/") + 1);
                } else {
                    String dir = path.substring(path.indexOf("/") + 1);
                    String subdir = dir.substring(dir.indexOf("/") + 1);

                    sharefolderpath = subdir.substring(subdir.indexOf("/") + 1);
                    sharefolderpath = sharefolderpath.replace("/", "\\");
                    sharedefault = subdir.substring(0, subdir.indexOf("/"));
                }

                smbshare = (DiskShare) this.session.connectShare(sharedefault);
                try {
                    // The inner try only closes the share. Errors from listing reach the outer
                    // catch, which returns whatever was gathered.
                    List<FileIdBothDirectoryInformation> result = smbshare.list(sharefolderpath);

                    // Orders entries by getChangeTime() from largest to smallest. Collections.sort
                    // is stable, so equal values keep their listing order.
                    Collections.sort(result, new Comparator() {
                        @Override
                        public int compare(Object obj1, Object obj2) {
                            FileIdBothDirectoryInformation ff1 = (FileIdBothDirectoryInformation) obj1;
                            FileIdBothDirectoryInformation ff2 = (FileIdBothDirectoryInformation) obj2;

                            // Returns -1 when the first entry changed later, so the newest entry
                            // comes first.
                            return ff1.getChangeTime().toEpochMillis() > ff2.getChangeTime().toEpochMillis() ? -1 : ff1.getChangeTime().toEpochMillis() < ff2.getChangeTime().toEpochMillis() ? 1 : 0;
                        }
                    });

                    // i counts only the files that are kept and supplies both the IDFile value and
                    // the key, so numbering has no gaps.
                    int i = 0;
                    FileIdBothDirectoryInformation f;
                    String fileName = "";

                    for (int index = 0; index < result.size(); index++) {
                        f = result.get(index);
                        fileName = f.getFileName();

                        if (".".equals(fileName) || "..".equals(fileName)) continue;

                        // Skips folders, and also hidden files.
                        if (EnumWithValue.EnumUtils.isSet(f.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                            continue;
                        } else {
                            if (EnumWithValue.EnumUtils.isSet(f.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_HIDDEN))
                                continue;
                        }

                        fileEntry.put("IDFile", i);
                        fileEntry.put("Name", fileName);
                        fileEntry.put("Path", (fullPath + "/" + fileName));

                        String ext = "";
                        // Takes the text after the last dot: "notes.tar.gz" gives "gz", and a name
                        // without a dot gives "".
                        if (fileName.contains("."))
                            ext = fileName.substring(fileName.lastIndexOf(".") + 1);
                        fileEntry.put("Ext", ext);

                        long size = f.getEndOfFile();

                        String lanLink = fullPath + "/" + fileName;
                        // The MIME type comes from Android's MimeTypeMap, using the extension it
                        // takes from the full link, separately from Ext.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(lanLink);
                        String Type = null;
                        if (extension != null) {
                            Type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        }
                        // org.json's put removes the key when the value is null, so an unknown
                        // type leaves no "Type" field, and "Icon" is never present.
                        fileEntry.put("Type", Type);
                        fileEntry.put("Icon", null);
                        // Stores the smbj FileTime object itself, not epoch milliseconds.
                        fileEntry.put("lastModified", f.getLastWriteTime());
                        // Only the formatted size is stored; unlike getDirectorySizes, there is no
                        // raw byte count.
                        fileEntry.put("Size", formatSize(size));

                        obj.put("" + i + "", fileEntry);
                        fileEntry = new JSONObject();
                        i++;
                    }
                } finally {
                    if (smbshare != null) {
                        try {
                            smbshare.close();
                        } catch (Throwable x) { /* swallow */ }
                    }
                }
            } catch (Exception ex) {
                /* swallow */
            }
        }
        return obj;
    }

    /**
     * Count occurrences of a character in a string.
     */
    public int countChar(String str, char ch) {
        // Counts with a plain scan: "root/host/docs" with '/' gives 2, and an empty string gives
        // 0.
        int count = 0;
        for (int i = 0; i < str.length(); i++)
            if (str.charAt(i) == ch)
                count++;
        return count;
    }

    /**
     * Format bytes to a human-readable size string.
     */
    public String formatSize(long size) {
        // appContext is inherited from AppBase. HumanSize must be a comma-separated unit list,
        // smallest first, indexed by powers of 1024.
        String[] units = appContext.getResources().getString(R.string.HumanSize).split(",");
        // Zero returns early because Math.log(0) is negative infinity.
        if (size == 0) return "0 b";
        // Takes the floor of log base 1024: 1536 bytes gives log(1536)/log(1024) ≈ 1.06, so 1, and
        // 1023 gives 0.
        int digitGroups = (int) (Math.log(size) / Math.log(1024));
        // Clamps sizes beyond the last listed unit to that unit.
        digitGroups = Math.min(digitGroups, units.length - 1);
        // Rounds to two decimals and appends the unit with no space. For 1536 bytes, 1536/1024 =
        // 1.5, round(150)/100 gives "1.5", then units[1] is appended; 1 byte gives "1.0" plus
        // units[0].
        return Math.round((size / Math.pow(1024, digitGroups)) * 100) / 100d + "" + units[digitGroups];
    }
}
