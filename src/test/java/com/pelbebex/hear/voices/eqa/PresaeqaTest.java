/*
 * Checks with Robolectric how Presaeqa answers its caller. Each test opens it with three preset
 * names in the "stringList" extra, taps either a row or the cancel view, and expects the activity
 * to finish with RESULT_OK and the chosen "position" and "preset" extras.
 */
package com.pelbebex.hear.voices.eqa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelbebex.hear.voices.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PresaeqaTest {
    private Presaeqa activity;
    private RecyclerView list;

    @Before
    public void open() {
        Intent intent = new Intent().putExtra("stringList", new ArrayList<>(Arrays.asList("Normal", "Jazz", "Rock")));
        // setup() takes the activity through create, start, resume and visible, so the list rows
        // exist as children before a test reads them.
        activity = Robolectric.buildActivity(Presaeqa.class, intent).setup().get();
        list = activity.findViewById(R.id.recyclerView);
    }

    private void assertAnswer(int position, String preset) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The -1 default makes a missing position extra fail here instead of passing as 0.
        assertEquals(position, shadow.getResultIntent().getIntExtra("position", -1));
        assertEquals(preset, shadow.getResultIntent().getStringExtra("preset"));
    }

    @Test
    public void tappedRowAnswersItsPreset() {
        assertEquals(3, list.getChildCount());
        assertEquals("Jazz", ((TextView) list.getChildAt(1)).getText().toString());
        list.getChildAt(2).performClick();
        assertAnswer(2, "Rock");
    }

    @Test
    public void cancelAnswersTheFirstPreset() {
        activity.findViewById(R.id.tvCancel).performClick();
        // Cancelling still answers RESULT_OK, with position 0 and the first name in the list.
        assertAnswer(0, "Normal");
    }
}
