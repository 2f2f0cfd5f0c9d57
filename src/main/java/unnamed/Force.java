package unnamed;

/**
 * A two-dimensional vector in fixed point with 12 fractional bits (1.0 is 4096), used for
 * positions, velocities, normals and forces.
 */
public final class Force {

    /** Components, fixed point. */
    public int x, y;

    /** A zero vector. */
    public Force () {
    }

    /** A vector from raw fixed-point components. */
    public Force (int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** @return The x component in whole pixels. */
    public int x () {
        // The arithmetic shift rounds down, not towards zero: raw 6144 (1.5) gives 1 pixel, and
        // raw -6144 gives -2.
        return x >> 12;
    }

    /** @return The y component in whole pixels. */
    public int y () {
        return y >> 12;
    }

    /** Copy another vector. */
    public void set (Force f) {
        x = f.x;
        y = f.y;
    }

    /** Set both components. */
    public void setXY (int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** this = a - b. */
    public void setDiff (Force a, Force b) {
        x = a.x - b.x;
        y = a.y - b.y;
    }

    /** this -= f. */
    public void sub (Force f) {
        x -= f.x;
        y -= f.y;
    }

    /** Multiply by a plain integer. */
    public void mul (int k) {
        x *= k;
        y *= k;
    }

    /** Divide by a plain integer. */
    public void div (int k) {
        x /= k;
        y /= k;
    }

    /** this += v * s, s in fixed point. */
    public void addScaled (Force v, int s) {
        // The product is taken in long so v.x * s cannot overflow before the shift. For example,
        // v.x = 8192 (2.0) and s = 2048 (0.5) add 4096.
        x += (int)((long)v.x * s >> 12);
        y += (int)((long)v.y * s >> 12);
    }

    /** Turn a unit vector into one of the given fixed-point length (negative reverses it). */
    public void scale (long len) {
        x = (int)((long)x * len >> 12);
        y = (int)((long)y * len >> 12);
    }

    /** @return The length, fixed point. */
    public int length () {
        // The squares carry 24 fractional bits, so their root carries 12. For example, raw (12288,
        // 16384), which is (3, 4), gives 20480, which is 5.
        return (int)sqrt ((long)x * x + (long)y * y);
    }

    /** Make this a unit vector (length 4096); a zero vector stays zero. */
    public void normalize () {
        int len = length ();
        if (len != 0)
            normalizeWith (len);
    }

    /** Divide by a known fixed-point length, giving a unit vector. */
    public void normalizeWith (int len) {
        // Shifting before dividing keeps 12 fractional bits in the quotient. len must not be 0,
        // since long division by zero throws ArithmeticException.
        x = (int)(((long)x << 12) / len);
        y = (int)(((long)y << 12) / len);
    }

    /** Turn a quarter: (x, y) becomes (-y, x), which points to the right of the vector as seen on screen (y down). */
    public void perp () {
        int t = x;
        x = -y;
        y = t;
    }

    /** @return True if this point lies left of the directed line a-b as seen on screen (y down), i.e. the side opposite to perp(). */
    public boolean isLeftOf (Force a, Force b) {
        return (long)(b.x - a.x) * (y - a.y) - (long)(b.y - a.y) * (x - a.x) < 0;
    }

    /** @return |x| + |y|, an upper bound of the length. */
    public int extent () {
        return Math.abs (x) + Math.abs (y);
    }

    /**
     * Intersect the segments a1-a2 and b1-b2.
     * @param out Receives the crossing point.
     * @return True if the segments cross (end points included).
     */
    public static boolean intersect (Force a1, Force a2, Force b1, Force b2, Force out) {
        long dax = (long)a2.x - a1.x, day = (long)a2.y - a1.y;
        long dbx = (long)b2.x - b1.x, dby = (long)b2.y - b1.y;
        // A zero determinant means the segments are parallel or on one line; both report no
        // crossing.
        long den = dax * dby - day * dbx;
        if (den == 0)
            return false;
        long ex = (long)b1.x - a1.x, ey = (long)b1.y - a1.y;
        // Parameters along a (t) and b (u), both as fractions num / den.
        long tn = ex * dby - ey * dbx;
        long un = ex * day - ey * dax;
        // With den made positive, one range test 0 <= t, u <= den covers both orientations.
        if (den < 0) {
            den = -den;
            tn = -tn;
            un = -un;
        }
        if (tn < 0 || tn > den || un < 0 || un > den)
            return false;
        // Shrink the fraction so the products below stay inside a long.
        while (den > 0x7fffffffL) {
            den >>= 1;
            tn >>= 1;
        }
        if (den == 0)
            den = 1;
        out.x = (int)(a1.x + dax * tn / den);
        out.y = (int)(a1.y + day * tn / den);
        return true;
    }

    /** Integer square root of a non-negative long. */
    static long sqrt (long v) {
        if (v <= 0)
            return 0;
        long r = 0;
        // bit starts at the highest power of four not above v, then the root is built one binary
        // digit per round. For example, v = 10 gives 3.
        long bit = 1L << 62;
        while (bit > v)
            bit >>= 2;
        while (bit != 0) {
            if (v >= r + bit) {
                v -= r + bit;
                r = (r >> 1) + bit;
            } else
                r >>= 1;
            bit >>= 2;
        }
        return r;
    }
}
