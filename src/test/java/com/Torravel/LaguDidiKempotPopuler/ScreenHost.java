/*
 * The host's part for the screen tests and Run: Robolectric neither runs nor binds services itself. A ScreenHost
 * keeps one AudioService alive (as a device does while the app runs) and binds the screens to it, runs each
 * intent the app starts (AudioService commands; an IntentService's work on the calling thread, in an instance
 * made for it) and gives MediaPlayer its media (every source a 2-second track, prepared at once).
 */
package com.Torravel.LaguDidiKempotPopuler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

class ScreenHost {
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        audioService = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Opens a screen as the launcher does and lets it settle (its playlist loaded, its service bound). */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
        screens.add(controller);
        pump();
        return controller;
    }

    /** Closes the screens still open; one left running (e.g. its refresh progress) disturbs the tests after it. */
    void close() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
    }

    /** Taps the track at position in a screen's list. */
    void tapTrack(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        pump();
    }

    /** Long-presses the track at position and chooses the item of that title in its context menu. */
    void chooseFromTrackMenu(Activity screen, int position, int title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(title).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                pump();
                return;
            }
        }
        throw new AssertionError("no such item");
    }

    /** Chooses Track info for a track and waits for the track-info dialog that its task opens; answers its view. */
    View trackInfo(Activity screen, int position) throws InterruptedException {
        // Android prepares a managed dialog at each showDialog, Robolectric only when it creates it
        screen.removeDialog(2);
        chooseFromTrackMenu(screen, position, R.string.audio_context_menu_track_info);
        return shownTrackInfo();
    }

    /**
     * Opens a screen, chooses Track info for an asset track (its artist Didi Kempot) and turns the screen before the
     * task ends: the turned screen is made from the state the old one saved, its open progress dialog included.
     * Answers the view of the track-info dialog that the turned screen then shows.
     */
    View trackInfoAcrossATurn(Class<? extends Activity> type, int position) throws InterruptedException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Didi Kempot");
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<? extends Activity> screen = open(type);
        screen.get().removeDialog(2);
        chooseFromTrackMenu(screen.get(), position, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        screen.pause().stop().saveInstanceState(state);
        // Android saves a managed dialog with the screen; Robolectric's showDialog keeps it out of the activity's state
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        screen.destroy();
        screens.add(Robolectric.buildActivity(type, new Intent(app, type)).create(state).start()
                .restoreInstanceState(state).postCreate(state).resume().visible());
        ShadowPausedAsyncTask.overrideExecutor(null);
        pump();
        for (Runnable task : held)
            task.run();
        return shownTrackInfo();
    }

    private View shownTrackInfo() throws InterruptedException {
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(50);
            pump();
        }
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** Saves a playlist of these tracks as the screen's manager would, then opens the screen on it. */
    <T extends Activity> T openWith(Class<T> screen, String[] urls, String[] titles, String[] descriptions, String[] types)
            throws IOException {
        String number = screen.getSimpleName().substring("Audio".length());
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(screen.getSimpleName() + "/playlist_1005269_245788_" + number, null)
                .addTracks(urls, titles, descriptions, types).build()).save(app, screen.getSimpleName() + "_playlist.json");
        return open(screen).get();
    }

    /** Opens a screen on a saved list of forty tracks, more than its window shows. */
    <T extends Activity> T openLongList(Class<T> screen) throws IOException {
        String[] urls = new String[40], titles = new String[40], types = new String[40];
        for (int i = 0; i < 40; i++) {
            urls[i] = screen.getSimpleName() + "_1.wav";
            titles[i] = "Track " + (i + 1);
            types[i] = "ASSET";
        }
        return openWith(screen, urls, titles, new String[40], types);
    }

    /** Scrolls a screen's list to its end and chooses Go to current track; answers the first row then shown. */
    int goToCurrentTrack(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        pump();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        pump();
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Runs the main looper and each service intent the app started, until nothing is left to do. */
    void pump() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(type)) {
                    // Created for its work and destroyed once done, as an IntentService stops when its queue is empty
                    ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                    Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(controller.get(), intent);
                    controller.destroy();
                } else {
                    service(type).onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (S) service;
    }
}
