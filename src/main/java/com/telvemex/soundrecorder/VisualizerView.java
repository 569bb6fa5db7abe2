/*
 * Keeps the last 32 levels passed to receive in a ring buffer and redraws on every call. onDraw
 * starts at the oldest slot, so the bars read from oldest on the left to newest on the right. Each
 * bar's height is its level over MAX_LEVEL, with anything higher clamped to full height.
 */
package com.telvemex.soundrecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the latest sound levels (in dB, as RecordingService measures them) as bars, the newest on
 * the right.
 */
public class VisualizerView extends View {

    private static final int MAX_LEVEL = 90;

    private final int[] mLevels = new int[32];
    private int mNext = 0;
    private final Paint mPaint = new Paint();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFFD32F2F);
    }

    public void receive(int level) {
        mLevels[mNext] = level;
        // mNext always points at the oldest level, the slot the next call overwrites.
        mNext = (mNext + 1) % mLevels.length;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = (float) getWidth() / mLevels.length;
        for (int i = 0; i < mLevels.length; i++) {
            // Starting at mNext walks the ring from oldest to newest. Levels above 90 are drawn as
            // 90.
            int level = Math.min(mLevels[(mNext + i) % mLevels.length], MAX_LEVEL);
            // The bar's top as a share of the height: a level of 45 on a 200-pixel view gives 200
            // * (1 - 0.5) = 100.
            float top = getHeight() * (1 - (float) level / MAX_LEVEL);
            canvas.drawRect(i * barWidth + 1, top, (i + 1) * barWidth - 1, getHeight(), mPaint);
        }
    }
}
