/*
 * Drives cloud browsing through the screen against the test server. Each test registers a fresh
 * account, seeds folders and files straight into the server's store, and rebuilds the activity so
 * the listing comes from the server. It then clicks rows and action buttons and checks three
 * things: the rows on screen, the local storage and the server's listing. Rows are matched by the
 * text of their second child and checked through their first, and every lookup polls the main
 * looper until the row appears.
 */
package com.raltator.ffnmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.Json;

/** Cloud storage through the screen, against the server stand-in. */
public class CloudTest extends AppTest {
    /**
     * Session id, user id and upload session of the current account, read from the saved settings
     * after registering; the store helpers need them.
     */
    String sess, uid, upl;

    /** A fresh account; local folders made before show in its root listing. */
    void login() throws Exception {
        register("cloud" + System.nanoTime() + "@example.com", "secret1");
        JSONObject s = FileBrowser.sessionManager.getSessionData();
        sess = s.getString("sess");
        uid = s.getString("UserID");
        upl = s.getString("upl_sess");
    }

    /** Seeds the account on the server; reopen() shows it. */
    String dir(String parent, String name) {
        // Returns the new folder's IDDir as text for later dir and put calls; "0" names the root.
        return String.valueOf(server.store.addDir(server.store.account(sess), parent, name).get("IDDir"));
    }

    void put(String dir, String name, byte[]... data) throws Exception {
        // Without data the file's content is its own name, so d.txt holds the text d.txt, which
        // the download test reads back.
        server.store.upload(uid, upl, dir, name, data.length > 0 ? data[0] : name.getBytes());
    }

    /** A new start resumes the session with the server's listing; then the cloud row is clicked. */
    void reopen() {
        stopApp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits for the account screen and the row above the listing, then clicks that row once to
        // enter the cloud root.
        waitFor(() -> visible(R.id.UserMain) && ((ViewGroup) activity.findViewById(R.id.ParrentDir)).getChildCount() > 0);
        up(1);
    }

    /** What the server holds in a folder, as JSON text. */
    String cloud(String dir) {
        // Tests search this text for a quoted name such as "F", so names that merely contain F
        // don't match.
        return Json.write(server.store.listing(server.store.account(sess), dir, 0, true));
    }

    /** A new local folder under the storage root with these files ("sub/name" makes sub). */
    File local(String... files) throws Exception {
        File d = new File(Environment.getExternalStorageDirectory(), "L" + System.nanoTime());
        d.mkdirs();
        for (String f : files) {
            new File(d, f).getParentFile().mkdirs();
            Files.write(new File(d, f).toPath(), f.getBytes());
        }
        return d;
    }

    ViewGroup find(String name) {
        ViewGroup t = activity.findViewById(R.id.DirsFiles);
        for (int i = 0; i < t.getChildCount(); i++) {
            ViewGroup r = (ViewGroup) t.getChildAt(i);
            // The second child holds the name; the text is trimmed and compared exactly, and the
            // first match wins.
            if (((TextView) r.getChildAt(1)).getText().toString().trim().equals(name)) return r;
        }
        return null;
    }

    ViewGroup row(String name) {
        waitFor(() -> find(name) != null);
        return find(name);
    }

    void open(String name) {
        row(name).performClick();
    }

    /** Checks the rows and clicks Copy, Move or Delete, which opens the confirm panel. */
    void choose(int action, String... names) {
        // The first child of each row is its check box; the action button then opens the confirm
        // panel with those entries held.
        for (String n : names) row(n).getChildAt(0).performClick();
        click(action);
    }

    void delete(String... names) {
        choose(R.id.DeleteFiles, names);
        click(R.id.DeleteButton);
    }

    /** Clicks the row above the listing: the cloud row at the root, else the back row. */
    void up(int times) {
        // From a local folder, up(2) reaches the cloud root: one step back to the storage root,
        // then one through the cloud row.
        for (int i = 0; i < times; i++) ((ViewGroup) activity.findViewById(R.id.ParrentDir)).getChildAt(0).performClick();
    }

    @Test
    public void browseOpensFoldersAndPagesOnReachingTheBottom() throws Exception {
        login();
        String a = dir("0", "A"), b = dir(a, "B");
        put("0", "t.txt");
        for (int i = 0; i < 60; i++) put(a, String.format("f%02d.txt", i));
        reopen();
        // The cloud root lists a QrCodeFiles row besides the seeded t.txt and A.
        row("QrCodeFiles");
        row("t.txt");
        open("A");
        row("f49.txt");
        // remoteClient's cached tree of A holds B as its first folder, under key "0".
        assertEquals(b, FileBrowser.remoteClient.findDirByRef(a).getJSONObject("0").getString("IDDir"));
        ViewGroup list = activity.findViewById(R.id.DirsFiles);
        // A shows its folder B and the first 50 files, f00 to f49: 51 rows before any paging.
        assertEquals(51, list.getChildCount());
        // Scrolling to the bottom loads the other 10 files, for 61 rows.
        activity.findViewById(R.id.Scroll).scrollTo(0, 100000);
        row("f59.txt");
        assertEquals(61, list.getChildCount());
        open("B");
        // The mode joins the folder ids from the root with underscores: remoteDir_, then A's id,
        // then B's.
        assertEquals("remoteDir_" + a + "_" + b, FileBrowser.currentMode);
        up(1);
        row("f00.txt");
    }

    @Test
    public void createAndRenameFoldersAndFiles() throws Exception {
        login();
        up(1);
        click(R.id.AddDir);
        type(R.id.CreateDirInput, "Docs");
        click(R.id.btnCreateDir);
        row("Docs").performLongClick();
        type(R.id.EditNameInput, "Papers");
        click(R.id.btnEditName);
        open("Papers");
        // currentDir holds the server id of the folder now open, used here to seed it directly.
        String p = FileBrowser.currentDir;
        put(p, "a.txt");
        dir(p, "Sub");
        up(1);
        open("Papers");
        row("Sub").performLongClick();
        assertTrue(visible(R.id.EditDirName) && !visible(R.id.EditFileName));
        type(R.id.EditNameInput, "Part");
        click(R.id.btnEditName);
        row("Part");
        row("a.txt").performLongClick();
        type(R.id.EditNameInput, "b.txt");
        click(R.id.btnEditName);
        row("b.txt");
        assertTrue(cloud(p).contains("\"b.txt\""));
        assertFalse(cloud("0").contains("Docs"));
    }

    @Test
    public void copyAndMoveCloudFilesIntoTheFolderOnScreen() throws Exception {
        login();
        String a = dir("0", "A");
        dir("0", "B");
        put(a, "a.txt");
        put(a, "b.txt");
        reopen();
        open("A");
        // The checked entry is held while the user navigates; CopyButton copies it into the folder
        // then on screen, here B.
        choose(R.id.CopyFiles, "a.txt");
        up(1);
        open("B");
        click(R.id.CopyButton);
        row("a.txt");
        assertTrue(cloud(a).contains("a.txt"));
        up(1);
        open("A");
        choose(R.id.MoveFiles, "b.txt");
        up(1);
        // Moving from A into the root: b.txt shows there and leaves A on the server.
        click(R.id.MoveButton);
        row("b.txt");
        assertFalse(cloud(a).contains("b.txt"));
    }

    @Test
    public void uploadCopiesAndMovesLocalFilesAndFolders() throws Exception {
        // Made before login, so the folder shows in the listing that follows registration.
        File l = local("x.txt", "y.txt", "S/z.txt", "T/t.txt");
        login();
        open(l.getName());
        choose(R.id.CopyFiles, "S", "x.txt");
        up(2);
        click(R.id.CopyButton);
        row("x.txt");
        up(1);
        open(l.getName());
        choose(R.id.MoveFiles, "T", "y.txt");
        up(2);
        open("S");
        String s = FileBrowser.currentDir;
        row("z.txt");
        // The held T and y.txt are moved into S, the cloud folder now on screen.
        click(R.id.MoveButton);
        row("y.txt");
        open("T");
        row("t.txt");
        // Removal of the moved local folder is polled; the copied x.txt stays while the moved
        // y.txt goes.
        waitFor(() -> !new File(l, "T").exists());
        assertTrue(new File(l, "x.txt").exists());
        assertFalse(new File(l, "y.txt").exists());
        assertTrue(cloud(s).contains("y.txt"));
    }

    @Test
    public void downloadCopiesAndMovesCloudFilesAndFolders() throws Exception {
        File l = local();
        login();
        String d = dir("0", "D");
        put(d, "d.txt");
        put(dir(d, "E"), "e.txt");
        put(dir("0", "F"), "f.txt");
        put("0", "p.txt");
        put("0", "q.txt");
        reopen();
        // Copies folder D, with its nested E, and p.txt into the local folder.
        choose(R.id.CopyFiles, "D", "p.txt");
        up(1);
        open(l.getName());
        click(R.id.CopyButton);
        row("p.txt");
        // Nested folders arrive with their files, each holding as content the name put gave it.
        waitFor(() -> new File(l, "D/E/e.txt").exists());
        assertEquals("d.txt", new String(Files.readAllBytes(new File(l, "D/d.txt").toPath())));
        up(2);
        choose(R.id.MoveFiles, "F", "q.txt");
        up(1);
        open(l.getName());
        click(R.id.MoveButton);
        row("q.txt");
        // The move is finished once both local files exist and F and q.txt are gone from the cloud
        // root.
        waitFor(() -> new File(l, "F/f.txt").exists() && !cloud("0").contains("q.txt") && !cloud("0").contains("\"F\""));
        // After the move a delete in the cloud still refreshes the listing.
        up(2);
        delete("p.txt");
        waitFor(() -> find("p.txt") == null && find("D") != null);
    }

    @Test
    public void aMovedCloudFolderStaysWhereItsFileCouldNotArrive() throws Exception {
        // A local file M where the moved folder M would go: m.txt can't be written under it.
        File l = local("M");
        login();
        String m = dir("0", "M");
        put(m, "m.txt");
        put(dir("0", "N"), "n.txt");
        reopen();
        choose(R.id.MoveFiles, "M", "N");
        up(1);
        open(l.getName());
        click(R.id.MoveButton);
        // N moves fully; M's file fails, so M and m.txt stay on the server.
        waitFor(() -> new File(l, "N/n.txt").exists() && !cloud("0").contains("\"N\""));
        assertTrue(cloud("0").contains("\"M\"") && cloud(m).contains("m.txt"));
    }

    @Test
    public void deleteCheckedCloudFilesAndFolders() throws Exception {
        login();
        put(dir("0", "G"), "g.txt");
        put("0", "r.txt");
        put("0", "s.txt");
        reopen();
        delete("r.txt");
        // s.txt still showing proves the listing was reloaded, not just cleared.
        waitFor(() -> find("r.txt") == null && find("s.txt") != null);
        delete("G");
        waitFor(() -> find("G") == null && find("s.txt") != null);
        assertFalse(cloud("0").contains("r.txt") || cloud("0").contains("\"G\""));
    }

    @Test
    public void searchListsTheMatchingFiles() throws Exception {
        login();
        put(dir("0", "H"), "report1.txt");
        put("0", "report2.txt");
        put("0", "more.txt");
        click(R.id.SearchFiles);
        type(R.id.searchText, "re");
        click(R.id.btnSearch);
        Thread.sleep(500);
        waitFor(() -> true);
        // After the short query re the mode is still root, so no search listing replaced the root.
        assertEquals("root", FileBrowser.currentMode);
        type(R.id.searchText, "report");
        click(R.id.btnSearch);
        row("report1.txt");
        row("report2.txt");
        // Search results have their own mode and list only matching files, subfolders included:
        // report1.txt from H and report2.txt from the root, but not more.txt or H.
        assertEquals("remoteDir_-5", FileBrowser.currentMode);
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.DirsFiles)).getChildCount());
    }

    @Test
    public void openPreviewsImagesDownloadsMediaAndShowsArchivePages() throws Exception {
        login();
        ByteArrayOutputStream png = new ByteArrayOutputStream(), zip = new ByteArrayOutputStream();
        // One 4 by 3 PNG serves as the image and as both pages of the zip.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            for (String n : new String[]{"1.png", "2.png"}) {
                z.putNextEntry(new ZipEntry(n));
                z.write(png.toByteArray());
            }
        }
        put("0", "pic.png", png.toByteArray());
        put("0", "song.mp3");
        put("0", "book.zip", zip.toByteArray());
        FileBrowser.remotePending = false;
        reopen();
        open("pic.png");
        waitFor(() -> visible(R.id.window));
        ((ViewGroup) activity.findViewById(R.id.scrWindow)).getChildAt(0).performClick();
        assertFalse(visible(R.id.window));
        open("song.mp3");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Media is saved to Download under the storage root and handed to a viewer through
        // ACTION_VIEW.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/song.mp3").exists());
        open("book.zip");
        waitFor(() -> visible(R.id.ArchiveForm));
        ViewGroup pages = activity.findViewById(R.id.archiveImages);
        // Each zip entry becomes a page; clicking the second opens it in the preview window.
        waitFor(() -> pages.getChildCount() == 2);
        pages.getChildAt(1).performClick();
        waitFor(() -> visible(R.id.window));
    }

    @Test
    public void idsAreCutFromTheRowTagsOfEveryCheckedEntry() throws Exception {
        login();
        String a = dir("0", "A");
        // The names carry underscores and digits, so the ids cut from the row tags must not take
        // parts of the names.
        put(a, "a_file_1.txt");
        put(a, "b_file_2.txt");
        put(dir("0", "K"), "k.txt");
        put("0", "c_d.txt");
        reopen();
        open("A");
        choose(R.id.CopyFiles, "a_file_1.txt", "b_file_2.txt");
        up(1);
        click(R.id.CopyButton);
        row("a_file_1.txt");
        row("b_file_2.txt");
        // A folder and one file: the folder's id goes in IDDirs, the file's in IDFiles.
        delete("K", "c_d.txt");
        waitFor(() -> find("K") == null && find("c_d.txt") == null && find("A") != null);
        assertFalse(cloud("0").contains("c_d.txt"));
    }

    @Test
    public void downloadSkipsAFolderThatLeavesTheTargetAndGoesOnAfterAFailedFile() throws Exception {
        // a.txt exists locally as a folder, so the cloud file a.txt can't be written there.
        File l = local("a.txt/in.txt");
        login();
        // A cloud folder named .. would lead out of the target; its x.txt must not reach the
        // target's parent.
        put(dir("0", ".."), "x.txt");
        put(dir("0", "ok"), "o.txt");
        put("0", "a.txt");
        put("0", "b.txt");
        reopen();
        choose(R.id.CopyFiles, "..", "ok", "a.txt", "b.txt");
        up(1);
        open(l.getName());
        click(R.id.CopyButton);
        // a.txt cannot be written over the folder a.txt: its wait ends and b.txt follows.
        waitFor(() -> new File(l, "b.txt").exists() && !visible(R.id.CopyMove));
        assertTrue(new File(l, "ok/o.txt").exists() && new File(l, "a.txt/in.txt").exists());
        assertFalse(new File(l.getParentFile(), "x.txt").exists());
        assertEquals(3, l.list().length);
    }

    @Test
    public void aCancelledUploadLeavesNothingInTheCloud() throws Exception {
        File l = local();
        try (RandomAccessFile f = new RandomAccessFile(new File(l, "big.bin"), "rw")) {
            // 100 << 20 is 104,857,600 bytes, enough for the progress form to still be up when
            // cancel is clicked.
            f.setLength(100 << 20);
        }
        login();
        open(l.getName());
        choose(R.id.CopyFiles, "big.bin");
        up(2);
        click(R.id.CopyButton);
        waitFor(() -> visible(R.id.ProgressForm));
        click(R.id.cancelProgress);
        waitFor(() -> !visible(R.id.CopyMove));
        // After cancelling, the cloud root has no big.bin, not even a partial one.
        assertFalse(cloud("0").contains("big.bin"));
    }
}
