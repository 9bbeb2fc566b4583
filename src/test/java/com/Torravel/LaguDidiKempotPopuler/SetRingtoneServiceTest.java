/*
 * Runs SetRingtoneService's work directly on the test thread and records the action of each local
 * broadcast it sends. On success the test checks that the asset was copied at full length, made
 * the default sound of the chosen type and flagged with that type in MediaStore. On failure the
 * default stays unset and only the error broadcast arrives.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Holds the broadcast actions in the order they arrive, so the tests can check both which
     * broadcasts came and how many.
     */
    private final List<String> answers = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // A filter must hold every category an intent names, so this lets broadcasts that carry
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    private void set(String asset, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(asset, "Track 1", "", AudioItem.MediaType.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Calls onHandleIntent on the test thread instead of through the service's worker thread,
        // so the work is done once this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so idling it hands
        // the answers to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTheTrackAndMakesItTheDefaultSound() throws Exception {
        set("Audio564821_1.wav", RingtoneManager.TYPE_NOTIFICATION);

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (AssetFileDescriptor asset = context.getAssets().openFd("Audio564821_1.wav");
             InputStream copy = context.getContentResolver().openInputStream(sound)) {
            // The copy is as long as the asset it was made from.
            assertEquals(asset.getLength(), copy.available());
        }
        try (Cursor row = context.getContentResolver().query(sound,
                new String[] {MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The copied file's row has IS_NOTIFICATION set to 1, matching the type that was asked
            // for.
            assertEquals(1, row.getInt(0));
        }
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET), answers);
    }

    @Test
    public void answersErrorWhenTheTrackCannotBeCopied() {
        set("missing.wav", RingtoneManager.TYPE_RINGTONE);

        // When the asset is missing, no default is set for that type and a single error broadcast
        // arrives.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_ERROR), answers);
    }
}
