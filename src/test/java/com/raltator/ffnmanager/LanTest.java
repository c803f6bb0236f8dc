package com.raltator.ffnmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.hierynomus.smbj.connection.Connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import app.ui.ShareBrowser;
import app.ui.TextHolder;

/** Browses a guest share of Samba's smbd on 127.0.0.1:445, the device's Wi-Fi address here. */
public class LanTest extends AppTest {
    /**
     * Shared by every test of the class: started once in startSmbd and stopped in stopSmbd.
     */
    static Process smbd;

    @BeforeClass
    public static void startSmbd() throws Exception {
        // The guest account reads the share through this folder.
        Path dir = Files.createTempDirectory("smb", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")));
        // Only the private folder is made here; the config points smbd's lock, state, cache, pid
        // and log paths into the same temporary folder.
        Files.createDirectories(dir.resolve("private"));
        Path share = dir.resolve("share");
        Files.createDirectories(share.resolve("docs/sub/deep"));
        // A hidden folder and a dot file sit beside the visible tree, so the parsing test can
        // check that both are left out of listings.
        Files.createDirectories(share.resolve(".hidden"));
        Files.writeString(share.resolve("top.txt"), "top");
        Files.writeString(share.resolve(".secret"), "s");
        Files.writeString(share.resolve("docs/a.txt"), "hello");
        Files.writeString(share.resolve("docs/sub/c.txt"), "abc");
        // smbd listens only on lo, on port 445, speaks SMB2 at most, maps unknown users to guest
        // and has NetBIOS and printing switched off. Two sections serve the same folder: share and
        // hidden$, and the parsing test expects only share to be listed.
        String conf = "[global]\nserver role = standalone server\ninterfaces = lo\nbind interfaces only = yes\n"
                + "smb ports = 445\nserver max protocol = SMB2_10\nmap to guest = Bad User\ndisable netbios = yes\n"
                + "load printers = no\nprinting = bsd\nprintcap name = /dev/null\ndisable spoolss = yes\n"
                + "private dir = D/private\nlock directory = D/lock\nstate directory = D/state\n"
                + "cache directory = D/cache\npid directory = D/pid\nncalrpc dir = D/ncalrpc\nlog file = D/log\n"
                + "[share]\npath = D/share\nguest ok = yes\n[hidden$]\npath = D/share\nguest ok = yes\n";
        // Every D/ prefix becomes the temporary folder's absolute path, so D/log becomes the log
        // file inside that folder.
        Files.writeString(dir.resolve("smb.conf"), conf.replace("D/", dir + "/"));
        // smbd of an earlier class in this run may still be closing its port.
        waitForPort(false);
        // -F keeps smbd in the foreground, so this Process is smbd itself and destroy stops it;
        // its merged output goes to the out file in the temporary folder.
        smbd = new ProcessBuilder("smbd", "-F", "-s", dir.resolve("smb.conf").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
        waitForPort(true);
    }

    @AfterClass
    public static void stopSmbd() throws Exception {
        smbd.destroy();
        // Blocking until smbd has exited lets the next class's waitForPort(false) see the port
        // closing rather than a live server.
        smbd.waitFor();
    }

    static void waitForPort(boolean open) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 445), 500);
                if (open) return;
            } catch (IOException e) {
                if (!open) return;
            }
        }
        throw new IllegalStateException("port 445 " + (open ? "closed" : "busy"));
    }

    /** The device's Wi-Fi address is 127.0.0.1 before the screen starts its LAN scan. */
    @Before
    @Override
    public void startApp() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        FileBrowser.lanDevices = new JSONObject();
        super.startApp();
    }

    /**
     * Every child of the listing is cast to a TextHolder tag and matched by exact value; null
     * means the row is not shown yet.
     */
    View row(String tag) {
        TableLayout table = activity.findViewById(R.id.DirsFiles);
        for (int i = 0; i < table.getChildCount(); i++) {
            if (((TextHolder) table.getChildAt(i).getTag()).value.equals(tag)) return table.getChildAt(i);
        }
        return null;
    }

    /** Clicks the row tagged `tag` and waits for the row tagged `next`. */
    void open(String tag, String next) {
        waitFor(() -> row(tag) != null);
        // row is looked up again after the wait, because the listing may have been rebuilt in
        // between.
        row(tag).performClick();
        waitFor(() -> row(next) != null);
    }

    void back(String next) {
        ((TableLayout) activity.findViewById(R.id.ParrentDir)).getChildAt(0).performClick();
        waitFor(() -> row(next) != null);
    }

    String details(String tag) {
        // The third cell of a row holds its details text: a folder's count and size, or a file's
        // size.
        return ((TextView) ((TableRow) row(tag)).getChildAt(2)).getText().toString();
    }

    @Test
    public void browsesTheShareDownAndBack() {
        // Tags are lanDir_ for folders or lanFile_ for files, followed by /host/share/path.
        // docs/sub reads 2 / 3.0 B, matching its two entries (deep and c.txt) and the 3 bytes of
        // c.txt.
        register("lan@example.com", "secret1");
        waitFor(() -> FileBrowser.lanDevices.has("127.0.0.1"));
        open("lanDir", "lanDir_/127.0.0.1");
        open("lanDir_/127.0.0.1", "lanDir_/127.0.0.1/share");
        open("lanDir_/127.0.0.1/share", "lanFile_/127.0.0.1/share/top.txt");
        // Folder rows come before file rows.
        open("lanDir_/127.0.0.1/share/docs", "lanFile_/127.0.0.1/share/docs/a.txt");
        assertEquals("2 / 3.0 B", details("lanDir_/127.0.0.1/share/docs/sub"));
        // a.txt holds the five bytes of hello.
        assertEquals("5.0 B", details("lanFile_/127.0.0.1/share/docs/a.txt"));
        // Four back clicks climb from docs up to the top lanDir row.
        back("lanDir_/127.0.0.1/share/docs");
        back("lanDir_/127.0.0.1/share");
        back("lanDir_/127.0.0.1");
        back("lanDir");
    }

    @Test
    public void sharesAndFoldersAreParsedFromThePathWithoutHiddenEntries() throws Exception {
        ShareBrowser browser = new ShareBrowser();
        // Both listings use one connection, closed at the end. Results are JSON objects keyed 0, 1
        // and so on, each Path without the lanDir_ prefix; at host level hidden$ is left out, and
        // at the share root .hidden and .secret are left out.
        Connection connection = browser.connect("127.0.0.1");
        JSONObject shares = browser.getDirectorySizes(connection, "lanDir_/127.0.0.1");
        assertEquals(1, shares.length());
        assertEquals("/127.0.0.1/share", shares.getJSONObject("0").getString("Path"));

        JSONObject root = browser.getDirectorySizes(connection, "lanDir_/127.0.0.1/share");
        assertEquals(1, root.length());
        assertEquals("/127.0.0.1/share/docs", root.getJSONObject("0").getString("Path"));
        JSONObject rootFiles = browser.listFiles(connection, "lanDir_/127.0.0.1/share");
        assertEquals(1, rootFiles.length());
        assertEquals("/127.0.0.1/share/top.txt", rootFiles.getJSONObject("0").getString("Path"));

        JSONObject sub = browser.getDirectorySizes(connection, "lanDir_/127.0.0.1/share/docs/sub");
        assertEquals(1, sub.length());
        assertEquals("/127.0.0.1/share/docs/sub/deep", sub.getJSONObject("0").getString("Path"));
        // deep is empty, so its Count is 0.
        assertEquals(0, sub.getJSONObject("0").getInt("Count"));
        JSONObject subFiles = browser.listFiles(connection, "lanDir_/127.0.0.1/share/docs/sub");
        assertEquals("/127.0.0.1/share/docs/sub/c.txt", subFiles.getJSONObject("0").getString("Path"));
        assertEquals("txt", subFiles.getJSONObject("0").getString("Ext"));
        connection.close();
    }

    @Test
    public void aHostThatRefusesListsNothing() {
        assertNull(new ShareBrowser().connect("127.0.0.2"));
        register("lan2@example.com", "secret2");
        // Loading a share on the refusing host leaves the listing empty, while the back row still
        // points one level up, at the host.
        new FileBrowser().loadDirectory("lanDir_/127.0.0.2/share");
        waitFor(() -> true);
        assertEquals(0, ((TableLayout) activity.findViewById(R.id.DirsFiles)).getChildCount());
        TextHolder back = (TextHolder) ((TableLayout) activity.findViewById(R.id.ParrentDir)).getChildAt(0).getTag();
        assertEquals("lanDir_/127.0.0.2", back.value);
    }
}
