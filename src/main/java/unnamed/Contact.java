package unnamed;

/**
 * A contact between two bodies (or a body and an edge-chain segment): a unit normal that points
 * from the second body towards the first, and one or two points, each with a depth (positive
 * for penetration, negative for a gap the bodies may still close during the step) and the body
 * whose surface it lies on. The world resolves it with impulses.
 */
public class Contact {

    /** A suppressed contact is neither recomputed nor resolved while it is kept. */
    public boolean suppressed;

    Body bodyA, bodyB;
    int indexA, indexB;

    /** Unit normal, from bodyB towards bodyA. */
    final Force normal = new Force ();

    /** Number of points set, 0 to 2. */
    int count;
    /**
     * At most two points per contact.
     */
    final Force[] points = {new Force (), new Force ()};
    final int[] depths = new int [2];
    final boolean[] onFirst = new boolean [2];

    // Impulse solver state per point: lever arms across the normal and the tangent, effective
    // inverse masses (2^28 units), target normal speed, and accumulated impulses.
    private final long[] rnA = new long [2], rnB = new long [2], rtA = new long [2], rtB = new long [2];
    private final long[] massN = new long [2], massT = new long [2], target = new long [2], bias = new long [2];
    private final long[] sumN = new long [2], sumT = new long [2], sumB = new long [2];

    /** Penetration left uncorrected, and the share of the rest corrected per step (at most a pixel). */
    private static final int SLOP = 1024, BIAS = 1229;

    /**
     * A point-to-point contact between the vertex pointA of bodyA and the vertex pointB of bodyB.
     * The normal runs along the line between them, towards bodyA's centroid; the depth is the
     * overlap along it (negative when the points are apart).
     */
    public Contact (Force pointA, Force pointB, Body bodyA, Body bodyB) {
        init (null, bodyA, 0, bodyB, 0);
        Force d = new Force (), aim = new Force ();
        d.setDiff (pointB, pointA);
        // aim runs from the midpoint of the two points to bodyA's centroid.
        aim.setXY (pointA.x + (d.x >> 1), pointA.y + (d.y >> 1));
        aim.setDiff (bodyA.center, aim);
        int depth = 0;
        // Points under 16 units (1/256 px) apart give no usable direction, so the normal aims at
        // bodyA and the depth stays 0.
        if (d.extent () < 16) {
            normal.set (aim);
        } else {
            normal.set (d);
            // Flipped so the normal points towards bodyA.
            if ((long)normal.x * aim.x + (long)normal.y * aim.y < 0)
                normal.mul (-1);
        }
        normal.normalize ();
        if (d.extent () >= 16)
            depth = (int)((long)d.x * normal.x + (long)d.y * normal.y >> 12);
        setFirstPoint (pointA, depth, true);
    }

    /** A contact with the given normal (from bodyB towards bodyA) and no points yet. */
    public Contact (Force normal, Body bodyA, int indexA, Body bodyB, int indexB) {
        init (normal, bodyA, indexA, bodyB, indexB);
    }

    /** Set the normal (from bodyB towards bodyA; null leaves it) and the bodies with their child indices. */
    public void init (Force normal, Body bodyA, int indexA, Body bodyB, int indexB) {
        if (normal != null)
            this.normal.set (normal);
        this.bodyA = bodyA;
        this.indexA = indexA;
        this.bodyB = bodyB;
        this.indexB = indexB;
    }

    /** Clear everything, for reuse from the pool. */
    public void reset () {
        suppressed = false;
        bodyA = bodyB = null;
        indexA = indexB = 0;
        normal.setXY (0, 0);
        count = 0;
    }

    /** Drop the points. */
    public void clearPoints () {
        count = 0;
    }

    /**
     * @param point The point, copied.
     * @param depth Penetration depth, fixed point; negative for a gap.
     * @param onFirst True if the point lies on the first body's surface.
     */
    public void setFirstPoint (Force point, int depth, boolean onFirst) {
        setPoint (0, point, depth, onFirst);
        // Never lowers the count, so a second point already set is kept.
        if (count < 1)
            count = 1;
    }

    /** Like setFirstPoint, for the second point. */
    public void setSecondPoint (Force point, int depth, boolean onFirst) {
        setPoint (1, point, depth, onFirst);
        // Assumes the first point is already set.
        count = 2;
    }

    private void setPoint (int i, Force point, int depth, boolean first) {
        points[i].set (point);
        depths[i] = depth;
        onFirst[i] = first;
    }

    /**
     * Get ready to resolve: lever arms, effective masses, the normal speed each point aims for
     * (at most closing a gap, else not approaching) and the push-out speed for a penetration.
     */
    void prepare (int timeStep) {
        Body a = bodyA, b = bodyB;
        int nx = normal.x, ny = normal.y;
        for (int i = 0; i < count; i++) {
            // The point midway between the two surfaces.
            long h = (long)depths[i] >> 1;
            if (!onFirst[i]) h = -h;
            long px = points[i].x + (nx * h >> 12), py = points[i].y + (ny * h >> 12);
            long ax = px - a.center.x, ay = py - a.center.y, bx = px - b.center.x, by = py - b.center.y;
            // Lever arm across the normal: the cross product r × n.
            rnA[i] = ax * ny - ay * nx >> 12;
            rnB[i] = bx * ny - by * nx >> 12;
            // Tangent (-ny, nx).
            rtA[i] = ax * nx + ay * ny >> 12;
            rtB[i] = bx * nx + by * ny >> 12;
            long m = a.invMass + b.invMass;
            // The floor of 1 avoids dividing by zero when both bodies are static.
            massN[i] = Math.max (1, m + turn (rnA[i], a) + turn (rnB[i], b));
            massT[i] = Math.max (1, m + turn (rtA[i], a) + turn (rtB[i], b));
            int depth = depths[i];
            // A gap allows exactly enough approach to close it in one step. A 1 px gap (-4096)
            // with timeStep 4096 gives -4096.
            target[i] = depth < 0 ? ((long)depth << 12) / timeStep : 0;
            // SLOP is a quarter pixel; BIAS is about 0.3 of the excess per step. The cap (1 << 24)
            // / timeStep moves at most one pixel per step. Depth 2048 with timeStep 4096 gives
            // 307, about 0.075 px.
            bias[i] = depth > SLOP ? Math.min ((long)(depth - SLOP) * BIAS / timeStep, (1L << 24) / timeStep) : 0;
            // Accumulated impulses start at zero each step.
            sumN[i] = sumT[i] = sumB[i] = 0;
        }
    }

    /** Inverse mass added by turning, 2^28 units, for a lever arm r (fixed point). */
    private static long turn (long r, Body body) {
        // The 12-bit squared lever arm times 2^32-unit invInertia, shifted by 16, is in invMass's
        // 2^28 units.
        return (r * r >> 12) * body.invInertia >> 16;
    }

    /** One round of impulses: friction (at most friction times the normal impulse), then the normal impulse. */
    void solve (int friction) {
        Body a = bodyA, b = bodyB;
        int nx = normal.x, ny = normal.y;
        for (int i = 0; i < count; i++) {
            // Tangent speed, then friction.
            long vt = speed (a.velocity, a.spin, -ny, nx, rtA[i]) - speed (b.velocity, b.spin, -ny, nx, rtB[i]);
            // The friction limit comes from the normal impulse accumulated so far; friction has 12
            // fractional bits.
            long limit = sumN[i] * friction >> 12;
            // The accumulated impulse is clamped, not each round's, so later rounds can take
            // impulse back.
            long s = sumT[i] + (-vt << 28) / massT[i];
            s = Math.max (-limit, Math.min (limit, s));
            long p = s - sumT[i];
            sumT[i] = s;
            push (p, -ny, nx, rtA[i], rtB[i], false);
            // Normal speed, then the normal impulse, never pulling.
            long vn = speed (a.velocity, a.spin, nx, ny, rnA[i]) - speed (b.velocity, b.spin, nx, ny, rnB[i]);
            // Clamping the total at 0 means the bodies are never pulled together.
            s = Math.max (0, sumN[i] + ((target[i] - vn) << 28) / massN[i]);
            p = s - sumN[i];
            sumN[i] = s;
            push (p, nx, ny, rnA[i], rnB[i], false);
        }
    }

    /**
     * One round of push-out impulses on the bodies' push velocities, which move them during this
     * step only, so that correcting a penetration adds no lasting speed.
     */
    void solvePush () {
        Body a = bodyA, b = bodyB;
        int nx = normal.x, ny = normal.y;
        for (int i = 0; i < count; i++) {
            if (bias[i] == 0)
                continue;
            long vn = speed (a.pushVelocity, a.pushSpin, nx, ny, rnA[i]) - speed (b.pushVelocity, b.pushSpin, nx, ny, rnB[i]);
            // Works on push velocities only, so the push-out leaves velocity untouched.
            long s = Math.max (0, sumB[i] + ((bias[i] - vn) << 28) / massN[i]);
            long p = s - sumB[i];
            sumB[i] = s;
            push (p, nx, ny, rnA[i], rnB[i], true);
        }
    }

    /** Speed along (dx, dy) of a point with lever arm r across it, on a body with the given velocity and spin. */
    private static long speed (Force velocity, int spin, int dx, int dy, long r) {
        return ((long)velocity.x * dx + (long)velocity.y * dy >> 12) + ((long)spin * r >> 24);
    }

    /**
     * Apply impulse p (mass times fixed-point speed) along (dx, dy) to bodyA and against it to
     * bodyB, on their velocities or, for a push-out, their push velocities.
     */
    private void push (long p, int dx, int dy, long ra, long rb, boolean out) {
        if (p == 0)
            return;
        apply (bodyA, p, dx, dy, ra, out);
        apply (bodyB, -p, dx, dy, rb, out);
    }

    private static void apply (Body body, long p, int dx, int dy, long r, boolean out) {
        if (body.invMass == 0)
            return;
        long v = p * body.invMass >> 16;
        Force target = out ? body.pushVelocity : body.velocity;
        // The 12-bit direction makes the product 24 bits above the result.
        target.x += round (v * dx, 24);
        target.y += round (v * dy, 24);
        int turn = round ((r * p >> 12) * body.invInertia, 20);
        if (out)
            body.pushSpin += turn;
        else
            body.spin += turn;
    }

    /** v / 2^bits rounded to nearest, halves away from zero, so small impulses carry no bias. */
    private static int round (long v, int bits) {
        // Half of the last kept unit.
        long h = 1L << bits - 1;
        return (int)(v >= 0 ? v + h >> bits : -(-v + h >> bits));
    }
}
