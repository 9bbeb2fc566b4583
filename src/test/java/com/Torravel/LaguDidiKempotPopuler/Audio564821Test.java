/*
 * Robolectric tests of the Audio564821 playlist screen, which loads a two-track playlist that is
 * saved to a file and plays it through the host's AudioService. They cover highlighting the
 * playing row, the play, pause, next, previous, seek and stop controls, and shuffle and repeat
 * choices that carry over to the next screen. They also cover playback that goes on after the
 * screen closes, the toolbar menu, track info, and setting ringtone, notification and alarm sounds
 * behind permission prompts. The click and menu helpers act on a view or a menu item, then call
 * host.pump before the test checks the outcome.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.Torravel.LaguDidiKempotPopuler.ScreenHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio564821Test {
    /**
     * JUnit builds a new instance per test, so no host state carries between tests.
     */
    private final ScreenHost host = new ScreenHost();

    @After
    public void closeScreens() {
        host.close();
    }

    private Audio564821 open() {
        // host.open returns the activity's controller, and get takes the activity from it.
        return host.open(Audio564821.class).get();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    private View row(Activity screen, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so this
        // helper only reaches rows that are on screen, as both rows of this two-track list are.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void loadsItsPlaylistThroughItsManagerAndPlaysATappedTrack() {
        Audio564821 screen = open();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 2", text(row(screen, 1), R.id.row_title));
        // Loading the playlist leaves Audio564821_playlist.json in the app's files directory.
        assertTrue(new File(screen.getFilesDir(), "Audio564821_playlist.json").exists());
        // Before any track is tapped, the track bar reads "No track".
        assertEquals("No track", text(screen, R.id.track_title));

        host.tapTrack(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Track 2", host.audioService.getCurrentItem().title);
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        // Only the playing row is activated, and its title is set in bold.
        assertTrue(row(screen, 1).isActivated());
        assertEquals(Typeface.BOLD, ((TextView) row(screen, 1).findViewById(R.id.row_title)).getTypeface().getStyle());
        assertFalse(row(screen, 0).isActivated());

        // Moving the looper clock on by one second changes the shown time to "0:01", so the screen
        // keeps reading the position while the track plays.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() {
        Audio564821 screen = open();
        host.tapTrack(screen, 0);
        click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.next);
        assertEquals("Track 2", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Track 1", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. A position
        // of 1500 ms shows as "0:01" because TimeFormat drops the part below a second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1500, host.audioService.getPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        menu(screen, R.id.stop);
        assertTrue(host.audioService.isStopped());
        // Stopping puts the shown position back to "0:00".
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    private boolean checked(Activity screen, int id) {
        // Reads the checked state from the toolbar's menu, where the shuffle and repeat choices
        // are radio-style items.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreRememberedNextTime() {
        ActivityController<Audio564821> controller = host.open(Audio564821.class);
        Audio564821 screen = controller.get();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The repeat indicator steps through its modes: the first tap repeats the current track
        // and the second repeats all tracks.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        host.tapTrack(screen, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // The first screen is destroyed so the next one has to start from the choices that were
        // remembered.
        controller.pause().stop().destroy();

        screen = open();
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        assertTrue(checked(screen, R.id.repeat_mode_all));
        // Choices made in the menu reach the service at once.
        menu(screen, R.id.shuffle_mode_off);
        menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // The menu is rebuilt and the looper idled so the check marks follow the new modes.
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(checked(screen, R.id.shuffle_mode_off));
        assertTrue(checked(screen, R.id.repeat_mode_single));
    }

    @Test
    public void playbackGoesOnWhenTheScreenClosesAndShowsWhenItReopens() {
        ActivityController<Audio564821> controller = host.open(Audio564821.class);
        host.tapTrack(controller.get(), 1);
        // Destroying the activity does not stop the service's playback.
        controller.pause().stop().destroy();
        assertTrue(host.audioService.isPlaying());

        // The reopened screen picks up the playing track, shows the pause control and highlights
        // its row.
        Audio564821 screen = open();
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(screen, 1).isActivated());
    }

    @Test
    public void refreshGoToCurrentTrackShareAndUp() {
        Audio564821 screen = open();
        // There is no pump yet, so the refresh action view is still expanded. After the pump it
        // has collapsed, and the list still holds two tracks.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.pump();
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Nothing is playing yet at this point, so this only brings a toast.
        menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        host.tapTrack(screen, 0);
        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));

        // The row's context menu shares that row's track, Track 2, not the playing Track 1.
        host.chooseFromTrackMenu(screen, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Track 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Up starts MainActivity and finishes this screen.
        menu(screen, android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAStreamsListenerStats() throws Exception {
        // Every file descriptor maps to the "asset" key, so the first asset reports the registered
        // artist.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Didi Kempot");
        Audio564821 screen = open();
        assertEquals("Didi Kempot", text(host.trackInfo(screen, 0), R.id.artist_text));

        LocalServer server = new LocalServer(exchange -> LocalServer.reply(exchange, LocalServer.STATS_PAGE));
        try {
            // The stream's stats request goes to the local server, which answers with STATS_PAGE.
            View info = host.trackInfo(openWithStream(server.base + "/stream"), 0);
            assertEquals("Radio\n\nStasiun Balapan", text(info, R.id.title_text).replace(System.lineSeparator(), "\n"));
            assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        } finally {
            server.stop();
        }
    }

    /** Opens the screen on a saved playlist of one live stream. */
    private Audio564821 openWithStream(String url) throws Exception {
        // The four arrays run in parallel, one entry per track: the url, the title, a third text,
        // and the track kind.
        return host.openWith(Audio564821.class, new String[] {url}, new String[] {"Radio"}, new String[] {"Live"},
                new String[] {"LIVE_STREAM"});
    }

    @Test
    public void setsATrackAsRingtoneAfterThePromptsAndAsAlarmSound() {
        // External storage is marked mounted, but the write-settings op is set to MODE_ERRORED, so
        // the screen has to ask for that access first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio564821 screen = open();
        host.chooseFromTrackMenu(screen, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed and the result comes back, the screen asks next for
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(screen).receiveResult(writeSettings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // No ringtone is set while the storage permission is still missing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is fed back through onRequestPermissionsResult with the request code the
        // screen used. After the pump, the ringtone is set.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions now held, the alarm sound is set straight from the menu, with no
        // prompt.
        host.chooseFromTrackMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void saysWhenThereIsNoPlaylistAStreamAsRingtoneOrNoExternalStorage() throws Exception {
        // This activity is built directly, not through the host, so it has no playlist and the
        // next button brings a toast.
        ActivityController<Audio564821> unloaded = Robolectric.buildActivity(Audio564821.class).setup();
        unloaded.get().findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        unloaded.pause().stop().destroy();

        // The permission is granted, but storage has not been marked mounted in this test, so
        // setting the notification sound is refused.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio564821 screen = open();
        host.chooseFromTrackMenu(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals("The notification sound cannot be set without external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Even with storage mounted, a live stream row is refused as the ringtone.
        screen = openWithStream("http://127.0.0.1:1/stream");
        host.chooseFromTrackMenu(screen, 0, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackScrollsToThisListsPlayingTrack() throws Exception {
        Audio564821 screen = host.openLongList(Audio564821.class);
        host.tapTrack(screen, 2);
        // The returned position is the row that was tapped.
        assertEquals(2, host.goToCurrentTrack(screen));

        // Playing a track from another screen's list leaves this list with no playing track, so
        // going to the current track gives a toast, and the position the test gets back is no
        // longer 2.
        host.tapTrack(host.open(Audio564799.class).get(), 0);
        assertTrue(host.goToCurrentTrack(screen) > 2);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsOnceTheScreenTurnedWhileItLoaded() throws Exception {
        // The track-info dialog shown after the screen is recreated while the tags load must still
        // carry the asset's artist tag.
        assertEquals("Didi Kempot", text(host.trackInfoAcrossATurn(Audio564821.class, 0), R.id.artist_text));
    }
}
