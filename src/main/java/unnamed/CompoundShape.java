package unnamed;

/**
 * Several child shapes on one body. Its points are the children's points in order; the body's
 * vertex and axis arrays hold each child's entries from vertexStart and axisStart on.
 */
public class CompoundShape extends Shape {

    /** The child shapes. */
    public Shape[] children;

    /** Each child's first index in the body's vertex array, plus one entry past the end. */
    public int[] vertexStart;

    /** Each child's first index in the body's axis array, plus one entry past the end. */
    public int[] axisStart;

    /** @param children The child shapes, in the local coordinates of the body. */
    public CompoundShape (Shape[] children) {
        // The base gets all child points in order. Area, centroid, gyration and bounding radius
        // are set below from the children.
        super (concat (children), 0);
        this.children = children;
        int n = children.length;
        vertexStart = new int [n + 1];
        axisStart = new int [n + 1];
        int axes = 0;
        for (int i = 0; i < n; i++) {
            // For example, children with 3 and 4 points give 0, 3, 7; the last entry is the total.
            vertexStart[i + 1] = vertexStart[i] + children[i].points.length;
            axes += children[i].normals == null ? 0 : children[i].normals.length;
            axisStart[i + 1] = axes;
        }
        normals = new Force [axes];
        // Area-weighted centroid and gyration (parallel axis rule).
        long total = 0, cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            Shape c = children[i];
            if (c.normals != null)
                System.arraycopy (c.normals, 0, normals, axisStart[i], c.normals.length);
            total += c.area;
            cx += c.area * c.centroid.x;
            cy += c.area * c.centroid.y;
        }
        area = total;
        // Area-weighted mean of the child centroids.
        centroid.setXY ((int)(cx / total), (int)(cy / total));
        long g = 0;
        int bound = 0;
        Force d = new Force ();
        for (int i = 0; i < n; i++) {
            Shape c = children[i];
            d.setDiff (c.centroid, centroid);
            // Parallel axis: the child's gyration plus its squared offset. d is fixed point, so
            // shifting the square by 12 keeps 12 fractional bits.
            g += c.area * (c.gyration + ((long)d.x * d.x + (long)d.y * d.y >> 12));
            // The farthest reach of any child from the new centroid.
            bound = Math.max (bound, d.length () + c.boundingRadius);
        }
        gyration = Math.max (1, g / total);
        boundingRadius = bound;
    }

    private static Force[] concat (Shape[] children) {
        int n = 0;
        for (int i = 0; i < children.length; i++)
            n += children[i].points.length;
        Force[] all = new Force [n];
        n = 0;
        for (int i = 0; i < children.length; i++) {
            // Same order as vertexStart, so child i's points begin at vertexStart[i].
            System.arraycopy (children[i].points, 0, all, n, children[i].points.length);
            n += children[i].points.length;
        }
        return all;
    }
}
