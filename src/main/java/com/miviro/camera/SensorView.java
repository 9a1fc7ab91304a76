package com.miviro.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 传感器 指南针 带刻度
 *
 */
public class SensorView extends View {


    /**
     * The degress.
     */
    private int degress = 180;
    /**
     * The paint.
     */
    private Paint paint;
    /**
     * The Constant TEXT_SIZE16.
     */
    private static final int TEXT_SIZE16 = 16;
    /**
     * The Constant TEXT_SIZE18.
     */
    private static final int TEXT_SIZE18 = 18;

    /**
     * The density.
     */
    private static float density;

    /**
     * Instantiates a new sensor view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public SensorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint = new Paint();
    }

    /**
     * Sets the degress.
     *
     * @param degress the new degress
     */
    public void setDegress(int degress) {
        this.degress = degress;
    }

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float[] lines = getLines(w, getHeight(), degress);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * density);
        canvas.drawLines(lines, paint);
        // 刻度值，画在每条刻度线下面
        int start = (degress - 30) < 0 ? (degress + 360) : degress;
        start = start - 30;
        int first = start % 10 == 0 ? start : start + 10 - start % 10;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TEXT_SIZE16 * density);
        for (int i = 0; i < 7; ++i) {
            canvas.drawText(String.valueOf((first + i * 10) % 360), lines[i * 4], 90 * density, paint);
        }
        // 当前方向，画在中间上方
        paint.setTextSize(TEXT_SIZE18 * density);
        canvas.drawText(degress + "°", w / 2, 20 * density, paint);
    }

    /**
     * Gets the lines.
     *
     * @param w       the w
     * @param h       the h
     * @param degress the degress
     * @return the lines
     */
    private float[] getLines(float w, float h, int degress) {
        float[] lines = new float[7 * 4];

        int start = (degress - 30) < 0 ? (degress + 360) : degress;
        start = start - 30;
        float dw = w / 60;
        float startlinex = start % 10 == 0 ? (start % 10 * dw) : ((10 - start % 10) * dw);
        for (int i = 0; i < 7; ++i) {
            lines[i * 4] = i * 10 * dw + startlinex;
            lines[i * 4 + 1] = 25 * density;
            lines[i * 4 + 2] = i * 10 * dw + startlinex;
            lines[i * 4 + 3] = 70 * density;
        }
        return lines;
    }

    /**
     * Re draw.
     */
    public void reDraw() {
        invalidate();
    }

    /**
     * Re draw.
     *
     * @param degress the degress
     */
    public void reDraw(int degress) {
        this.degress = degress;
        invalidate();
    }

    public void drawViewfinder() {
        invalidate();
    }
}
