/*
 * Drives the app's local-storage screen under Robolectric against files written into the emulated
 * external storage root. file writes zero-filled files of a given size and image writes a 200×100
 * PNG, both creating parent folders first. row finds a row in the listing or the back-row table by
 * the end of its TextHolder tag; open clicks a row and waits for FileBrowser.currentMode to end
 * with the same text; check clicks a row's first cell to tick it. Each test registers a fresh
 * account, then works through the screen and checks both the rows and the files on disk.
 */
package com.raltator.ffnmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

import app.ui.CheckableImageView;
import app.ui.TextHolder;

/** The device's storage: browse, create, rename, copy, move, delete, progress, open. */
public class LocalTest extends AppTest {
    /**
     * Every path in the tests is relative to this folder.
     */
    File root = Environment.getExternalStorageDirectory();

    File file(String path, int size) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        // The content is all zero bytes; a size of 0 gives an empty file.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    File image(String path) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A real PNG, so the image checks have an actual picture to decode and show.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The row of the listing (or the back row) whose tag ends with the path or name. */
    View row(int table, String end) {
        TableLayout rows = activity.findViewById(table);
        for (int i = 0; i < rows.getChildCount(); i++) {
            Object tag = rows.getChildAt(i).getTag();
            // Tags of other types are skipped. Matching is by suffix and the first match wins, so
            // a.txt would also match any earlier row whose name ends in a.txt.
            if (tag instanceof TextHolder && ((TextHolder) tag).value.endsWith(end)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    View row(String end) {
        return row(R.id.DirsFiles, end);
    }

    String details(View row) {
        // The third cell of a row holds its details text.
        return ((TextView) ((ViewGroup) row).getChildAt(2)).getText().toString();
    }

    void open(String end) {
        waitFor(() -> row(end) != null);
        row(end).performClick();
        // currentMode ends with the opened path once that folder is the one shown.
        waitFor(() -> FileBrowser.currentMode.endsWith(end));
    }

    void check(String end) {
        waitFor(() -> row(end) != null);
        ((ViewGroup) row(end)).getChildAt(0).performClick();
    }

    @Test
    public void browseTheStorage() throws Exception {
        file("Music/a.mp3", 5000);
        file("Music/Live/b.mp3", 3000);
        image("cover.png");
        file("pack.zip", 10);
        register("loc1@example.com", "secret1");
        // After register the root listing shows the created entries and the lanDir row, and the
        // back row points to remoteDir.
        waitFor(() -> row("cover.png") != null && row("/Music") != null && row("lanDir") != null);
        assertNotNull(row(R.id.ParrentDir, "remoteDir"));
        // The folder size fills in from the block count: two files of one block each at least.
        waitFor(() -> !details(row("/Music")).endsWith("0 b"));
        // The image's row gets its cached thumbnail instead of the kind's icon.
        waitFor(() -> ((CheckableImageView) ((ViewGroup) row("cover.png")).getChildAt(0)).originalDrawable instanceof BitmapDrawable
                && FileBrowser.localClient.cache.optJSONObject("rootFiles").optJSONObject("1").optBoolean("Icon"));

        open("/Music");
        waitFor(() -> row("a.mp3") != null && row("/Live") != null);
        // Inside Music the back row's tag is root_ followed by the storage root's absolute path.
        View back = row(R.id.ParrentDir, "root_" + root.getAbsolutePath());
        assertNotNull(back);
        back.performClick();
        // Going back may leave currentMode as either root or root_ plus the root path, and both
        // are accepted.
        waitFor(() -> "root".equals(FileBrowser.currentMode) || FileBrowser.currentMode.equals("root_" + root.getAbsolutePath()));
        waitFor(() -> row("/Music") != null && row("pack.zip") != null);
        // A later listing of the root keeps the archive's kind icon.
        assertEquals(R.drawable.icon_archive, shadowOf(((CheckableImageView) ((ViewGroup) row("pack.zip")).getChildAt(0)).originalDrawable).getCreatedFromResId());
    }

    @Test
    public void createAndRenameFolders() throws Exception {
        file("Docs/note.txt", 10);
        file("todo.txt", 10);
        register("loc2@example.com", "secret1");
        waitFor(() -> row("todo.txt") != null);
        // A long click opens the rename form filled with the current name.
        row("todo.txt").performLongClick();
        type(R.id.EditNameInput, "todo-done.txt");
        click(R.id.btnEditName);
        waitFor(() -> row("todo-done.txt") != null && row("todo.txt") == null);

        open("/Docs");
        click(R.id.AddDir);
        assertTrue(visible(R.id.CreateDir));
        // The characters : and ? are replaced by underscores, so new:dir? becomes the folder
        // new_dir_.
        type(R.id.CreateDirInput, "new:dir?");
        click(R.id.btnCreateDir);
        assertTrue(new File(root, "Docs/new_dir_").isDirectory());
        waitFor(() -> row("/new_dir_") != null);

        click(R.id.AddDir);
        // An empty name creates nothing and the create form stays open.
        type(R.id.CreateDirInput, "");
        click(R.id.btnCreateDir);
        assertTrue(visible(R.id.CreateDir));

        row("/new_dir_").performLongClick();
        assertTrue(visible(R.id.EditFormName));
        assertEquals("new_dir_", ((TextView) activity.findViewById(R.id.EditNameInput)).getText().toString());
        // A name of spaces only is refused, and the folder keeps its name.
        type(R.id.EditNameInput, "   ");
        click(R.id.btnEditName);
        assertTrue(new File(root, "Docs/new_dir_").isDirectory());
        type(R.id.EditNameInput, "renamed");
        click(R.id.btnEditName);
        assertTrue(new File(root, "Docs/renamed").isDirectory());
        waitFor(() -> row("/renamed") != null);

        waitFor(() -> row("note.txt") != null);
        // Renaming works for files as well as folders.
        row("note.txt").performLongClick();
        type(R.id.EditNameInput, "memo.txt");
        click(R.id.btnEditName);
        assertTrue(new File(root, "Docs/memo.txt").isFile());
        waitFor(() -> row("memo.txt") != null);
    }

    @Test
    public void copyMoveAndDeleteCheckedEntries() throws Exception {
        file("Src/a.txt", 100);
        file("Src/Sub/b.txt", 200);
        file("Src/README", 50);
        file("Dst/a.txt", 1);
        file("Dst/README", 1);
        register("loc3@example.com", "secret1");
        waitFor(() -> row("/Src") != null);
        // With nothing checked, Copy shows the Errors panel, and clicking the panel hides it.
        click(R.id.CopyFiles);
        assertTrue(visible(R.id.Errors));
        click(R.id.Errors);
        waitFor(() -> !visible(R.id.Errors));

        open("/Src");
        check("a.txt");
        check("/Sub");
        click(R.id.CopyFiles);
        assertTrue(visible(R.id.CopyMove) && visible(R.id.CopyButton));
        // The back row from Src points to the storage root, so its tag ends with the root's
        // absolute path.
        row(R.id.ParrentDir, root.getAbsolutePath()).performClick();
        open("/Dst");
        // Dst already has a.txt, so the copy is written as a_1.txt with the source's 100 bytes,
        // Sub is copied whole, and the sources stay.
        click(R.id.CopyButton);
        waitFor(() -> new File(root, "Dst/Sub/b.txt").isFile() && new File(root, "Dst/a_1.txt").isFile() && row("a_1.txt") != null);
        assertEquals(100, new File(root, "Dst/a_1.txt").length());
        assertTrue(new File(root, "Src/a.txt").isFile());

        row(R.id.ParrentDir, root.getAbsolutePath()).performClick();
        open("/Src");
        check("a.txt");
        check("/Sub");
        // README has no dot, so a clash is numbered at the end of the whole name.
        check("README");
        click(R.id.MoveFiles);
        row(R.id.ParrentDir, root.getAbsolutePath()).performClick();
        open("/Dst");
        click(R.id.MoveButton);
        // copyFiles numbers on from the suffixes already taken, and at the end of a name without a dot.
        waitFor(() -> new File(root, "Dst/a_2.txt").isFile() && !new File(root, "Src/a.txt").exists() && !new File(root, "Src/Sub").exists());
        assertTrue(new File(root, "Dst/Sub/b.txt").isFile());
        // README_1 gets the 50 bytes of the moved file, and Dst's own 1-byte README stays.
        waitFor(() -> new File(root, "Dst/README_1").length() == 50 && !new File(root, "Src/README").exists());

        waitFor(() -> row("a_2.txt") != null);
        // Delete removes only the checked a_2.txt and Sub; the unchecked a_1.txt must remain.
        check("a_2.txt");
        check("/Sub");
        click(R.id.DeleteFiles);
        click(R.id.DeleteButton);
        waitFor(() -> !new File(root, "Dst/a_2.txt").exists() && !new File(root, "Dst/Sub").exists());
        assertTrue(new File(root, "Dst/a_1.txt").isFile());
    }

    @Test
    public void aMovedFolderKeepsWhatCouldNotBeMoved() throws Exception {
        file("Mv/Aa/k.txt", 10);
        file("Mv/Zz/z.txt", 10);
        // A file where the moved folder Aa would go: k.txt can't be written under it.
        file("Dest/Aa", 1);
        register("loc7@example.com", "secret1");
        open("/Mv");
        check("/Aa");
        check("/Zz");
        click(R.id.MoveFiles);
        row(R.id.ParrentDir, root.getAbsolutePath()).performClick();
        open("/Dest");
        click(R.id.MoveButton);
        waitFor(() -> new File(root, "Dest/Zz/z.txt").isFile() && !new File(root, "Mv/Zz").exists());
        // The folder Aa and its file stay at the source, while Zz moved completely.
        assertTrue(new File(root, "Mv/Aa/k.txt").isFile());
    }

    @Test
    public void aTransferShowsItsProgressAndCancelStopsIt() throws Exception {
        // 40 << 20 is 40 × 1,048,576 bytes, so the move is still running when the progress form is
        // checked.
        file("Big/big.bin", 40 << 20);
        file("Big/small.bin", 10);
        for (int i = 1; i <= 4; i++) {
            file("Big/" + i + ".txt", 100);
        }
        new File(root, "Out").mkdirs();
        register("loc4@example.com", "secret1");
        // Small copies first: the progress of the move after them still shows.
        open("/Big");
        for (int i = 1; i <= 4; i++) {
            check(i + ".txt");
        }
        click(R.id.CopyFiles);
        row(R.id.ParrentDir, root.getAbsolutePath()).performClick();
        open("/Out");
        click(R.id.CopyButton);
        waitFor(() -> new File(root, "Out/4.txt").isFile() && row("4.txt") != null);
        row(R.id.ParrentDir, root.getAbsolutePath()).performClick();
        open("/Big");
        check("big.bin");
        check("small.bin");
        click(R.id.MoveFiles);
        row(R.id.ParrentDir, root.getAbsolutePath()).performClick();
        open("/Out");
        click(R.id.MoveButton);
        // Waits until the progress form shows a percentage.
        waitFor(() -> visible(R.id.ProgressForm) && ((TextView) activity.findViewById(R.id.PercentProgress)).getText().toString().endsWith("%"));
        // Cancel hides the form at once and brings back the bottom menu; AppBase.stopRequested is
        // then awaited until it is false again.
        click(R.id.cancelProgress);
        assertFalse(visible(R.id.ProgressForm));
        assertTrue(visible(R.id.bottomMenu));
        waitFor(() -> !app.ui.AppBase.stopRequested);
        // The batch stopped: the sources stay and the second entry was never moved.
        assertTrue(new File(root, "Big/big.bin").isFile());
        assertTrue(new File(root, "Big/small.bin").isFile());
        assertFalse(new File(root, "Out/small.bin").exists());
    }

    @Test
    public void openAnImageFullScreenAndOtherFilesInTheirApp() throws Exception {
        image("Pics/p.png");
        file("Pics/song.mp3", 10);
        register("loc5@example.com", "secret1");
        open("/Pics");
        waitFor(() -> row("p.png") != null && row("song.mp3") != null);
        // A PNG opens in the in-app full-screen window, and clicking the image inside closes it.
        row("p.png").performClick();
        assertTrue(visible(R.id.window));
        ((ViewGroup) activity.findViewById(R.id.scrWindow)).getChildAt(0).performClick();
        assertFalse(visible(R.id.window));

        // Other files go out as an ACTION_VIEW intent typed from the extension: audio/mpeg for
        // .mp3.
        row("song.mp3").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("audio/mpeg", intent.getType());
        assertTrue(intent.getData().getPath().endsWith("Pics/song.mp3"));
    }

    @Test
    public void namesSortNaturallyAndSizesCountWholeBlocks() throws Exception {
        File[] names = {new File("file10"), new File("a1b"), new File("file9"), new File("File2"), new File("a1"), new File("file007")};
        java.util.Arrays.sort(names, new app.ui.FileNameComparator());
        // The expected order puts File2 before the lowercase names, a1 before a1b, file9 before
        // file10, and file007 after file10, so a longer run of digits sorts later even with
        // leading zeros.
        assertEquals("[File2, a1, a1b, file9, file10, file007]", java.util.Arrays.toString(names));

        file("Blocks/a", 5000);
        file("Blocks/b", 4096);
        file("Blocks/c/d", 0);
        register("loc6@example.com", "secret1");
        // Each file takes (length / block) + 1 blocks: 2 + 2 + 1.
        assertEquals(5 * 4096, FileBrowser.remoteClient.sumBlockSize(new File(root, "Blocks"), 4096));
    }
}
