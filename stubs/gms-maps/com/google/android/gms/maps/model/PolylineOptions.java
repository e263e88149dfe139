/*
 * Stand-in for the Google Maps PolylineOptions: the points, width and colour of a line to add to
 * the GoogleMap stand-in.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private float width;
    private int color;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    List<LatLng> getPoints() {
        return points;
    }

    float getWidth() {
        return width;
    }

    int getColor() {
        return color;
    }
}
