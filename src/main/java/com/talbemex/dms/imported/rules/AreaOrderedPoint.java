package com.talbemex.dms.imported.rules;

import android.graphics.Point;

/**
 * Point ordered by the product of its coordinates.
 */
class AreaOrderedPoint extends Point implements Comparable<Point> {
    AreaOrderedPoint(int x, int y) {
        super();
        this.set(x, y);
    }

    @Override
    public int compareTo(Point p) {
        return x * y - p.x * p.y;
    }
}
