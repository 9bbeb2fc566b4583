/*
 * Robolectric tests for the Audio564831 screen, each opening it through one ScreenHost whose
 * screens are closed after every test. They check that tapping a row plays it and fills the title
 * and total time. Setting a notification sound is checked to pass through a rationale dialog and a
 * permission request before SetRingtoneService is started. The track info dialog is checked to
 * show a row's title and description and to clear showingTrackInfo once dismissed, and
 * go-to-current-track is checked to follow only a track this list started.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static com.Torravel.LaguDidiKempotPopuler.ScreenHost.text;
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
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio564831Test {
    private final ScreenHost host = new ScreenHost();

    @After
    public void closeScreens() {
        host.close();
    }

    @Test
    public void opensAndPlaysATrack() {
        Audio564831 screen = host.open(Audio564831.class).get();
        // Rows are counted from zero, so position 1 is the second row, which is why "Track 2" is
        // expected in the service, the title view and the playing item.
        host.tapTrack(screen, 1);

        assertTrue(host.audioService.isPlaying());
        assertEquals("Track 2", host.audioService.getCurrentItem().title);
        assertEquals("Track 2", text(screen, R.id.track_title));
        // The total time is shown as minutes and seconds, so a two-second track reads "0:02".
        assertEquals("0:02", text(screen, R.id.time_total));
    }

    @Test
    public void asksInADialogBeforeRequestingThePermissionToSetASound() {
        Audio564831 screen = host.open(Audio564831.class).get();
        // Forcing the rationale makes the screen explain itself in a dialog first instead of
        // asking for the permission straight away.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        host.chooseFromTrackMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // Declining is checked after idling the main looper, so any request the click would post
        // has had its chance to run.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A null last request proves that the negative button asks the system for nothing.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        host.chooseFromTrackMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The request code 2 seen here is the one the screen's onRequestPermissionsResult is
        // called with below, which ties the grant to this request.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        // The user grants it: the track is handed to SetRingtoneService as the notification sound
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // External storage is set as mounted before the result is delivered, since the chosen
        // sound is a file to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The grant starts the service at once, and its intent carries the ringtone type and the
        // chosen AudioItem under fully qualified extra keys.
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Track 2", ((AudioItem) set.getParcelableExtra("com.Torravel.LaguDidiKempotPopuler.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void showsTrackInfoInADialog() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the tags are read at once
        Audio564831 screen = host.open(Audio564831.class).get();
        host.chooseFromTrackMenu(screen, 0, R.string.audio_context_menu_track_info);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.track_info_dialog_title), text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Track 1", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short tone", text(dialog.getWindow().getDecorView(), R.id.description_text));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The flag is read only after the looper runs the click, because the dismissal reaches the
        // screen through the main looper.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void goToCurrentTrackScrollsToThisListsPlayingTrack() throws Exception {
        // The long list gives the scroll room to move, and goToCurrentTrack's result is compared
        // with the tapped position.
        Audio564831 screen = host.openLongList(Audio564831.class);
        host.tapTrack(screen, 2);
        assertEquals(2, host.goToCurrentTrack(screen));

        // Once a row of Audio564821 plays, this list has no current track, so its scroll lands
        // past row 2 and a "No track is playing" toast is shown.
        host.tapTrack(host.open(Audio564821.class).get(), 0);
        assertTrue(host.goToCurrentTrack(screen) > 2);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsOnceTheScreenTurnedWhileItLoaded() throws Exception {
        // Row 0's artist tag must still reach the dialog that appears after the screen is rotated
        // while the tags load.
        assertEquals("Didi Kempot", text(host.trackInfoAcrossATurn(Audio564831.class, 0), R.id.artist_text));
    }
}
