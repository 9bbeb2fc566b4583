package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio564831Test {
    private final ScreenHost host = new ScreenHost();
    private ActivityController<Audio564831> controller;

    private Audio564831 open() {
        controller = host.open(Audio564831.class);
        return controller.get();
    }

    /** Closes the screen, as leaving it does: its receivers must not hear the next test's broadcasts. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void opensFromTheLauncherAndPlaysATrack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView launcher = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int entry = Arrays.asList(main.getResources().getStringArray(R.array.main_screen_classes)).indexOf(Audio564831.class.getName());
        launcher.performItemClick(launcher.getChildAt(entry), entry, entry);
        assertEquals(Audio564831.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Audio564831 screen = open();
        host.tapTrack(screen, 1);

        assertTrue(host.audioService.isPlaying());
        assertEquals("Track 2", host.audioService.getCurrentItem().title);
        assertEquals("Track 2", text(screen.findViewById(R.id.track_title)));
        assertEquals("0:02", text(screen.findViewById(R.id.time_total)));
    }

    @Test
    public void asksInADialogBeforeRequestingThePermissionToSetASound() {
        Audio564831 screen = open();
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        chooseFromTrackMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), text(dialog.findViewById(android.R.id.message)));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen).getLastRequestedPermission());

        chooseFromTrackMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        // The user grants it: the track is handed to SetRingtoneService as the notification sound
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Track 2", ((AudioItem) set.getParcelableExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void showsTrackInfoInADialog() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the tags are read at once
        Audio564831 screen = open();
        chooseFromTrackMenu(screen, 0, R.string.audio_context_menu_track_info);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.track_info_dialog_title), text(dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)));
        assertEquals("Track 1", text(dialog.findViewById(R.id.title_text)));
        assertEquals("A short tone", text(dialog.findViewById(R.id.description_text)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.showingTrackInfo);
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /** Long-presses a track and chooses the item with that title from its context menu. */
    private static void chooseFromTrackMenu(Audio564831 screen, int track, int itemTitle) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(track).itemView.performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (screen.getString(itemTitle).equals(menu.getAdapter().getItem(i).toString()))
                menu.performItemClick(menu.getChildAt(i), i, i);
        }
        ShadowLooper.idleMainLooper();
    }
}
