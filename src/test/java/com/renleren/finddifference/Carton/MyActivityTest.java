/*
 * Drives MyActivity under Robolectric to check how it starts up. A loading indicator stays visible
 * while a background thread copies the app's assets to external storage. When the copy ends, the
 * indicator is hidden and a dialog is shown. Each test builds a fresh activity and waits on that
 * indicator through waitForCopy, which pumps the main looper. setUp clears the copy target and
 * marks storage as mounted, so every test begins as a first run. The tests then vary the storage
 * state, leftover files, installed packages and activity lifetime to reach each branch.
 */
package com.renleren.finddifference.Carton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    private static final String PACKAGE = "com.renleren.finddifference.Carton";
    /**
     * Fixed path that the copy writes to and that the tests inspect.
     */
    private static final File TARGET = new File("/sdcard/.FindDiff/Carton");

    @Before
    public void setUp() {
        // Without this, a finish marker left by an earlier test would make the next test skip the
        // copy.
        delete(TARGET);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void launcherStartsMyActivityWithItsIndicatorUntilTheCopyEnds() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        assertEquals(MyActivity.class.getName(), launch.getComponent().getClassName());

        // Only create() is run here, so the result of the copy thread is reached only through
        // waitForCopy.
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, launch).create().get();
        View indicator = activity.findViewById(R.id.fullscreen_loading_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());

        // Checks that the copy ends with a dialog shown; the visibility check above proves the
        // indicator was still up after create.
        assertNotNull(waitForCopy(activity));
    }

    @Test
    public void unmountedStorageShowsTheReminderWhoseButtonFinishes() throws Exception {
        // Overrides the mounted state from setUp, so the activity takes the storage-error path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // setup() runs the full lifecycle, so the reminder is already the first shown dialog.
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();

        AlertDialog reminder = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.sdcardstateerror),
                shadowOf(reminder).getMessage().toString());
        // The reminder cannot be cancelled, so its button is the only way out; the next lines
        // check that it finishes the activity.
        assertFalse(shadowOf(reminder).isCancelable());
        click(reminder);
        assertTrue(activity.isFinishing());
        // The result is ignored; the call still asserts that the indicator is hidden on this path
        // too.
        waitForCopy(activity);
    }

    @Test
    public void firstStartCopiesTheAssetsOnceAndMarksTheFinish() throws Exception {
        // The host lists its framework's asset files at the root by path (geoid_map/README.md), with
        // no entry for their folder as a device has; these folders let those copies succeed.
        for (String folder : new String[] {"geoid_map", "images", "webkit"}) {
            new File(TARGET, folder).mkdirs();
        }
        // A directory sitting where level1/a.png must be written makes that copy fail, so the
        // first run must leave no finish marker.
        File blocked = new File(TARGET, "level1/a.png/in-the-way");
        blocked.mkdirs();
        waitForCopy(Robolectric.buildActivity(MyActivity.class).create().get());
        assertFalse(new File(TARGET, "finish").exists());
        // Removes the a.png directory so the second run can copy the file.
        delete(blocked.getParentFile());

        MyActivity activity = Robolectric.buildActivity(MyActivity.class).create().get();
        waitForCopy(activity);
        // Compares each copy byte for byte with its asset.
        for (String name : new String[] {"a.png", "b.png"}) {
            File copy = new File(TARGET, "level1/" + name);
            try (InputStream asset = activity.getAssets().open("level1/" + name)) {
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        }
        assertTrue(new File(TARGET, "finish").exists());

        // With the finish marker present, a third start must not copy again, so the deleted folder
        // stays absent.
        delete(new File(TARGET, "level1"));
        waitForCopy(Robolectric.buildActivity(MyActivity.class).create().get());
        assertFalse(new File(TARGET, "level1").exists());
    }

    @Test
    public void missingHallDialogOpensTheMarketAndFinishes() throws Exception {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).create().get();
        // With no hall package installed, the dialog shown after the copy points to the market.
        AlertDialog dialog = waitForCopy(activity);
        assertEquals(activity.getString(R.string.nofinddiffnewandold), shadowOf(dialog).getMessage().toString());

        click(dialog);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.renleren.finddifference.gamehall.newfd", market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void presentHallDialogUninstallsThisPackAndFinishes() throws Exception {
        // Registers the hall package with the shadow package manager, so the activity sees it as
        // installed and offers to uninstall this pack instead.
        PackageInfo hall = new PackageInfo();
        hall.packageName = "com.renleren.finddifference.gamehall.newfd";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hall);

        MyActivity activity = Robolectric.buildActivity(MyActivity.class).create().get();
        AlertDialog dialog = waitForCopy(activity);
        assertEquals(activity.getString(R.string.hasnewest), shadowOf(dialog).getMessage().toString());

        click(dialog);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + PACKAGE, uninstall.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyedBeforeTheCopyEndsShowsNoDialog() throws Exception {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).create();
        // Destroyed while the copy thread may still be running.
        controller.destroy();
        // The indicator still ends up hidden, but no dialog is shown after destruction.
        assertNull(waitForCopy(controller.get()));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /** Runs the main looper until the copy thread's message has hidden the indicator; returns the dialog then shown. */
    private static AlertDialog waitForCopy(MyActivity activity) throws InterruptedException {
        View indicator = activity.findViewById(R.id.fullscreen_loading_indicator);
        // Polls up to 1000 times at 10 ms, about ten seconds. The copy runs on another thread, and
        // its message runs only when the looper is idled.
        for (int i = 0; i < 1000 && indicator.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, indicator.getVisibility());
        // A dialog that was dismissed, or no dialog at all, comes back as null.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the looper so the posted click handler runs before the caller checks for finishing
        // or started intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so this recurses only into
        // directories. Children are deleted before their parent because File.delete cannot remove
        // a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
