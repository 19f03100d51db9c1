/*
 * Draws the latest waveform capture as a line across the view. updateVisualizer stores the bytes
 * and invalidates, and onDraw joins each pair of neighbouring samples with one segment, spreads
 * the segments over the full width and scales each byte around the vertical middle.
 */
package com.pelbebex.hear.voices.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View {
    private byte[] mBytes;
    private float[] mPoints;
    private Paint mForePaint = new Paint();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mForePaint.setStrokeWidth(2f);
        mForePaint.setAntiAlias(true);
        mForePaint.setColor(Color.rgb(0, 128, 255));
    }

    // Keeps the latest waveform capture and asks for a redraw.
    public void updateVisualizer(byte[] bytes) {
        mBytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBytes == null || mBytes.length < 2) {
            return;
        }
        // The points buffer is kept between draws and is only grown, with four floats per segment:
        // a 1024-byte capture allocates 4096 floats and draws the first 4092.
        if (mPoints == null || mPoints.length < mBytes.length * 4) {
            mPoints = new float[mBytes.length * 4];
        }
        // Samples are unsigned 8-bit, 128 is the middle line.
        float half = getHeight() / 2f;
        for (int i = 0; i < mBytes.length - 1; i++) {
            mPoints[i * 4] = getWidth() * i / (float) (mBytes.length - 1);
            // With a height of 200, half is 100: byte 255 gives 100 - 127 * 100 / 128, about 0.8,
            // near the top, and byte 0 gives 200, the bottom.
            mPoints[i * 4 + 1] = half - ((mBytes[i] & 0xFF) - 128) * half / 128;
            mPoints[i * 4 + 2] = getWidth() * (i + 1) / (float) (mBytes.length - 1);
            mPoints[i * 4 + 3] = half - ((mBytes[i + 1] & 0xFF) - 128) * half / 128;
        }
        canvas.drawLines(mPoints, 0, (mBytes.length - 1) * 4, mForePaint);
    }
}
