/*
 * Runs the app shell's helpers under Robolectric, each test starting from a plain activity that
 * has initialised FileManager and Strings. File tests write straight into the projects folder,
 * drive ProjectZip, FileManager and ProjectGallery, then compare bytes and folder listings. The
 * other tests open the editor's exit dialog, the import menu, the rating prompt or a minimal Main
 * subclass, and check dialogs, toasts, started intents and the messages reaching the main handler.
 * Static state such as Main.projectName, Main.prefs, Main.handler and ProjectZip.suffix links a
 * test's calls, so the order of steps within a test matters.
 */
package com.dalvetec.infinitestudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.design.ImageRetriever;
import com.dalvetec.idfree.ActivityMain;
import com.dalvetec.infinitestudio.ui.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * A plain Activity, rebuilt before every test, that serves as the Context for the helpers and
     * as the host whose dialogs and started intents the shadows record.
     */
    private Activity activity;
    /**
     * The projects folder FileManager reports after init; tests write into it and compare its
     * listing.
     */
    private File projects;

    @Before
    public void setUp() {
        // The activity is built first because init takes it, and projects is read only after init
        // has run.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileManager.init(activity, "Design");
        Strings.init(activity);
        projects = new File(FileManager.getProjectsPath());
        // A static field, so it is set on every run; the tests build archive names as name +
        // ".dsgn" and expect save and load to agree with it.
        ProjectZip.suffix = ".dsgn";
    }

    private static void write(File file, byte[] data) throws IOException {
        // Creates missing parent folders first, so nested paths such as Resources/temp1 can be
        // written in one call.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void editorExitOptionsSaveACopyAndDiscardTheTempProject() {
        // Only created: the editor's interface, inflated on first draw, is not needed here.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).create().get();
        // Gets one entry each time the listener runs; the expected count shows which options go on
        // to the next step.
        final List<String> after = new ArrayList<>();
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) { after.add("next"); }
        };

        // Save copy: the layers go into temp, which is zipped under a new project name.
        main.launchExitOptions(listener);
        // The exit dialog's option rows: index 0 saves, 1 saves a copy and 2 discards, as the
        // three tests use them.
        LinearLayout rows = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options);
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(1).performClick();
        // The new name is not fixed by the test; it is read back after the copy and must also be
        // the stored preference.
        String name = Main.projectName;
        assertEquals(name, Main.prefs.getString("PREF_PROJECT_NAME", null));
        assertTrue(new File(projects, name + ".dsgn").isFile());
        // The copy leaves the working temp project in place.
        assertTrue(ProjectGallery.hasTemp());

        // Discard: temp goes, so the next start opens the gallery; the saved copy stays.
        main.launchExitOptions(listener);
        rows = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options);
        rows.getChildAt(2).performClick();
        assertFalse(ProjectGallery.hasTemp());
        assertTrue(new File(projects, name + ".dsgn").isFile());
        assertEquals(Arrays.asList("next", "next"), after);
    }

    @Test
    public void editorExitSaveThatCannotWriteSaysSoAndStaysOpen() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).create().get();
        final List<String> after = new ArrayList<>();
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) { after.add("next"); }
        };
        // With this name a successful save would make Poster.dsgn, so the missing file at the end
        // shows that nothing was written.
        Main.projectName = "Poster";
        // A disk error: the project file cannot be written where a folder has taken its name.
        new File(FileManager.getTempProjectPath(), "project.json").mkdirs();

        main.launchExitOptions(listener);
        LinearLayout rows = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options);
        // Row 0, the plain save, which has to write project.json and cannot.
        rows.getChildAt(0).performClick();
        assertEquals(main.getString(R.string.project_not_saved), ShadowToast.getTextOfLatestToast());
        // The listener never ran, so the editor has not moved on.
        assertTrue(after.isEmpty());
        assertFalse(new File(projects, "Poster.dsgn").exists());
    }

    @Test
    public void projectFolderSurvivesZipAndUnzipByteForByte() throws IOException {
        File temp = new File(projects, "temp");
        byte[] json = "{\"layers\":[1,2,3]}".getBytes("UTF-8");
        // Seeded random bytes are the same on every run, and at 70000 bytes the entry is far
        // longer than the JSON.
        byte[] image = new byte[70000];
        new Random(7).nextBytes(image);
        write(new File(temp, "layers.json"), json);
        write(new File(temp, "Resources/temp1"), image);
        // A zero-length file checks that empty entries survive the round trip.
        write(new File(temp, "empty"), new byte[0]);

        // Zips projects/temp into projects/Poster.dsgn beside it, as the next assertion checks.
        ProjectZip.save("temp", "Poster");
        assertTrue(new File(projects, "Poster.dsgn").isFile());
        // The archive is a file beside the project folders, so only folders are listed.
        assertEquals(Arrays.asList("temp"), FileManager.getDirectories(projects.getPath()));

        // temp is deleted first, so whatever the load restores can only come from the archive.
        FileManager.delete(projects.getPath(), "temp");
        assertFalse(temp.exists());
        assertTrue(ProjectZip.load("Poster", "temp"));

        assertArrayEquals(json, read(new File(temp, "layers.json")));
        assertArrayEquals(image, read(new File(temp, "Resources/temp1")));
        assertEquals(0, read(new File(temp, "empty")).length);
        // The restored folder holds the Resources folder and both files, in exactly this order.
        assertEquals(Arrays.asList("Resources", "empty", "layers.json"), Arrays.asList(FileManager.getFiles(temp.getPath(), true)));
    }

    @Test
    public void damagedArchiveIsReportedAndLeavesTheProjectAsItWas() throws IOException {
        File temp = new File(projects, "temp");
        byte[] big = new byte[50000];
        new Random(3).nextBytes(big);
        // Random bytes hardly compress, so the archive is not much larger than 50000 bytes, and
        // halving it cuts inside this one entry.
        write(new File(temp, "layer_1"), big);
        ProjectZip.save("temp", "Broken");
        File archive = new File(projects, "Broken.dsgn");

        // The current project differs from the archive; a failed load must not touch it.
        FileManager.delete(projects.getPath(), "temp");
        // Gives the current temp content that cannot be mistaken for anything in the archive.
        write(new File(temp, "layers.json"), "current".getBytes("UTF-8"));

        // Cut the archive off in the middle of the entry's data.
        RandomAccessFile cut = new RandomAccessFile(archive, "rw");
        // An archive of about 50100 bytes, for example, is cut to about 25050.
        cut.setLength(cut.length() / 2);
        cut.close();
        assertFalse(ProjectZip.load("Broken", "temp"));
        // temp still holds only its own file, so nothing from the archive was written into it.
        assertEquals(Arrays.asList("layers.json"), Arrays.asList(temp.list()));
        assertArrayEquals("current".getBytes("UTF-8"), read(new File(temp, "layers.json")));

        // Something that is no zip at all, and a missing archive, are reported the same way.
        write(archive, "not a zip".getBytes("UTF-8"));
        assertFalse(ProjectZip.load("Broken", "temp"));
        // A missing archive also gives false instead of an exception.
        assertFalse(ProjectZip.load("Missing", "temp"));
        assertEquals(Arrays.asList("layers.json"), Arrays.asList(temp.list()));
        // No half-unpacked folder is left behind.
        assertEquals(Arrays.asList("temp"), FileManager.getDirectories(projects.getPath()));
        // The check goes one level up as well, so a scratch folder next to Projects would also
        // fail it.
        assertEquals(Arrays.asList("Projects"), FileManager.getDirectories(projects.getParent()));
    }

    @Test
    public void directoriesAndTempFollowTheFolders() throws IOException {
        // A project folder, a loose file and an archive, so the listings can be told apart.
        write(new File(projects, "Old/layers.json"), new byte[]{1});
        write(new File(projects, "interface.json"), new byte[]{2});
        write(new File(projects, "Kept.dsgn"), new byte[]{3});
        // With no temp folder at all there is nothing to resume.
        assertFalse(ProjectGallery.hasTemp());
        // A path lookup makes an empty temp folder; that is no project to resume.
        FileManager.getTempProjectPath();
        assertFalse(ProjectGallery.hasTemp());
        // Only folders are listed; the two loose files are left out.
        assertEquals(Arrays.asList("Old", "temp"), FileManager.getDirectories(projects.getPath()));

        FileManager.save(FileManager.getTempProjectPath(), "project.json", new byte[]{4});
        // A file in temp is what makes it count as a project to resume.
        assertTrue(ProjectGallery.hasTemp());
        // Only the plain files appear, in this order; the folders Old and temp are left out.
        assertEquals(Arrays.asList("Kept.dsgn", "interface.json"),
                Arrays.asList(FileManager.getFiles(projects.getPath(), false)));
        // An absent name gives null instead of a File.
        assertNull(FileManager.getFile(projects.getPath(), "nothing.json"));
    }

    @Test
    public void importMenuListsSourcesByPriorityAndStartsThePicker() throws IOException {
        // A kept clipping adds the Clipboard source (priority 2) after Search (priority 3).
        write(new File(FileManager.getExtraPath("Clipboard"), "clip1.png"), new byte[]{1});
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The retriever keeps these preferences; the path checks at the end read FILE_PATH from
        // them.
        ImageRetriever.init(prefs);
        ImageRetriever.showOptions(activity, activity.getWindow().getDecorView());

        Dialog menu = ShadowDialog.getLatestDialog();
        LinearLayout rows = (LinearLayout) menu.findViewById(R.id.dialog_options);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.menu_option_name)).getText().toString());
        }
        // Sorted by priority; Camera and Clipboard share 2 and keep the order they were added in.
        assertEquals(Arrays.asList(Strings.get(R.string.gallery), Strings.get(R.string.camera),
                Strings.get(R.string.clipboard), Strings.get(R.string.search)), names);

        // Row 0 is Gallery, so the pick has to close the menu and start the picker with the
        // gallery request code.
        rows.getChildAt(0).performClick();
        assertFalse(menu.isShowing());
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageRetriever.RETURNING_IMAGE_FROM_GALLERY, picker.requestCode);
        // The picker's destination is stored in FILE_PATH before anything is written: it lies in
        // the extra folder and does not exist yet.
        String path = prefs.getString("FILE_PATH", null);
        assertEquals(FileManager.getExtraPath(), new File(path).getParent());
        assertFalse(new File(path).exists());
    }

    /** A bare editor: a single TextView as content, used as the status label. */
    public static class TestMain extends Main {
        /**
         * The what of every message Main passes to handleMessageCall, in the order they were
         * delivered.
         */
        final List<Integer> received = new ArrayList<>();
        /**
         * This layout's one TextView, android.R.id.text1, is what setup binds as zoom, the status
         * label.
         */
        public int getLayout() { return android.R.layout.simple_list_item_1; }
        /**
         * The remaining overrides do nothing or return fixed values, so only the status and
         * message handling of Main run.
         */
        public MainControls getMainControls() { return new MainControls(this); }
        public void setup() { zoom = (TextView) findViewById(android.R.id.text1); }
        public boolean back() { return false; }
        public void updateFromPreferences() {}
        public void launchExitOptions() {}
        public void launchExitOptions(View.OnClickListener listener) {}
        public DragSortController buildController(DragSortListView d) { return null; }
        @Override
        public void handleMessageCall(Message msg) { received.add(msg.what); }
    }

    @Test
    public void mainShowsAndHidesStatusTextAndPassesEveryMessageOn() {
        // Saved before the activity is built, so Main reads the name from preferences during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("PREF_PROJECT_NAME", "Poster").commit();
        TestMain main = Robolectric.buildActivity(TestMain.class).setup().get();
        assertEquals("Poster", Main.projectName);

        showStatus("Size = 40%");
        assertEquals(View.VISIBLE, main.zoom.getVisibility());
        assertEquals("Size = 40%", main.zoom.getText().toString());
        // 9 hides the status; 2 is a message Main only passes on.
        Main.handler.sendEmptyMessage(9);
        Main.handler.sendEmptyMessage(2);
        idle(0);
        assertEquals(View.GONE, main.zoom.getVisibility());
        // 8 comes from showStatus and then 9 and 2: every message, including those Main acts on,
        // reaches handleMessageCall in the order sent.
        assertEquals(Arrays.asList(8, 9, 2), main.received);

        // With no 9 from the sender, the status goes by itself a moment later.
        showStatus("Moved up");
        // Still shown after 1000 ms and gone after 2000 ms, so the automatic hide comes after more
        // than one second and by two.
        idle(1000);
        assertEquals(View.VISIBLE, main.zoom.getVisibility());
        idle(1000);
        assertEquals(View.GONE, main.zoom.getVisibility());
    }

    private static void showStatus(String text) {
        // Message 8 carries the text in obj; idle(0) then delivers it without moving the clock.
        Message msg = Main.handler.obtainMessage(8);
        msg.obj = text;
        Main.handler.sendMessage(msg);
        idle(0);
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that falls due,
        // so delays can be stepped exactly.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void appRaterPromptsOnlyAfterEnoughLaunchesAndDays() {
        SharedPreferences prefs = activity.getSharedPreferences(AppRater.PREFS, 0);
        // Runs LAUNCHES_UNTIL_PROMPT - 1 times; with a threshold of 10 it launches 9 times, one
        // short.
        for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
            AppRater.launch(activity);
        }
        assertNull(ShadowDialog.getLatestDialog());
        // Enough launches, but all on the first day.
        AppRater.launch(activity);
        assertNull(ShadowDialog.getLatestDialog());

        // DAYS_UNTIL_PROMPT days plus one second ago; with 3 days that is 259201000 ms before now,
        // just past the limit.
        long daysAgo = System.currentTimeMillis() - (AppRater.DAYS_UNTIL_PROMPT * 24L * 3600 * 1000 + 1000);
        // Overwrites the first launch time so the next launch counts as late enough.
        prefs.edit().putLong(AppRater.KEY_FIRST_LAUNCH, daysAgo).commit();
        AppRater.launch(activity);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        // "No thanks" ends the prompts for good.
        prompt.findViewById(R.id.dialog_negative).performClick();
        assertFalse(prompt.isShowing());
        // Clears the shadow's record of the latest dialog, so null afterwards means the launch
        // opened none.
        ShadowDialog.reset();
        AppRater.launch(activity);
        assertNull(ShadowDialog.getLatestDialog());
        // Read from the prompt that was already dismissed, which shows its positive button was on
        // screen.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.dialog_positive).getVisibility());
    }
}
