/*
 * Tests the Offici activity under Robolectric: its microphone-to-track audio loop, the equalizer,
 * volume and preset controls, the mic switch and its headset rules, the effect toggles, the share
 * and settings buttons, how often ads show, waveform drawing and teardown. launch installs a
 * microphone that returns counting bytes and waits for the app's first track write, so every test
 * begins with the audio loop running. stopMic makes the next microphone read throw, which ends
 * that loop. Tests that replace the recorder or the track call it before the swap. Private fields
 * such as track, recorder and mVisualizer are read and replaced by reflection.
 */
package com.pelbebex.hear.voices.mproj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelbebex.hear.voices.R;
import com.pelbebex.hear.voices.custom.VisualizerView;
import com.pelbebex.hear.voices.eqa.Presaeqa;
import com.pelbebex.hear.voices.setti.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class OfficiTest {
    /**
     * Set by stopMic and read by the microphone source on the app's audio thread, hence volatile.
     */
    private volatile boolean over;
    /**
     * The thread that last read the microphone, so it can be joined later; it stays null if no
     * read has happened yet.
     */
    private volatile Thread micThread;
    /**
     * The last byte array written to any AudioTrack; hearing is released on the first write.
     */
    private volatile byte[] heard;
    private final CountDownLatch hearing = new CountDownLatch(1);
    private ActivityController<Offici> controller;
    private Offici activity;
    private AudioManager audioManager;

    @Before
    public void launch() throws Exception {
        // The microphone counts 0, 1, 2, ... in every read, and fails once the test is over,
        // which ends the app's read/write loop where a test does not close the activity.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                micThread = Thread.currentThread();
                if (over) {
                    throw new ThreadDeath(); // ends the thread without a stack trace
                }
                // Each read fills offset i with i cast to byte. The loop test's checks heard[5] ==
                // 5 and heard[100] == 100 depend on this pattern.
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) i;
                }
                try {
                    // The short sleep stops the loop from spinning flat out between reads for as
                    // long as the test runs.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // Every read reports the full size requested, so the app never sees a short or
                // failed read until over is set.
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            heard = data;
            hearing.countDown();
        });
        audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        controller = Robolectric.buildActivity(Offici.class).setup();
        activity = controller.get();
        // Setup fails if no audio reaches a track within 10 seconds, so no test runs without a
        // live loop.
        assertTrue(hearing.await(10, TimeUnit.SECONDS));
    }

    @After
    public void stopMic() throws InterruptedException {
        over = true;
        // The join waits at most 5 seconds and does not fail if the thread is still alive. Calling
        // this twice, mid-test and again in @After, is harmless because over stays true.
        if (micThread != null) {
            micThread.join(5000);
        }
    }

    private AudioTrack track() {
        return ReflectionHelpers.getField(activity, "track");
    }

    /**
     * Gives the resource id that the ImageView's drawable came from, which tells turn_f from
     * turn_n.
     */
    private int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    // Stands in for the app's interstitial, keeping the app's own listener, and counts shows and loads.
    private static class CountingAd extends InterstitialAd {
        int shows, loads;

        /**
         * Order matters here. The listener is copied from the app's current ad so a close still
         * runs the app's own onAdClosed. The setup load marks this ad loaded and is then
         * uncounted, so loads only counts reloads by the app. Only then is it swapped into the
         * activity.
         */
        CountingAd(Offici activity) {
            super(activity);
            setAdListener(ReflectionHelpers.<AdListener>getField(activity.adIntersFull, "listener"));
            loadAd(new AdRequest.Builder().build());
            loads = 0;
            activity.adIntersFull = this;
        }

        @Override
        public void loadAd(AdRequest request) {
            loads++;
            super.loadAd(request);
        }

        @Override
        public void show() {
            shows++;
            super.show();
        }
    }

    @Test
    public void launchSetsUpAudioPathAndPausesAfterOneSecond() {
        assertTrue(activity.findViewById(R.id.visulizer) instanceof VisualizerView);
        assertEquals(Arrays.asList("Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal",
                "Hip Hop", "Jazz", "Pop", "Rock"), activity.stringList);
        assertEquals("Normal", activity.tvPresets.getText().toString());
        // These labels come from PhoneEqualizer's band edges in milliHz. Band 2 runs from 460001
        // to 1800000 and reads 460Hz-1kHz because kilohertz are cut to whole numbers.
        assertEquals("30Hz-120Hz", activity.tv1.getText().toString());
        assertEquals("460Hz-1kHz", activity.tv3.getText().toString());
        assertEquals("7kHz-20kHz", activity.tv5.getText().toString());
        // Preset "Normal" is 300, 0, 0, 0, 300 mB in -1500..1500.
        assertEquals(60, activity.sb60.getProgress());
        assertEquals(50, activity.sb910.getProgress());
        assertEquals(60, activity.sb14000.getProgress());
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), activity.seekbarVolume.getMax());
        assertEquals(7, activity.seekbarVolume.getProgress());
        assertTrue(activity.adIntersFull.isLoaded());

        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
        // Running the main looper's tasks due within one second fires the app's timer, which
        // pauses the track.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track().getPlayState());
    }

    @Test
    public void hearingLoopWritesMicrophoneBytesToAn8kHzTrack() throws InterruptedException {
        AudioRecord recorder = ReflectionHelpers.getField(activity, "recorder");
        assertEquals(8000, recorder.getSampleRate());
        assertEquals(2, recorder.getChannelCount());
        assertEquals(8000, track().getSampleRate());
        assertTrue(activity.equalizer.getEnabled());
        assertTrue(ReflectionHelpers.<Visualizer>getField(activity, "mVisualizer").getEnabled());
        // Each write carries the whole buffer, not only part of it.
        assertEquals(activity.buffer.length, heard.length);
        assertEquals(5, heard[5]);
        assertEquals(100, heard[100]);

        // A new track releases the one it replaces, as the 8 kHz one does the 44.1 kHz one, and
        // follows a recorder that fell back to another rate and channel count.
        stopMic();
        AudioTrack before = track();
        ReflectionHelpers.setField(activity, "recorder", new AudioRecord(MediaRecorder.AudioSource.MIC,
                11025, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024));
        AudioTrack fallback = activity.findAudioTrack(before);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, before.getState());
        assertEquals(11025, fallback.getSampleRate());
        assertEquals(1, fallback.getChannelCount());
    }

    @Test
    public void micButtonNeedsAWiredHeadsetOrA2dp() throws InterruptedException {
        activity.imgMic.performClick();
        assertEquals("Please plugin headset", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.is_mic_on);
        assertEquals(R.drawable.turn_f, imageOf(activity.imgMic));

        audioManager.setBluetoothA2dpOn(true);
        activity.imgMic.performClick();
        assertTrue(activity.is_mic_on);

        audioManager.setBluetoothA2dpOn(false);
        audioManager.setWiredHeadsetOn(true);
        // The mic is still on from the A2DP tap, so this tap switches it off. Each allowed tap
        // flips is_mic_on.
        activity.imgMic.performClick();
        assertFalse(activity.is_mic_on);
        assertEquals(R.drawable.turn_f, imageOf(activity.imgMic));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track().getPlayState());
        activity.imgMic.performClick();
        assertTrue(activity.is_mic_on);
        assertEquals(R.drawable.turn_n, imageOf(activity.imgMic));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());

        // With no track, as when its setup failed, the button and an unplug still switch the mic.
        stopMic();
        ReflectionHelpers.setField(activity, "track", null);
        // After the earlier tap left the mic on, these two taps switch it off and on again. So it
        // is the unplug broadcast that turns it off.
        activity.imgMic.performClick();
        activity.imgMic.performClick();
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Broadcasts are delivered on the main looper, so they take effect only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.is_mic_on);
    }

    @Test
    public void volumeBarSetsMusicVolumeAndEveryFourthChangeOffersAnAd() {
        // A fresh CountingAd starts shows at zero, so only the changes made in this test are
        // counted.
        CountingAd ad = new CountingAd(activity);
        for (int volume = 1; volume <= 3; volume++) {
            activity.seekbarVolume.setProgress(volume);
        }
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, ad.shows);
        activity.seekbarVolume.setProgress(4);
        assertEquals(1, ad.shows);
        activity.seekbarVolume.setProgress(5);
        assertEquals(1, ad.shows);
    }

    @Test
    public void equalizerBarsSetBandLevelsAndEvery35thChangeOffersAnAd() {
        CountingAd ad = new CountingAd(activity);
        activity.sb60.setProgress(0);
        activity.sb230.setProgress(100);
        activity.sb910.setProgress(75);
        activity.sb3600.setProgress(25);
        activity.sb14000.setProgress(33);
        // Progress p maps to (p - 50) * 30 mB, so 0 gives -1500, 75 gives 750 and 33 gives -17 *
        // 30 = -510.
        assertEquals(-1500, activity.equalizer.getBandLevel((short) 0));
        assertEquals(1500, activity.equalizer.getBandLevel((short) 1));
        assertEquals(750, activity.equalizer.getBandLevel((short) 2));
        assertEquals(-750, activity.equalizer.getBandLevel((short) 3));
        assertEquals(-510, activity.equalizer.getBandLevel((short) 4));
        // The five bar changes above plus these 29 make 34 changes in this test, and none of them
        // shows an ad.
        for (int progress = 1; progress <= 29; progress++) {
            activity.sb60.setProgress(progress);
        }
        assertEquals(0, ad.shows);
        activity.sb60.setProgress(30);
        assertEquals(1, ad.shows);
    }

    @Test
    public void chosenPresetComesBackToLabelBarsAndEqualizer() {
        activity.tvPresets.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(123, started.requestCode);
        assertEquals(Presaeqa.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(activity.stringList, started.intent.getSerializableExtra("stringList"));

        Intent other = new Intent().putExtra("position", 1).putExtra("preset", "Classical");
        // A cancelled result and one for request code 124 are both ignored, so the preset stays
        // Normal, index 0.
        activity.onActivityResult(123, Activity.RESULT_CANCELED, other);
        activity.onActivityResult(124, Activity.RESULT_OK, other);
        assertEquals("Normal", activity.tvPresets.getText().toString());
        assertEquals(0, activity.equalizer.getCurrentPreset());

        Intent rock = new Intent().putExtra("position", 9).putExtra("preset", "Rock");
        // receiveResult matches the result to the started intent and so delivers it with request
        // code 123.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, rock);
        assertEquals("Rock", activity.tvPresets.getText().toString());
        assertEquals(9, activity.equalizer.getCurrentPreset());
        // Rock is 500, 300, -100, 300, 500 mB: level * 100 / 3000 + 50.
        assertEquals(66, activity.sb60.getProgress());
        assertEquals(60, activity.sb230.getProgress());
        // Integer division truncates toward zero: 500 gives 16, so 66; 300 gives 10, so 60; and
        // -100 gives -3, so 47.
        assertEquals(47, activity.sb910.getProgress());
    }

    // Records each noise suppressor and echo canceler the app creates, and the session it names.
    private static final List<Object[]> effects = new ArrayList<>();

    @Implements(NoiseSuppressor.class)
    public static class RecordedSuppressor extends ShadowAudioEffect {
        @Implementation
        protected static NoiseSuppressor create(int session) {
            return record(session, NoiseSuppressor.class);
        }
    }

    @Implements(AcousticEchoCanceler.class)
    public static class RecordedCanceler extends ShadowAudioEffect {
        @Implementation
        protected static AcousticEchoCanceler create(int session) {
            return record(session, AcousticEchoCanceler.class);
        }
    }

    private static <T> T record(int session, Class<T> type) {
        // The effect's constructor takes the session id; calling it by reflection builds a real
        // effect object that the test can later ask getEnabled on.
        T effect = ReflectionHelpers.callConstructor(type, ClassParameter.from(int.class, session));
        effects.add(new Object[]{session, effect});
        return effect;
    }

    @Test
    @Config(shadows = {RecordedSuppressor.class, RecordedCanceler.class})
    public void togglesEnableNoiseSuppressionAndEchoCancelWhenChecked() throws InterruptedException {
        effects.clear();
        // Before the audio thread has a recorder, a tap does nothing.
        stopMic();
        AudioRecord recorder = ReflectionHelpers.getField(activity, "recorder");
        ReflectionHelpers.setField(activity, "recorder", null);
        activity.toggleNoiseSuppressor.performClick();
        activity.toggleNoiseSuppressor.performClick();
        assertTrue(effects.isEmpty());

        ReflectionHelpers.setField(activity, "recorder", recorder);
        // The two taps with no recorder left the toggle unchecked, so this tap checks it again.
        activity.toggleNoiseSuppressor.performClick();
        activity.toggleEchoCanceler.performClick();
        int session = recorder.getAudioSessionId();
        assertEquals(2, effects.size());
        for (Object[] effect : effects) {
            assertEquals(session, effect[0]);
        }
        assertTrue(effects.get(0)[1] instanceof NoiseSuppressor);
        assertTrue(((AudioEffect) effects.get(0)[1]).getEnabled());
        assertTrue(effects.get(1)[1] instanceof AcousticEchoCanceler);
        assertTrue(((AudioEffect) effects.get(1)[1]).getEnabled());
        // Unchecking turns the same effect off again.
        activity.toggleNoiseSuppressor.performClick();
        activity.toggleEchoCanceler.performClick();
        // Still two entries: unchecking created no new effects.
        assertEquals(2, effects.size());
        assertFalse(((AudioEffect) effects.get(0)[1]).getEnabled());
        assertFalse(((AudioEffect) effects.get(1)[1]).getEnabled());
    }

    @Test
    public void shareOpensAChooserOfPlainText() {
        activity.imgShare.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent it wraps in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Download Ear Pro ", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsButtonOpensSettings() {
        activity.imgSetti.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Starting the settings activity from the very intent that was sent checks that this
        // intent really opens it with its title.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertEquals("Settings", settings.getTitle().toString());
    }

    @Test
    public void unpluggingTheHeadsetTurnsTheMicOff() {
        audioManager.setWiredHeadsetOn(true);
        activity.imgMic.performClick();
        // A plug broadcast with state 1 leaves the mic on; only state 0 switches it off.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.is_mic_on);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.is_mic_on);
        assertEquals(R.drawable.turn_f, imageOf(activity.imgMic));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track().getPlayState());
    }

    @Test
    public void waveformCaptureIsDrawnAcrossTheView() {
        Visualizer visualizer = ReflectionHelpers.getField(activity, "mVisualizer");
        ShadowVisualizer shadow = Shadow.extract(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // (byte) 128 is stored as -128, but onDraw masks each byte with 0xFF, so it reads
                // as 128, the middle line.
                Arrays.fill(waveform, (byte) 128);
                waveform[waveform.length - 1] = (byte) 255;
                return Visualizer.SUCCESS;
            }
        });
        // The capture goes to the app's own capture listener, which passes it on to the view.
        shadow.triggerDataCapture();
        VisualizerView view = activity.findViewById(R.id.visulizer);
        // A one-element array lets the anonymous Canvas hand its captured points back to the test.
        float[][] lines = new float[1][];
        view.draw(new Canvas() {
            @Override
            public void drawLines(float[] points, int offset, int count, Paint paint) {
                lines[0] = Arrays.copyOfRange(points, offset, offset + count);
            }
        });
        float[] points = lines[0];
        // The view draws one segment fewer than it has samples, four floats each.
        assertEquals(visualizer.getCaptureSize() - 1, points.length / 4);
        assertEquals(0f, points[0], 0f);
        assertEquals(view.getHeight() / 2f, points[1], 0f);
        assertEquals(view.getWidth(), points[points.length - 2], 0.01f);
        // The last sample is 255, so its y is half - 127 * half / 128.
        assertEquals(view.getHeight() / 2f * (1 - 127 / 128f), points[points.length - 1], 0.01f);
    }

    @Test
    public void backReleasesTrackAndDestroyReleasesEverything() throws InterruptedException {
        AudioRecord recorder = ReflectionHelpers.getField(activity, "recorder");
        activity.is_mic_on = true;
        activity.onBackPressed();
        assertFalse(activity.is_mic_on);
        assertNull(track());
        assertTrue(activity.isFinishing());
        // The one-second timer still fires after back.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The test has not set over yet, so the audio thread's end below comes from the app's own
        // teardown and not from the test microphone throwing.
        controller.pause().stop().destroy();
        assertNull(activity.equalizer);
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        // The audio thread ends and lets the microphone go.
        micThread.join(5000);
        assertFalse(micThread.isAlive());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    }

    @Test
    public void bandLabelsAreWholeHertzOrKilohertz() {
        // Values are milliHz. 999 is under one hertz and gives an empty string. 999999 is 999 Hz.
        // 3600000, 3.6 kHz, is cut to 3kHz.
        assertEquals("30Hz-120Hz", activity.formatBandLabel(new int[]{30000, 120000}));
        assertEquals("", activity.milliHzToString(999));
        assertEquals("999Hz", activity.milliHzToString(999999));
        assertEquals("3kHz", activity.milliHzToString(3600000));
    }

    @Test
    public void buttonAdsShowFromTheSecondTapAndAClosedAdLoadsTheNext() {
        CountingAd ad = new CountingAd(activity);
        activity.imgSetti.performClick();
        assertEquals(0, ad.shows);
        activity.imgSetti.performClick();
        // show() here marks the ad unloaded and calls the listener at once. The app's onAdClosed
        // then loads the next ad, which is the one load counted.
        assertEquals(1, ad.shows);
        assertEquals(1, ad.loads);
        assertTrue(ad.isLoaded());
    }
}
