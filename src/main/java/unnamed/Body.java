package unnamed;

/**
 * A rigid body: a shape placed in the world, moving and turning. Lengths are pixels in fixed
 * point (12 fractional bits); velocity is in pixels per time unit, where one world step lasts
 * timeStep / 4096 time units. A body of mass 0 is static.
 */
public class Body {

    /** The body's shape. */
    public Shape shape;

    /** World position of the shape's local origin (the centre of a round shape). */
    public Force position;

    /** Velocity of the centroid, pixels per time unit, fixed point. */
    public Force velocity = new Force ();

    /** Each vertex's movement during one step, turning included; a round shape uses slot 0. */
    public Force[] vertexVelocities;

    /** Angle in radians with 24 fractional bits, kept within -pi..pi. */
    int angle;

    /** Angular velocity in radians per time unit with 24 fractional bits. */
    int spin;

    /** Mass, fixed point; 0 for a static body. */
    int mass;

    /** Velocity and spin that push the body out of a penetration during the current step only. */
    final Force pushVelocity = new Force ();
    /**
     * Cleared by integrate, so the push lasts a single step.
     */
    int pushSpin;

    /** Inverse mass, 2^28 per 1/mass; 0 for a static body. */
    long invMass;

    /** Inverse moment of inertia, 2^32 per 1/(mass * pixel^2); 0 for a static body. */
    long invInertia;

    /** Sine and cosine of the angle, 16 fractional bits. */
    int sin, cos = 65536;

    /** World centroid, the point the body turns about. */
    final Force center = new Force ();

    private final Force[] vertices;
    private final Force[] axes;
    /**
     * Shared buffer for rotate results. toWorld returns it, so callers must copy before the next
     * call.
     */
    private final Force local = new Force ();

    /** Contacts with other bodies kept by this body, with the partner and child indices (indexA << 16 | indexB). */
    Contact[] contacts = new Contact [4];
    /**
     * partners and childKeys run in parallel with contacts and always grow together.
     */
    Body[] partners = new Body [4];
    int[] childKeys = new int [4];
    int contactCount;

    /** pi and 2 pi in radians with 24 fractional bits. */
    static final int PI = 52707179, TWO_PI = 105414357;

    /** Quarter-turn sine table, 1024 steps, 30 fractional bits. */
    private static final int[] SINE = new int [1025];

    static {
        // Rotate (cos, sin) by 2 pi / 4096 per entry.
        long c = 1L << 30, s = 0, dc = 1073740561L, ds = 1647099L;
        // Entry i holds sin(i * 2 pi / 4096) in 30-bit fixed point. The last entry is overwritten
        // below with the exact 1 << 30, because accumulated rounding leaves it slightly off.
        for (int i = 0; i <= 1024; i++) {
            SINE[i] = (int)s;
            // nc is held apart because both new values need the old c and s.
            long nc = c * dc - s * ds >> 30;
            s = s * dc + c * ds >> 30;
            c = nc;
        }
        SINE[1024] = 1 << 30;
    }

    /**
     * @param shape The shape.
     * @param x World x of the shape's local origin, fixed point.
     * @param y World y of the shape's local origin, fixed point.
     * @param mass Mass, fixed point (4096 is 1.0); 0 makes the body static.
     */
    public Body (Shape shape, int x, int y, int mass) {
        this.shape = shape;
        position = new Force (x, y);
        int n = shape.points.length;
        vertices = new Force [n];
        // At least one slot, so refreshVelocities can always write slot 0, even for a shape with
        // no points.
        vertexVelocities = new Force [Math.max (1, n)];
        for (int i = 0; i < n; i++)
            vertices[i] = new Force ();
        for (int i = 0; i < vertexVelocities.length; i++)
            vertexVelocities[i] = new Force ();
        int na = shape.normals == null ? 0 : shape.normals.length;
        axes = new Force [na];
        for (int i = 0; i < na; i++)
            axes[i] = new Force ();
        if (mass > 0) {
            this.mass = mass;
            // 1/mass in 2^28 units. For example, mass 32 << 12 = 2^17 gives 2^23, which is 2^28 /
            // 32.
            invMass = (1L << 40) / mass;
            // The floor of 1 avoids dividing by zero when gyration is 0, as for a single-point
            // shape.
            invInertia = (1L << 56) / Math.max (1, (long)mass * shape.gyration);
        }
        // The centroid, vertices and axes are derived from the given position.
        place ();
    }

    /** @return The world vertices, brought up to date by each step. */
    public Force[] getVertices () {
        return vertices;
    }

    /** @return The world unit edge normals, one per edge. */
    public Force[] getAxes () {
        return axes;
    }

    /**
     * @param p A point in local coordinates.
     * @return The point in world coordinates, in a buffer that the next call overwrites.
     */
    public Force toWorld (Force p) {
        rotate (p, local);
        local.x += center.x;
        local.y += center.y;
        return local;
    }

    /** @return The contact with the other body (both simple shapes), or null. */
    public Contact findContact (Body other) {
        return findChildContact (0, other, 0);
    }

    /** @return The contact between this body's child indexA and the other body's child indexB, or null. */
    public Contact findChildContact (int indexA, Body other, int indexB) {
        int i = slot (other, indexA << 16 | indexB);
        if (i >= 0)
            return contacts[i];
        // The partner stores the pair under the swapped key, so both bodies are searched.
        i = other.slot (this, indexB << 16 | indexA);
        return i >= 0 ? other.contacts[i] : null;
    }

    /**
     * Push the body: velocity += force * timeStep / mass (fixed point values). No effect on a
     * static body.
     */
    public void applyForce (Force force, int timeStep) {
        if (invMass == 0)
            return;
        velocity.x += (int)((long)force.x * timeStep / mass);
        velocity.y += (int)((long)force.y * timeStep / mass);
    }

    /** @return The shape. */
    public Shape getShape () {
        return shape;
    }

    /** @return True for a body of mass 0. */
    public boolean isStatic () {
        return invMass == 0;
    }

    /** @return The world position of the shape's local origin. */
    public Force getPosition () {
        return position;
    }

    /** Index of the contact slot for the partner and key, or -1. */
    int slot (Body other, int key) {
        for (int i = 0; i < contactCount; i++)
            if (partners[i] == other && childKeys[i] == key)
                return i;
        return -1;
    }

    /**
     * Keep the contact for a partner and child pair; null ends it. A contact replaced or ended
     * goes back to the pool.
     */
    void storeContact (Body other, int key, Contact c) {
        int i = slot (other, key);
        if (i >= 0) {
            // The same contact is already stored; releasing it would clear a live contact.
            if (contacts[i] == c)
                return;
            ContactPool.release (contacts[i]);
            if (c != null) {
                contacts[i] = c;
                return;
            }
            // Removal moves the last slot into the hole, so slot order is not kept.
            --contactCount;
            contacts[i] = contacts[contactCount];
            partners[i] = partners[contactCount];
            childKeys[i] = childKeys[contactCount];
            contacts[contactCount] = null;
            partners[contactCount] = null;
            return;
        }
        if (c == null)
            return;
        // Full: the three arrays double together, 4 to 8 to 16.
        if (contactCount == contacts.length) {
            Contact[] nc = new Contact [contactCount * 2];
            Body[] np = new Body [contactCount * 2];
            int[] nk = new int [contactCount * 2];
            System.arraycopy (contacts, 0, nc, 0, contactCount);
            System.arraycopy (partners, 0, np, 0, contactCount);
            System.arraycopy (childKeys, 0, nk, 0, contactCount);
            contacts = nc;
            partners = np;
            childKeys = nk;
        }
        contacts[contactCount] = c;
        partners[contactCount] = other;
        childKeys[contactCount++] = key;
    }

    /** out = R * (p - centroid), the body's rotation applied to a local offset from the centroid. */
    private void rotate (Force p, Force out) {
        long dx = p.x - shape.centroid.x, dy = p.y - shape.centroid.y;
        out.x = (int)(dx * cos - dy * sin >> 16);
        out.y = (int)(dx * sin + dy * cos >> 16);
    }

    /** Move and turn by one step of the given length (push velocities included, then cleared), then refresh the derived state. */
    void integrate (int timeStep) {
        // Adding 2048 rounds to nearest. Velocity 4096 (1 px per unit) with timeStep 4096 moves
        // 4096, which is one pixel.
        center.x += (int)((long)(velocity.x + pushVelocity.x) * timeStep + 2048 >> 12);
        center.y += (int)((long)(velocity.y + pushVelocity.y) * timeStep + 2048 >> 12);
        angle += (int)((long)(spin + pushSpin) * timeStep >> 12);
        pushVelocity.setXY (0, 0);
        pushSpin = 0;
        // A single correction keeps the angle in -pi..pi as long as one step turns it by less than
        // pi.
        if (angle > PI)
            angle -= TWO_PI;
        else if (angle < -PI)
            angle += TWO_PI;
        sin = sine (angle);
        // cos(a) is taken as sin(a + pi/2).
        cos = sine (angle + (PI >> 1));
        // The local origin follows the centroid.
        rotate (ORIGIN, local);
        // The centroid is what moves, so the local origin is rebuilt from it.
        position.x = center.x + local.x;
        position.y = center.y + local.y;
        refresh (timeStep);
    }

    /**
     * Always (0, 0): rotate only reads it.
     */
    private static final Force ORIGIN = new Force ();

    /** Recompute the centroid from the position and the vertices and axes from the angle. */
    final void place () {
        sin = sine (angle);
        cos = sine (angle + (PI >> 1));
        rotate (ORIGIN, local);
        center.x = position.x - local.x;
        center.y = position.y - local.y;
        // A zero step length leaves every vertex velocity at zero.
        refresh (0);
    }

    /** World vertices, axes and each vertex's movement during one step. */
    void refresh (int timeStep) {
        Force[] pts = shape.points;
        for (int i = 0; i < pts.length; i++) {
            Force v = vertices[i];
            rotate (pts[i], v);
            v.x += center.x;
            v.y += center.y;
        }
        Force[] normals = shape.normals;
        for (int i = 0; i < axes.length; i++) {
            Force a = normals[i];
            // Normals are directions, so they are rotated but not shifted by the centroid.
            axes[i].x = (int)((long)a.x * cos - (long)a.y * sin >> 16);
            axes[i].y = (int)((long)a.x * sin + (long)a.y * cos >> 16);
        }
        refreshVelocities (timeStep);
    }

    /** Each vertex's movement during one step of the given length. */
    void refreshVelocities (int timeStep) {
        // A shape with at most one point gets no velocity from turning; only slot 0 is used.
        if (vertices.length <= 1) {
            vertexVelocities[0].x = (int)((long)velocity.x * timeStep >> 12);
            vertexVelocities[0].y = (int)((long)velocity.y * timeStep >> 12);
            return;
        }
        for (int i = 0; i < vertices.length; i++) {
            Force v = vertices[i];
            // Adds spin × lever arm; shifting by 24 drops the spin's fraction and keeps pixel
            // fixed point.
            long wx = velocity.x - ((long)spin * (v.y - center.y) >> 24);
            long wy = velocity.y + ((long)spin * (v.x - center.x) >> 24);
            vertexVelocities[i].x = (int)(wx * timeStep >> 12);
            vertexVelocities[i].y = (int)(wy * timeStep >> 12);
        }
    }

    /** @return The sine of an angle (radians, 24 fractional bits), 16 fractional bits. */
    static int sine (int a) {
        // % keeps the sign of a, so a negative remainder is moved into 0..2 pi.
        long t = (long)a % TWO_PI;
        if (t < 0)
            t += TWO_PI;
        // Position on a 4096-step circle with 16 fractional bits.
        t = (t << 28) / TWO_PI;
        int i = (int)(t >> 16), f = (int)(t & 0xffff);
        long s0 = table (i), s1 = table (i + 1);
        // Interpolates between the 30-bit entries, then shifting by 14 leaves 16 fractional bits.
        return (int)(s0 + ((s1 - s0) * f >> 16) >> 14);
    }

    private static int table (int i) {
        // Wraps index 4096, reached by i + 1 at the end of the circle, back to 0.
        i &= 4095;
        // Quadrant q mirrors or negates the quarter table.
        int q = i >> 10, j = i & 1023;
        switch (q) {
        case 0: return SINE[j];
        case 1: return SINE[1024 - j];
        case 2: return -SINE[j];
        default: return -SINE[1024 - j];
        }
    }
}
