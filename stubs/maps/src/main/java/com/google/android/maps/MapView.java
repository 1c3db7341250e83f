/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a map renderer is not
 * rebuilt here. It draws no tiles, only a plain background with its overlays on top; it keeps a centre and a zoom
 * level (Web Mercator, 256 pixels per tile), places child views at their points, and hands touches and taps to its
 * overlays. The API key is not used.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    private static final int MAX_ZOOM_LEVEL = 21;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final int touchSlop;
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = 1;
    private float downX;
    private float downY;

    public MapView(Context context, String apiKey) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(Color.LTGRAY);
        setWillNotDraw(false);
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public MapController getController() {
        return controller;
    }

    /**
     * The stand-in shows no zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    void setCenter(GeoPoint point) {
        center = point;
        requestLayout();
        invalidate();
    }

    int setZoom(int zoomLevel) {
        zoom = Math.max(1, Math.min(zoomLevel, MAX_ZOOM_LEVEL));
        requestLayout();
        invalidate();
        return zoom;
    }

    /**
     * The pixel of this view where the point lies, written into out (a new Point when out is null).
     */
    Point toPixels(GeoPoint point, Point out) {
        Point pixel = out != null ? out : new Point();
        double worldSize = 256.0 * (1L << zoom);
        pixel.x = (int) Math.round((mercatorX(point) - mercatorX(center)) * worldSize) + getWidth() / 2;
        pixel.y = (int) Math.round((mercatorY(point) - mercatorY(center)) * worldSize) + getHeight() / 2;
        return pixel;
    }

    GeoPoint fromPixels(int x, int y) {
        double worldSize = 256.0 * (1L << zoom);
        double mercatorX = mercatorX(center) + (x - getWidth() / 2) / worldSize;
        double mercatorY = mercatorY(center) + (y - getHeight() / 2) / worldSize;
        double longitude = mercatorX * 360 - 180;
        double latitude = 360 * Math.atan(Math.exp((0.5 - mercatorY) * 2 * Math.PI)) / Math.PI - 90;
        return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }

    private static double mercatorX(GeoPoint point) {
        return (point.getLongitudeE6() / 1E6 + 180) / 360;
    }

    private static double mercatorY(GeoPoint point) {
        double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * A child with MapView.LayoutParams is aligned on its point; any other child sits at the top left.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Point pixel = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                toPixels(params.point, pixel);
                int horizontal = params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vertical = params.alignment & Gravity.VERTICAL_GRAVITY_MASK;
                x = pixel.x - (horizontal == Gravity.CENTER_HORIZONTAL ? width / 2 : horizontal == Gravity.RIGHT ? width : 0);
                y = pixel.y - (vertical == Gravity.CENTER_VERTICAL ? height / 2 : vertical == Gravity.BOTTOM ? height : 0);
            }
            child.layout(x, y, x + width, y + height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Each overlay, topmost first, sees the event; a release close to where the touch started is a tap, handed to
     * the overlays at that point until one handles it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
            GeoPoint point = fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(point, this)) {
                    break;
                }
            }
        }
        return true;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        private final GeoPoint point;
        private final int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
