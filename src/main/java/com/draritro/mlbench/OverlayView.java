/*
 * A view that hands its drawing to registered callbacks: each draw pass gives the canvas to every
 * callback in the order they were added, so later ones paint over earlier ones. No callback is
 * ever removed.
 */
package com.draritro.mlbench;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public class OverlayView extends View {

    private final List<DrawCallback> callbacks = new LinkedList<DrawCallback>();

    public OverlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void addCallback(DrawCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public synchronized void draw(Canvas canvas) {
        for (DrawCallback callback : callbacks) {
            callback.drawCallback(canvas);
        }
    }

    public interface DrawCallback {
        void drawCallback(Canvas canvas);
    }
}
