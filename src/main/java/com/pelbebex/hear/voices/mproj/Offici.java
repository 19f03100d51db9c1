/*
 * Routes microphone audio to the headphones in real time, with a volume bar, five equalizer
 * sliders with presets, noise suppression, echo cancellation, and interstitial ads gated by call
 * counters. onCreate builds the views and a first 44100 Hz track and equalizer, which set up the
 * sliders and preset labels. It then starts a background thread that finds a working recorder,
 * swaps in a track and equalizer matching its format, and copies bytes until the volatile
 * isRunning flag goes false. The mic button and headset receiver only play or pause the track;
 * back and onDestroy clear the flag, so the thread stops and releases the recorder.
 */
package com.pelbebex.hear.voices.mproj;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.Equalizer;
import android.media.audiofx.NoiseSuppressor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelbebex.hear.voices.R;
import com.pelbebex.hear.voices.custom.VisualizerView;
import com.pelbebex.hear.voices.eqa.Presaeqa;
import com.pelbebex.hear.voices.setti.SettingsActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;


/**
 * The UI thread and the audio thread share track, recorder and equalizer through plain fields;
 * isRunning is the only field marked volatile, and it is what the copy loop polls.
 */
public class Offici extends AppCompatActivity {
    /**
     * Each Count starts at 1 and runs up to its Interval, where an interstitial is offered and the
     * count returns to 1.
     */
    public int volumeAdInterval = 4, volumeAdCount = 1, equalizerAdInterval = 35, equalizerAdCount = 1,
            buttonAdInterval = 2, buttonAdCount = 1;
    /**
     * is_mic_on only tracks whether the user asked for playback; the copy thread keeps running
     * whatever its value, and the button pauses or plays the track.
     */
    boolean is_mic_on = false, is_record_on = false;
    AudioManager audioManager = null;
    private AudioRecord recorder = null;
    private AudioTrack track = null;
    private Thread myThread, myThreadRecording;


    /**
     * Minimum recorder buffer for 8000 Hz, stereo, 16-bit, computed in initScreenViews; it sizes
     * buffer and is the byte count read per loop pass.
     */
    private int minBufferSize;
    /**
     * Read by the copy loop on the background thread and cleared on the UI thread, so volatile
     * makes the stop visible to the loop.
     */
    private volatile boolean isRunning = false;

    private static final String TAG = "Offici";
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
    private static final int TRACK_CHANNELS = AudioFormat.CHANNEL_OUT_STEREO;


    private VisualizerView myVisulizer;
    /**
     * Holds one block of recorded bytes; its length stays equal to minBufferSize because each pass
     * reallocates it at the same length.
     */
    byte[] buffer;
    /**
     * Order matters: findAudioRecord tries these rates from first to last and keeps the first one
     * that initialises.
     */
    private static int[] mSampleRates = new int[]{SAMPLERATE, 11025, 22050, 44100};

    MediaRecorder mediaRecorder;
    String AudioSavePathInDevice = "";
    String RandomAudioFileName = "ABCDEFGHIJKLMNOP";
    Random random;

    List<String> stringList = new ArrayList<>();
    AdView mAdView;
    InterstitialAd adIntersFull;
    AdRequest adRequest;


    @Override
    public void onBackPressed() {
        // The audio thread's loop ends once isRunning is false, and that thread then stops and
        // releases the recorder; the track is stopped and released here on the UI thread.
        super.onBackPressed();
        is_mic_on = false;
        isRunning = false;
        imgMic.setImageDrawable(getResources().getDrawable(R.drawable.turn_f));
        if (track != null) {
            try {
                track.stop();
            } catch (Exception e) {

            }
            track.release();
            track = null;
        }
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mino_lay);

        // The stream is muted first; initScreenViews later raises it to 7, so the volume seekbar
        // in callClickListeners starts from that value.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioManager.setMode(AudioManager.MODE_NORMAL);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        // The receiver must exist before onResume registers it, and onDestroy unregisters the same
        // instance.
        myReceiver = new MusicIntentReceiver();

        // Hardware volume keys act on the voice call stream, while the seekbar and the track use
        // the music stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);


        myVisulizer = findViewById(R.id.visulizer);

        initScreenViews();
        // Must run after initScreenViews, because it reads views and audioManager that
        // initScreenViews sets up.
        callClickListeners();


        MobileAds.initialize(this);


        mAdView = findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // A single interstitial is shared by all three ad counters; each one shows it only if
        // isLoaded is true at that moment.
        adIntersFull = new InterstitialAd(this);
        adIntersFull.setAdUnitId(getResources().getString(R.string.full_id));
        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
        adIntersFull.loadAd(adRequestInterstitial);

        // Reloads after each close, so the next counter turn can find a loaded ad.
        adIntersFull.setAdListener(new AdListener() {
            public void onAdClosed() {
                adIntersFull.loadAd(new AdRequest.Builder().build());
            }


        });


    }


    private void showAdButton() {
        // Same counter scheme as showAdEqualizer: with buttonAdInterval = 2, an ad is offered on
        // every second call.
        if (buttonAdCount == buttonAdInterval) {
            if (adIntersFull.isLoaded()) {
                adIntersFull.show();
            }
            buttonAdCount = 1;
        } else if (buttonAdCount != buttonAdInterval) {
            buttonAdCount++;
        }
    }

    private void showAdEqualizer() {
        // Counts calls from 1 up to equalizerAdInterval. With equalizerAdInterval = 35, an
        // interstitial is offered on every 35th call. The seekbar listeners call this on every
        // progress change, including changes made by setProgress in equalizerApply.
        if (equalizerAdCount == equalizerAdInterval) {
            if (adIntersFull.isLoaded()) {
                adIntersFull.show();
            }
            equalizerAdCount = 1;
        } else if (equalizerAdCount != equalizerAdInterval) {
            equalizerAdCount++;
        }
    }

    public void showAdVolume() {
        // Same counter scheme as showAdEqualizer: with volumeAdInterval = 4, an ad is offered on
        // every fourth volume change. The counter resets even when no ad is loaded, so that turn
        // is skipped, not retried.
        if (volumeAdCount == volumeAdInterval) {
            if (adIntersFull.isLoaded()) {
                adIntersFull.show();
            }
            volumeAdCount = 1;
        } else if (volumeAdCount != volumeAdInterval) {
            volumeAdCount++;
        }
    }

    /**
     * Registration happens on every resume, and the only unregister call is in onDestroy.
     */
    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myReceiver, filter);
        super.onResume();
    }

    /**
     * Created in onCreate; see MusicIntentReceiver for how plug and unplug events change playback.
     */
    private MusicIntentReceiver myReceiver;


    ToggleButton toggleNoiseSuppressor, toggleEchoCanceler;
    NoiseSuppressor mNoiseSuppressor;
    AcousticEchoCanceler mAcousticEchoCanceler;

    ImageView imgMic, imgShare, imgSetti, imgEqualizer;
    SeekBar seekbarVolume;
    TextView tv1, tv2, tv3, tv4, tv5;
    SeekBar sb60, sb230, sb910, sb3600, sb14000;
    TextView tvPresets, tvPro;
    RelativeLayout rlEqualiser;

    /**
     * Finds all views and builds a first 44100 Hz stereo track and equalizer, which exist so
     * initEqualizer can read band ranges and presets. It then starts the audio thread, which
     * replaces both with a pair matching the recorder. A one-second timer pauses the track, and
     * the music volume is set to 7.
     */
    private void initScreenViews() {

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        //this code to initialise the views

        imgMic = findViewById(R.id.imgMic);
        imgEqualizer = findViewById(R.id.imgEqualizer);
        seekbarVolume = findViewById(R.id.seekbarVolume);
        rlEqualiser = findViewById(R.id.rlEqualiser);
        tvPresets = findViewById(R.id.tvPresets);
        sb60 = findViewById(R.id.sb60);
        sb230 = findViewById(R.id.sb230);
        sb910 = findViewById(R.id.sb910);
        sb3600 = findViewById(R.id.sb3600);
        sb14000 = findViewById(R.id.sb14000);
        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);
        tv4 = findViewById(R.id.tv4);
        tv5 = findViewById(R.id.tv5);
        imgShare = findViewById(R.id.sharic);
        imgSetti = findViewById(R.id.settingsId);
        toggleNoiseSuppressor = findViewById(R.id.togg);
        toggleEchoCanceler = findViewById(R.id.toggl);

        random = new Random();


        try {
            int bufferSize = AudioTrack.getMinBufferSize(44100,
                    TRACK_CHANNELS,
                    AudioFormat.ENCODING_PCM_16BIT);

            // getMinBufferSize returns a negative error code when the format is unsupported, so
            // the track is built only for a positive size, at twice that size.
            if (bufferSize > 0) {
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        44100,
                        TRACK_CHANNELS,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize * 2,
                        AudioTrack.MODE_STREAM);

                // The track plays briefly so it is running while the equalizer attaches; the timer
                // below pauses it again.
                track.play();


                // Priority 0 on the track's session; the slider listeners and equalizerApply all
                // go through this field, so they act on whichever equalizer it holds when called.
                equalizer = new Equalizer(0, track.getAudioSessionId());
                equalizer.setEnabled(true);

                initEqualizer();
            }
        } catch (Exception e) {

            // Any failure in creating the track, the equalizer or the slider setup releases
            // whatever of them exists, and the rest of startup still runs.
            release();
        }

        // Computed for the 8000 Hz stereo 16-bit format, not for the format findAudioRecord ends
        // up choosing; the loop reads this many bytes per pass.
        minBufferSize = AudioRecord.getMinBufferSize(SAMPLERATE, RECORDER_CHANNELS, AUDIO_ENCODING);
        buffer = new byte[minBufferSize];

        isRunning = true;
        // The flag is passed by value and only logged in runRunnable; the loop itself polls the
        // field, so later changes still stop it.
        runThread(isRunning);


        // After one second this pauses whatever track the field holds then, which may already be
        // the one the audio thread made. Sound therefore stays off until the mic button calls
        // play.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                if (track != null) track.pause();
            }
        }.start();


        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);


    }


    Equalizer equalizer;

    /**
     * Attaches the waveform listener to mVisualizer at the largest capture size; findAudioTrack
     * must create mVisualizer before calling this.
     */
    private void setupVisualizerFxAndUI() {
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // The capture rate is half the maximum, and only waveform data is requested (waveform
        // true, FFT false), so onFftDataCapture is never fed. Each waveform capture is passed
        // straight to the custom view.
        mVisualizer.setDataCaptureListener(
                new Visualizer.OnDataCaptureListener() {
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                        myVisulizer.updateVisualizer(bytes);
                    }

                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    }
                }, Visualizer.getMaxCaptureRate() / 2, true, false);
    }

    /**
     * Tears down the equalizer, then the track, and nulls both fields so later null checks skip
     * them. It is called by onDestroy, by the startup catch, and by findAudioTrack before it
     * builds a new pair.
     */
    public void release() {

        // Listeners are cleared and the effect is disabled before release, so no callback reaches
        // a released equalizer.
        if (equalizer != null) {
            equalizer.setEnabled(false);
            equalizer.setEnableStatusListener(null);
            equalizer.setControlStatusListener(null);
            equalizer.release();
            equalizer = null;
        }

        if (track != null) {
            try {
                // stop throws IllegalStateException on a track that never initialised; it is
                // swallowed so release still runs.
                track.stop();
            } catch (Exception e) {

            }
            track.release();
            track = null;
        }


    }

    private void callClickListeners() {

        // Requires a wired headset or Bluetooth A2DP output. Otherwise a toast is shown and the
        // state does not change; when an output is present, each click flips between playing and
        // pausing the track.
        imgMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!audioManager.isWiredHeadsetOn() && (!audioManager.isBluetoothA2dpOn())) {
                    Toast.makeText(Offici.this, "Please plugin headset", Toast.LENGTH_SHORT).show();
                } else if (is_mic_on == false) {
                    is_mic_on = true;
                    imgMic.setImageDrawable(getResources().getDrawable(R.drawable.turn_n));

                    // Only the track is resumed; the recorder keeps running on the audio thread
                    // whether or not the track is playing.
                    if (track != null) track.play();
                    showAdButton();


                } else if (is_mic_on == true) {
                    is_mic_on = false;
                    imgMic.setImageDrawable(getResources().getDrawable(R.drawable.turn_f));
                    if (track != null) track.pause();
                }
            }
        });

        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();

            }
        });


        // The ad counter advances after the settings activity has been started.
        imgSetti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Offici.this, SettingsActivity.class));
                showAdButton();

            }
        });

        toggleNoiseSuppressor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NoiseSuppressor.create returns null where the device lacks the effect. The
                // effect binds to the recorder's session, so it is made once the audio thread has
                // set recorder, and then only switched.
                if (mNoiseSuppressor == null && recorder != null)
                    mNoiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
                if (toggleNoiseSuppressor.isChecked() && mNoiseSuppressor != null) {
                    mNoiseSuppressor.setEnabled(true);
                    showAdButton();

                } else if (mNoiseSuppressor != null) {
                    mNoiseSuppressor.setEnabled(false);
                }
            }
        });

        // Built the same way as the noise suppressor: the effect is created once recorder exists
        // and is then only switched. Here the ad counter advances on every check, even when the
        // device gives no effect.
        toggleEchoCanceler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mAcousticEchoCanceler == null && recorder != null)
                    mAcousticEchoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if (toggleEchoCanceler.isChecked()) {
                    if (mAcousticEchoCanceler != null) {
                        mAcousticEchoCanceler.setEnabled(true);
                    }
                    showAdButton();

                } else if (mAcousticEchoCanceler != null) {
                    mAcousticEchoCanceler.setEnabled(false);
                }
            }
        });


        // The bar's range is the device's music stream volume steps, so progress maps one-to-one
        // onto volume levels.
        seekbarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        int curr = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekbarVolume.setProgress(curr);

        // Every progress change, including drags, sets the volume at once and advances the volume
        // ad counter.
        seekbarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                showAdVolume();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }


    /**
     * Opens the system chooser with a plain text ACTION_SEND intent carrying a fixed message.
     */
    private void shareApp() {


        String shareBody = "Download Ear Pro ";


        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Download Ear Pro"));

    }


    /**
     * Tries the store app's details page for this package, and falls back to the web page when no
     * activity handles the first intent.
     */
    private void rateApp() {
        String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Defaults until initEqualizer copies the device's band level range (in millibels) into them;
     * every slider mapping uses these two values.
     */
    int min_level = 0;
    int max_level = 100;

    /**
     * Runs only when the startup equalizer exists. It sets each slider to 0..100, reads the level
     * range, fills stringList with preset names, applies preset 0, and installs one listener per
     * slider for band indices 0 to 4.
     */
    public void initEqualizer() {

        if (equalizer != null) {
            sb60.setMax(100);
            sb230.setMax(100);
            sb910.setMax(100);
            sb3600.setMax(100);
            sb14000.setMax(100);

            // Index 0 is the lowest allowed band level and index 1 the highest.
            short[] band_range = equalizer.getBandLevelRange();
            min_level = band_range[0];
            max_level = band_range[1];

            // Presets are added in index order, so a position in stringList equals the preset
            // number that equalizerApply passes to usePreset.
            for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
                stringList.add(equalizer.getPresetName(i));

            }

            equalizerApply(0);
            // get(0) throws if the device reports no presets; that throw reaches the startup
            // catch, which then calls release.
            tvPresets.setText(stringList.get(0));
            // Passes the preset names to the preset screen; its result returns under request code
            // 123 to onActivityResult.
            tvPresets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Offici.this, Presaeqa.class);
                    i.putExtra("stringList", (Serializable) stringList);
                    startActivityForResult(i, 123);
                    showAdButton();

                }
            });

            sb60.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps 0..100 linearly onto the level range. For min -1500 and max 1500,
                    // progress 50 gives -1500 + 3000*50/100 = 0 and progress 75 gives 750.
                    int new_level = min_level + (max_level - min_level) * progress / 100;

                    try {
                        equalizer.setBandLevel((short) 0, (short) new_level);
                    } catch (Exception e) {

                    }
                    for (short i = 0; i < (equalizer.getNumberOfBands()); i++) {

                    }

                    showAdEqualizer();

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Same mapping as the first slider, applied to band 1.
            sb230.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int new_level = min_level + (max_level - min_level) * progress / 100;
                    try {
                        equalizer.setBandLevel((short) 1, (short) new_level);
                    } catch (Exception e) {

                    }
                    showAdEqualizer();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Same mapping, applied to band 2.
            sb910.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int new_level = min_level + (max_level - min_level) * progress / 100;
                    try {
                        equalizer.setBandLevel((short) 2, (short) new_level);
                    } catch (Exception e) {

                    }
                    showAdEqualizer();

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Same mapping, applied to band 3.
            sb3600.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int new_level = min_level + (max_level - min_level) * progress / 100;
                    try {
                        equalizer.setBandLevel((short) 3, (short) new_level);
                    } catch (Exception e) {

                    }
                    showAdEqualizer();

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Same mapping, applied to band 4; the slider's name does not change which band index
            // is written.
            sb14000.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int new_level = min_level + (max_level - min_level) * progress / 100;
                    try {
                        equalizer.setBandLevel((short) 4, (short) new_level);
                    } catch (Exception e) {

                    }
                    showAdEqualizer();

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });


        }


    }


    /**
     * The background thread is the only caller of runRunnable, so recording, track swapping and
     * the copy loop all stay off the UI thread.
     */
    private void runThread(boolean flag) {
        myThread = new Thread(new Runnable() {
            public void run() {
                runRunnable(flag);
            }
        });

        myThread.start();


    }



    /*
    * Creates a playback track in the recorder's rate, channels and encoding, with an equalizer and
    * a visualizer attached.
    *
    * @param track
    * @return AudioTrack, or null if it could not be initialised*/

    public AudioTrack findAudioTrack(AudioTrack track) {
        // A mono recorder gets a mono output track; anything else gets stereo, so the bytes read
        // fit the output's frame layout.
        int channels = recorder.getChannelCount() == 1 ? AudioFormat.CHANNEL_OUT_MONO : TRACK_CHANNELS;
        // Rate and encoding are taken from the recorder, so the track plays the raw bytes without
        // conversion.
        int myBufferSize = AudioTrack.getMinBufferSize(recorder.getSampleRate(),
                channels,
                recorder.getAudioFormat());

        // The track parameter only carries the old value; after release the field is null, and the
        // caller stores the track returned here.
        if (myBufferSize != AudioTrack.ERROR_BAD_VALUE) {
            // The track and equalizer made before, at startup the 44100 Hz pair, are released.
            release();

            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    recorder.getSampleRate(),
                    channels,
                    recorder.getAudioFormat(),
                    myBufferSize,
                    AudioTrack.MODE_STREAM);


            // The slider listeners read the equalizer field, so from now on they act on this one,
            // with the level range still taken from the startup equalizer.
            equalizer = new Equalizer(0, track.getAudioSessionId());
            equalizer.setEnabled(true);


            // The visualizer shares the new track's session and is released in onDestroy; no code
            // path here releases an earlier one.
            mVisualizer = new Visualizer(track.getAudioSessionId());
            setupVisualizerFxAndUI();
            mVisualizer.setEnabled(true);


            // An uninitialised track returns null, so runRunnable logs and skips the copy loop.
            if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
                Log.e(TAG, "AudioTrack Uninit");
                return null;
            }
        }
        // When getMinBufferSize gives ERROR_BAD_VALUE, nothing is rebuilt and the passed-in value
        // comes back unchanged.
        return track;
    }

    /*
 * Copies microphone input to the playback track in a loop.
 *
 * @param isRunning*/

    public void runRunnable(boolean isRunning) {


        Log.e("isRunning", "" + isRunning);
        // recorder is set here on the background thread; the noise and echo toggles create their
        // effects only once it is non-null.
        recorder = findAudioRecord();
        if (recorder == null) {
            Log.e(TAG, "findAudioRecord error");
        } else {
            track = findAudioTrack(track);
            if (track == null) {
                Log.e(TAG, "findAudioTrack error");
            } else {
                // Keeps playback at the recorder's rate, which the track was created with.
                track.setPlaybackRate(recorder.getSampleRate());
                // Both objects must be initialised before the loop starts; if either is not, only
                // a debug line is logged and the recorder is not started.
                if (AudioRecord.STATE_INITIALIZED == recorder.getState() &&
                        AudioTrack.STATE_INITIALIZED == track.getState()) {

                    recorder.startRecording();
                    track.play();


                    // Reads the volatile field, not the parameter; the loop ends only when
                    // onBackPressed or onDestroy sets it false.
                    while (this.isRunning) {

                        // A fresh array each pass means a short read leaves zeros, not stale
                        // samples, in the unread tail.
                        buffer = new byte[buffer.length];
                        recorder.read(buffer, 0, minBufferSize);
                        try {

                            // Writes the whole buffer even when read returned fewer bytes, so a
                            // short read is padded with silence.
                            track.write(buffer, 0, buffer.length);
                        } catch (Exception e) {
                            try {
                                track.pause();
                                track.flush();
                                track.stop();
                                track.release();
                            } catch (Exception e2) {
                                Log.e("track stop", e2.toString());
                                e.printStackTrace();
                            }

                            audioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                    }
                    // Back or onDestroy ended the loop: the microphone is let go.
                    recorder.stop();
                    recorder.release();
                } else {
                    Log.d(TAG, "Init for Recorder and Track failed");
                }
            }
        }
    }


    /*
    * Tries sample rates, encodings and channel layouts until a microphone recorder initialises.
    *
    * @return AudioRecord, or null if none worked*/

    public AudioRecord findAudioRecord() {

        // Tries each combination in the order rate, then 16-bit before 8-bit, then stereo before
        // mono, and returns the first recorder that initialises. For example, if 8000 Hz 16-bit
        // stereo works, no other combination is built.
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO}) {
                    try {
                        Log.e(TAG, "Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        // A combination the device rejects gives ERROR_BAD_VALUE and is skipped
                        // without building a recorder.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            Log.e(TAG, "Found rate " + rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);
                            // A recorder that fails to initialise is not returned, and the search
                            // moves to the next combination.
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                                return recorder;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, rate + "Exception, keep trying.", e);
                    }
                }
            }
        }
        // Reached only when every rate, encoding and channel combination failed; the caller then
        // logs and ends the thread.
        return null;
    }


    private Visualizer mVisualizer;


    /**
     * Expects the two-element milliHertz array from getBandFreqRange and joins both ends with a
     * hyphen.
     */
    public String formatBandLabel(int[] band) {
        return milliHzToString(band[0]) + "-" + milliHzToString(band[1]);
    }

    /**
     * Integer division drops the fraction: 60000 gives "60Hz", 14000000 gives "14kHz", 1500000
     * gives "1kHz", and anything under 1000 gives an empty string.
     */
    public String milliHzToString(int milliHz) {
        if (milliHz < 1000) return "";
        else if (milliHz < 1000000) return (milliHz / 1000) + "Hz";
        else return (milliHz / 1000000) + "kHz";

    }

    /**
     * Applies the preset at position, relabels the five band texts, and moves each slider to match
     * the band levels. Each setProgress fires that slider's listener, which writes the level back
     * and advances the equalizer ad counter.
     */
    void equalizerApply(int position) {

        try {
            // A rejected preset index is ignored, and the labels and sliders still show the
            // current band levels.
            equalizer.usePreset((short) position);
        } catch (Exception er) {

        }

        List<String> bands = new ArrayList<String>();
        // Labels follow the device's band count, but the texts below read indices 0 to 4, so fewer
        // than five bands makes get throw.
        for (short i = 0; i < (equalizer.getNumberOfBands()); i++) {

            bands.add(formatBandLabel(equalizer.getBandFreqRange(i)));

        }

        tv1.setText(bands.get(0));
        tv2.setText(bands.get(1));
        tv3.setText(bands.get(2));
        tv4.setText(bands.get(3));
        tv5.setText(bands.get(4));
        // Assumes a range centred on zero: for -1500..1500, level 0 gives 0*100/3000 + 50 = 50 and
        // level 1500 gives 50 + 50 = 100, the inverse of the listener mapping.
        sb60.setProgress(equalizer.getBandLevel((short) 0) * 100 / (max_level - min_level) + 50);
        sb230.setProgress(equalizer.getBandLevel((short) 1) * 100 / (max_level - min_level) + 50);
        sb910.setProgress(equalizer.getBandLevel((short) 2) * 100 / (max_level - min_level) + 50);
        sb3600.setProgress(equalizer.getBandLevel((short) 3) * 100 / (max_level - min_level) + 50);
        sb14000.setProgress(equalizer.getBandLevel((short) 4) * 100 / (max_level - min_level) + 50);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the copy loop, which then stops and releases the recorder on its own thread.
        isRunning = false;

        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
            } catch (Exception e) {

            }
        }
        // The visualizer and both effects are released before release() frees the equalizer and
        // track.
        if (mVisualizer != null) mVisualizer.release();
        if (mNoiseSuppressor != null) mNoiseSuppressor.release();
        if (mAcousticEchoCanceler != null) mAcousticEchoCanceler.release();
        release();
        // Matches the registration made in onResume.
        unregisterReceiver(myReceiver);
    }


    /**
     * Handles the preset screen's answer: a display name under "preset" and an index under
     * "position", with 0 as the default.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 123 is the code passed to startActivityForResult in initEqualizer.
            if (requestCode == 123) {

                tvPresets.setText(data.getStringExtra("preset"));
                try {
                    // Exceptions from equalizerApply, such as a null equalizer or too few bands,
                    // are swallowed here, so a bad result leaves the screen as it was.
                    equalizerApply(data.getIntExtra("position", 0));
                } catch (Exception e) {

                }

            }


        }
    }

    long timeWhenStopped = 0L;
    boolean is_Equalizer_open = false;
    int flago = 0, flago2 = 0;

    /**
     * Registered for ACTION_HEADSET_PLUG only. Unplugging turns the mic state off and pauses the
     * track; plugging in only logs, so playback restarts only from the mic button.
     */
    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_HEADSET_PLUG)) {
                // The system sends 0 for unplugged and 1 for plugged; -1 means the extra was
                // missing and falls to the default branch.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.e(TAG, "Headset is unplugged");
                        is_mic_on = false;
                        imgMic.setImageDrawable(getResources().getDrawable(R.drawable.turn_f));
                        if (track != null) track.pause();
                        break;
                    case 1:
                        Log.e(TAG, "Headset is plugged");

                        break;
                    default:
                        Log.e(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }


}
