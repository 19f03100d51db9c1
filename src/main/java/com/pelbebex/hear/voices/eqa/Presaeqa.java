/*
 * Shows the preset strings passed in under the "stringList" extra as a single-column list and
 * returns the chosen one to the caller. Tapping a row sets RESULT_OK with that row's "position"
 * and "preset" extras and finishes the activity. Cancel returns the same extras for entry 0 and
 * then calls showAdButton. An interstitial is requested in onCreate and requested again whenever
 * one is closed, so that showAdButton can find a loaded ad.
 */
package com.pelbebex.hear.voices.eqa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pelbebex.hear.voices.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

public class Presaeqa extends AppCompatActivity {
    RecyclerView recyclerView;
    List<String> strings;
    TextView tvCancel;

    public int buttonAdInterval = 2;
    public int buttonAdCount = 1;
    InterstitialAd adIntersFull;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pre_lay);
        recyclerView = findViewById(R.id.recyclerView);
        tvCancel = findViewById(R.id.tvCancel);
        // The caller must put a List<String> under "stringList". The cast is unchecked, and this
        // one list is shared by the adapter and the cancel handler.
        strings = (List<String>) getIntent().getSerializableExtra("stringList");

        // A span count of 1 makes the grid a plain vertical list with one preset per row.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(mLayoutManager);
        PresetAdapter presetAdapter = new PresetAdapter(strings);
        recyclerView.setAdapter(presetAdapter);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("position", 0);
                // Cancel always reports entry 0, so the list must hold at least one string; on an
                // empty list get(0) throws.
                i.putExtra("preset", strings.get(0));
                setResult(RESULT_OK, i);
                finish();
                // finish() only schedules the activity to close, so the ad check below still runs
                // in this click.
                showAdButton();
            }
        });

        adIntersFull = new InterstitialAd(this);
        // The ad unit id is read from the full_id string resource.
        adIntersFull.setAdUnitId(getResources().getString(R.string.full_id));
        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
        // below line is used to load ad request
        adIntersFull.loadAd(adRequestInterstitial);
        // load a fresh interstitial each time one is closed
        adIntersFull.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                adIntersFull.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Adapter over the same list the activity received; each row is a v_it layout whose tvPreset
     * shows one string.
     */
    private class PresetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<String> strings;

        public PresetAdapter(List<String> strings) {
            this.strings = strings;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyHolder(getLayoutInflater().inflate(R.layout.v_it, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final MyHolder myViewHolder = (MyHolder) holder;
            // The index used for the text is the one captured by the click listener below, so a
            // tap returns exactly the string the row shows.
            myViewHolder.tvPreset.setText(strings.get(position));
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent();
                    // These are the same keys the cancel handler uses, so the caller reads both
                    // outcomes the same way.
                    i.putExtra("position", position);
                    i.putExtra("preset", strings.get(position));
                    setResult(RESULT_OK, i);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return strings.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {
            TextView tvPreset;

            public MyHolder(View itemView) {
                super(itemView);
                tvPreset = itemView.findViewById(R.id.tvPreset);
            }
        }
    }
    // shows the interstitial once the click counter reaches the threshold
    private void showAdButton() {
        // With buttonAdCount starting at 1 and buttonAdInterval at 2, the first call only
        // increments it; from the second call on buttonAdCount stays 2, so every later call tries
        // to show the ad.
        if (buttonAdCount == buttonAdInterval) {
            // If no ad has finished loading yet, this attempt shows nothing, and the counter is
            // still set below.
            if (adIntersFull.isLoaded()) {
                adIntersFull.show();
            }
            buttonAdCount = 2;
        } else
            buttonAdCount++;
    }
}
