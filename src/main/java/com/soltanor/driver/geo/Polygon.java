package com.soltanor.driver.geo;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed polygon (the last vertex joins the first) with an even-odd point-in-polygon test.
 */
public class Polygon {

    private final List<Point> vertices;

    private Polygon(List<Point> vertices) {
        this.vertices = vertices;
    }

    public static Builder Builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<Point> vertices = new ArrayList<>();

        public Builder addVertex(Point point) {
            vertices.add(point);
            return this;
        }

        public Polygon build() {
            return new Polygon(new ArrayList<>(vertices));
        }
    }

    /**
     * Casts a ray from the point towards +x and counts the edges it crosses: an odd count means
     * inside.
     */
    public boolean contains(Point point) {
        boolean inside = false;
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            Point a = vertices.get(i);
            Point b = vertices.get(j);
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < a.x + (b.x - a.x) * (point.y - a.y) / (b.y - a.y)) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    public String toString() {
        return "Polygon" + vertices;
    }
}
