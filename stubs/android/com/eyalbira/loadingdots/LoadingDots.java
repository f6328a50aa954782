// Stand-in for the LoadingDots library (com.eyalbira.loadingdots): a busy indicator, drawn here
// as three still grey dots.
package com.eyalbira.loadingdots;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LoadingDots extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoadingDots(Context context) {
        this(context, null);
    }

    public LoadingDots(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingDots(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The colour and dot count are fixed here whatever the layout attributes say, unlike the
        // library, which reads its own attributes for them.
        paint.setColor(Color.GRAY);
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (48 * density));
        setMinimumHeight((int) (16 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 3f;
        float radius = Math.min(step, getHeight()) / 4f;
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, radius, paint);
        }
    }
}
