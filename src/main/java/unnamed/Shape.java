package unnamed;

/**
 * A convex polygon or, with a single point, a round shape, in local coordinates (fixed point,
 * 12 fractional bits). The polygon's vertices may run either way round; a round shape's point
 * should be (0, 0) so that the body position is its centre.
 */
public class Shape {

    /** Local vertices; one point means a round shape. */
    public Force[] points;

    /** Radius of a round shape, fixed point. */
    public int radius;

    /** Local centre of area, about which the body turns. */
    public Force centroid = new Force ();

    /** Largest distance of the outline from the centroid, fixed point. */
    public int boundingRadius;

    /** Local unit edge normals, one per edge (none for a round shape). */
    Force[] normals;

    /** Area in (1/32 pixel) squared units. */
    long area;

    /** Second moment of area about the centroid divided by the area: pixels squared, fixed point. */
    long gyration;

    /**
     * @param points Local vertices of a convex polygon, or one point for a round shape.
     * @param radius The radius of a round shape (fixed point); 0 for a polygon.
     */
    public Shape (Force[] points, int radius) {
        this.points = points;
        this.radius = radius;
        int n = points.length;
        if (n == 1) {
            centroid.set (points[0]);
            // Shifting by 7 gives 1/32 pixel units, and 355/113 approximates pi. For example,
            // radius 4096 (1 px) gives r = 32 and area 3216. Radii below 128 would give 0, so the
            // minimum is 1.
            long r = radius >> 7;
            area = Math.max (1, r * r * 355 / 113);
            // A disc's gyration is r^2 / 2. For example, radius 4096 gives 2048, which is 0.5 px
            // squared.
            gyration = ((long)radius * radius >> 12) / 2;
        } else {
            computeMass ();
            // Two points form a single edge. A second, closing edge would only repeat it reversed.
            int edges = n == 2 ? 1 : n;
            normals = new Force [edges];
            for (int i = 0; i < edges; i++) {
                Force a = new Force ();
                a.setDiff (points[(i + 1) % n], points[i]);
                a.normalize ();
                // Normal i belongs to the edge from point i to point i + 1.
                a.perp ();
                normals[i] = a;
            }
        }
        Force d = new Force ();
        for (int i = 0; i < n; i++) {
            d.setDiff (points[i], centroid);
            boundingRadius = Math.max (boundingRadius, d.length ());
        }
        // A round shape's point is its centroid, so the loop leaves 0 and the radius alone gives
        // the reach. Polygons pass radius 0.
        boundingRadius += radius;
    }

    /** Area, centroid and gyration of the polygon, in 1/32 pixel units so the products fit a long. */
    private void computeMass () {
        int n = points.length;
        long sa = 0, sx = 0, sy = 0;
        long ox = points[0].x, oy = points[0].y;
        for (int i = 0; i < n; i++) {
            Force p = points[i], q = points[(i + 1) % n];
            // Subtraction binds tighter than the shift. Coordinates relative to the first point,
            // in 1/32 pixel units, keep the cross products inside a long.
            long x0 = p.x - ox >> 7, y0 = p.y - oy >> 7, x1 = q.x - ox >> 7, y1 = q.y - oy >> 7;
            long c = x0 * y1 - x1 * y0;
            sa += c;
            sx += c * (x0 + x1);
            sy += c * (y0 + y1);
        }
        if (sa == 0) {
            // Degenerate (two points or collinear): the mean of the points, a thin rod.
            long mx = 0, my = 0;
            for (int i = 0; i < n; i++) { mx += points[i].x; my += points[i].y; }
            centroid.setXY ((int)(mx / n), (int)(my / n));
            Force d = new Force ();
            long g = 0;
            for (int i = 0; i < n; i++) {
                d.setDiff (points[i], centroid);
                g += (long)d.x * d.x + (long)d.y * d.y >> 12;
            }
            // For two points at distance L from their mean, g / n = L^2, and dividing by 3 gives
            // L^2 / 3, the gyration of a uniform rod of half-length L.
            gyration = Math.max (1, g / n / 3);
            // A degenerate shape still gets a positive area.
            area = 1;
            return;
        }
        // Centroid = sum / (3 * signed double area); the sign cancels.
        centroid.setXY ((int)(ox + (sx << 7) / (3 * sa)), (int)(oy + (sy << 7) / (3 * sa)));
        // sa is twice the signed area, and its sign only reflects the winding.
        area = Math.abs (sa) / 2;
        long cx = centroid.x, cy = centroid.y, si = 0;
        for (int i = 0; i < n; i++) {
            Force p = points[i], q = points[(i + 1) % n];
            long x0 = p.x - cx >> 7, y0 = p.y - cy >> 7, x1 = q.x - cx >> 7, y1 = q.y - cy >> 7;
            long c = x0 * y1 - x1 * y0;
            si += c * (x0 * x0 + x0 * x1 + x1 * x1 + y0 * y0 + y0 * y1 + y1 * y1);
        }
        // I / A = si / (6 * sa) in (1/32 px)^2; one pixel squared is 1024 of those, so times 4
        // gives pixels squared with 12 fractional bits.
        gyration = Math.max (1, si * 4 / (6 * sa));
    }

    /** @return The radius, fixed point. */
    public int getRadius () {
        return radius;
    }
}
