/*
 * Draws a water-filled shape: each frame clips the canvas to a circle or square inset by the
 * border width, paints the optional behind wave and then the front wave as filled paths under a
 * sine surface, and strokes the border last outside the clip. Every setter stores its value and
 * invalidates, so the next onDraw picks it up; WaveHelper only changes the shift.
 */
package com.lorrotro.lorrotro.Controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle or square filled with water up to the water level, its surface a moving sine wave drawn
 * in front of a second, shifted wave ("behind line"), inside a border.
 */
public class WaveView extends View {

    public enum ShapeType { CIRCLE, SQUARE }

    private ShapeType shapeType = ShapeType.CIRCLE;
    /**
     * Share of the height under water: 0.5 puts the still surface at mid-height, 1 at the top.
     */
    private float waterLevelRatio = 0.5f;
    private float waveShiftRatio = 0f;
    private boolean showBehindLine;
    /**
     * Colors are ARGB ints; the low alpha of both lets the behind wave show through the front one.
     */
    private int behindWaveColor = 0x2890caf9;
    private int frontWaveColor = 0x3c64b5f6;
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final Path wave = new Path();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setBorder(int width, int color) {
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        invalidate();
    }

    public void setShowBehindLine(boolean showBehindLine) {
        this.showBehindLine = showBehindLine;
        invalidate();
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        this.behindWaveColor = behindWaveColor;
        this.frontWaveColor = frontWaveColor;
        invalidate();
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = waterLevelRatio;
        invalidate();
    }

    /** The phase of the wave, 0 to 1 of its length; WaveHelper animates it. */
    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), border = borderPaint.getStrokeWidth();
        clip.reset();
        if (shapeType == ShapeType.CIRCLE) {
            // The clip is inset by the whole stroke width so the water stays inside the border
            // drawn later.
            clip.addCircle(w / 2, h / 2, Math.min(w, h) / 2 - border, Path.Direction.CW);
        } else {
            clip.addRect(border, border, w - border, h - border, Path.Direction.CW);
        }
        canvas.save();
        canvas.clipPath(clip);
        if (showBehindLine) {
            // Drawn first with a quarter-wavelength lead, so the front wave paints over it and the
            // two surfaces never line up.
            drawWave(canvas, behindWaveColor, waveShiftRatio + 0.25f);
        }
        drawWave(canvas, frontWaveColor, waveShiftRatio);
        // Restoring before the border keeps the border itself from being clipped away.
        canvas.restore();
        if (border > 0) {
            if (shapeType == ShapeType.CIRCLE) {
                // A stroke is centered on its path, so a radius of half the size minus half the
                // width puts the outer edge on the view edge: size 100 and border 4 give radius
                // 48, a stroke from 46 to 50, and a clip radius of 46.
                canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2 - border / 2, borderPaint);
            } else {
                canvas.drawRect(border / 2, border / 2, w - border / 2, h - border / 2, borderPaint);
            }
        }
    }

    private void drawWave(Canvas canvas, int color, float shift) {
        float w = getWidth(), h = getHeight();
        // Screen y grows downward, so height 200 and ratio 0.5 give a surface at y 100 rising and
        // falling by 10 pixels (5% of the height).
        float level = h * (1 - waterLevelRatio), amplitude = h * 0.05f;
        wave.reset();
        // The path runs from the bottom-left corner along the surface to the bottom-right corner
        // and is closed, so the fill covers everything under the wave.
        wave.moveTo(0, h);
        // One point per pixel column; x / w makes one full sine period span the width, and shift
        // moves it sideways by that share of a period.
        for (int x = 0; x <= w; x++) {
            wave.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * (x / w + shift)));
        }
        wave.lineTo(w, h);
        wave.close();
        wavePaint.setColor(color);
        canvas.drawPath(wave, wavePaint);
    }
}
