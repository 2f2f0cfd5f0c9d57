package unnamed;

/**
 * The bodies and the terrain, simulated in steps. Lengths are pixels in fixed point (12
 * fractional bits); one step lasts timeStep / 4096 time units, velocities are pixels per time
 * unit and gravity pixels per time unit squared (y grows downwards).
 */
public class World {

    /** World point (whole pixels) shown at (offsetX, offsetY) on screen; GameCanvas sets it each frame. */
    public int originX, originY;

    /** Screen position (pixels) of the origin point, set when the level is built. */
    public int offsetX, offsetY;

    /** Downward acceleration, pixels per time unit squared, fixed point. */
    public int gravity = 1024;

    /** Friction coefficient, fixed point (4096 is 1.0). */
    public int friction = 819;

    /** Impulse rounds per step. */
    private static final int ITERATIONS = 6;

    private final Body[] bodies;

    /** Bodies still in the world, the first ones of the array; a taken tank leaves it. */
    private int bodyCount;
    private final EdgeChain edges;
    private final int timeStep;

    /** Each body's box, swept by its movement during the step. */
    private final int[] minX, minY, maxX, maxY;

    /** Contacts being resolved in the current step. */
    private Contact[] active = new Contact [16];
    private int activeCount;

    private final Force temp = new Force ();

    /**
     * @param bodies The bodies, all of them simulated.
     * @param edges The terrain.
     * @param timeStep Length of one step in time units, fixed point (4096 is 1.0).
     */
    public World (Body[] bodies, EdgeChain edges, int timeStep) {
        this.bodies = bodies;
        // The box arrays keep the full length when tanks leave. Only the first bodyCount entries
        // are used.
        bodyCount = bodies.length;
        this.edges = edges;
        this.timeStep = timeStep;
        int n = bodies.length;
        minX = new int [n];
        minY = new int [n];
        maxX = new int [n];
        maxY = new int [n];
    }

    /** @return The number of bodies. */
    public int getBodyCount () {
        return bodyCount;
    }

    /** @return The bodies. */
    public Body[] getBodies () {
        return bodies;
    }

    /** @return The length of one step, fixed point. */
    public int getTimeStep () {
        return timeStep;
    }

    /** @return The terrain. */
    public EdgeChain getEdges () {
        return edges;
    }

    /**
     * One simulation step: gravity; contacts between bodies and with the terrain through
     * CollisionSolver (ghost contacts at chain valleys dropped); impulses with friction, and
     * push-out impulses that correct penetration without adding speed; crossings of terrain segments stopped; then
     * positions, angles, vertices, axes and vertex velocities brought up to date. Ended contacts
     * go back to ContactPool.
     */
    public synchronized void step () {
        int dt = timeStep;
        int n = bodyCount;
        // For example, gravity 1024 (0.25) with dt 4096 (1.0) adds 1024 to the vertical speed each
        // step.
        int g = (int)((long)gravity * dt >> 12);
        for (int i = 0; i < n; i++) {
            Body b = bodies[i];
            // A body with invMass 0 is static: it gets no gravity, no terrain test and no
            // integration.
            if (b.invMass != 0)
                b.velocity.y += g;
            b.refreshVelocities (dt);
            // bounds reads vertexVelocities, so it comes after the velocities are refreshed for
            // this step.
            bounds (i);
        }
        activeCount = 0;
        // Body pairs.
        for (int i = 0; i < n; i++) {
            Body a = bodies[i];
            for (int j = i + 1; j < n; j++) {
                Body b = bodies[j];
                // Two static bodies never need a contact.
                if (a.invMass == 0 && b.invMass == 0)
                    continue;
                boolean near = minX[i] <= maxX[j] && minX[j] <= maxX[i] && minY[i] <= maxY[j] && minY[j] <= maxY[i];
                // Pairs that are not near still go through the loop, so that storing null ends
                // their earlier contacts.
                int ca = children (a), cb = children (b);
                for (int ia = 0; ia < ca; ia++)
                    for (int ib = 0; ib < cb; ib++) {
                        // Child indices are packed 16 bits each, so they must stay below 65536.
                        int key = ia << 16 | ib;
                        Contact c = null;
                        if (near)
                            c = ca == 1 && cb == 1 && !(a.shape instanceof CompoundShape) && !(b.shape instanceof CompoundShape)
                                ? CollisionSolver.collideBodies (a, b)
                                : CollisionSolver.collideChildren (a, ia, b, ib);
                        if (c == null) {
                            // A suppressed contact is kept while the bodies stay near.
                            int s = a.slot (b, key);
                            // A suppressed contact is dropped once the bodies' boxes separate.
                            if (s >= 0 && a.contacts[s].suppressed && near)
                                continue;
                        }
                        a.storeContact (b, key, c);
                    }
            }
        }
        // Bodies against the terrain: first drop kept contacts whose segment is out of reach.
        Body chainBody = edges.getBody ();
        // Counted down, so that if storing null removes entry k, the lower entries still to visit
        // keep their places.
        for (int k = chainBody.contactCount - 1; k >= 0; k--) {
            Body b = chainBody.partners[k];
            int i = indexOf (b);
            // The low 16 bits of the key are the segment index. A body no longer in the world (i <
            // 0) always loses its terrain contacts.
            if (i < 0 || !nearSegment (i, chainBody.childKeys[k] & 0xffff))
                chainBody.storeContact (b, chainBody.childKeys[k], null);
        }
        int segments = edges.getCount ();
        for (int i = 0; i < n; i++) {
            Body b = bodies[i];
            if (b.invMass == 0)
                continue;
            int cb = children (b);
            for (int s = 0; s < segments; s++) {
                if (!nearSegment (i, s))
                    continue;
                if (b.shape instanceof CompoundShape) {
                    for (int k = 0; k < cb; k++)
                        dropGhost (CollisionSolver.collideChainAt (b, k, edges, s), b, k, s);
                } else
                    dropGhost (CollisionSolver.collideChain (b, edges, s), b, 0, s);
            }
        }
        // Resolve.
        for (int i = 0; i < n; i++)
            gather (bodies[i]);
        // Terrain contacts are stored on the chain body, so it is gathered together with the
        // others.
        gather (chainBody);
        for (int k = 0; k < activeCount; k++)
            active[k].prepare (dt);
        // All velocity rounds finish before the push-out rounds begin.
        for (int it = 0; it < ITERATIONS; it++)
            for (int k = 0; k < activeCount; k++)
                active[k].solve (friction);
        for (int it = 0; it < ITERATIONS; it++)
            for (int k = 0; k < activeCount; k++)
                active[k].solvePush ();
        // A centroid that would still cross a segment this step loses its speed towards it.
        for (int i = 0; i < n; i++) {
            Body b = bodies[i];
            if (b.invMass == 0)
                continue;
            Force c = b.center;
            // This is where the centroid would end up this step with the velocity after the
            // impulses.
            int tx = c.x + (int)((long)b.velocity.x * dt >> 12), ty = c.y + (int)((long)b.velocity.y * dt >> 12);
            for (int s = 0; s < segments; s++) {
                // The move's own box: the impulses may have changed the speed since the bounds.
                Force p = edges.starts[s], q = edges.ends[s];
                if (Math.min (p.x, q.x) > Math.max (c.x, tx) || Math.max (p.x, q.x) < Math.min (c.x, tx)
                    || Math.min (p.y, q.y) > Math.max (c.y, ty) || Math.max (p.y, q.y) < Math.min (c.y, ty))
                    continue;
                Force axis = CollisionSolver.separationAxis (edges, s, c.x, c.y, tx, ty);
                if (axis == null)
                    continue;
                temp.set (axis);
                temp.normalize ();
                // v is the speed along the axis; only motion against it is removed. For example,
                // velocity (0, 8192) with axis (0, -4096) gives v = -8192, and the vertical speed
                // becomes 0.
                long v = (long)b.velocity.x * temp.x + (long)b.velocity.y * temp.y >> 12;
                if (v < 0) {
                    b.velocity.x -= (int)(v * temp.x >> 12);
                    b.velocity.y -= (int)(v * temp.y >> 12);
                    // The move is recomputed so that later segments test the corrected path.
                    tx = c.x + (int)((long)b.velocity.x * dt >> 12);
                    ty = c.y + (int)((long)b.velocity.y * dt >> 12);
                }
            }
        }
        // Bodies move only after every impulse and correction has been applied.
        for (int i = 0; i < n; i++)
            if (bodies[i].invMass != 0)
                bodies[i].integrate (dt);
    }

    /**
     * The game rules, checked once a frame while the game runs or shows FUEL FULL (the car drives
     * on in both): a tank the car touches leaves the world and fills the fuel bar, the car upside
     * down has rolled out, and the car past the terrain's last vertex (the finish) has won. The
     * car is the polygon body, tanks the round ones.
     */
    public final synchronized void update () {
        if (GameCanvas.gameState != GameCanvas.STATE_RUNNING && GameCanvas.gameState != GameCanvas.STATE_FUEL_FULL)
            return;
        Body car = null;
        // If several polygon bodies have mass, the last one counts as the car.
        for (int i = 0; i < bodyCount; i++)
            if (bodies[i].invMass != 0 && bodies[i].shape.points.length > 1)
                car = bodies[i];
        if (car == null)
            return;
        for (int i = 0; i < bodyCount; i++) {
            Body tank = bodies[i];
            if (tank.invMass != 0 && tank.shape.points.length == 1 && touches (car, tank)) {
                // Shifted out; the array keeps its length, so a frame already drawing it stays in bounds.
                System.arraycopy (bodies, i + 1, bodies, i, --bodyCount - i);
                // Key 0 is used because a tank is round and so has only child 0.
                for (int k = 0; k < bodyCount; k++)
                    bodies[k].storeContact (tank, 0, null);
                GameCanvas.fuelBarWidth = 2 * GameCanvas.screenWidth / 3;
                GameCanvas.gameState = GameCanvas.STATE_FUEL_FULL;
                // At most one tank is taken per frame, and roll-out and win are left to the next
                // frame.
                return;
            }
        }
        // An angle beyond a quarter turn either way counts as upside down.
        if (Math.abs (car.angle) > Body.PI / 2)
            GameCanvas.gameState = GameCanvas.STATE_ROLLED_OUT;
        else if (car.position.x > edges.getNextVertex (edges.getCount () - 1).x)
            GameCanvas.gameState = GameCanvas.STATE_WON;
    }

    private final Force nearest = new Force ();

    /**
     * @return True if the car's outline comes within a pixel of the tank: the outline's point
     * nearest the tank's centre, moved a pixel towards it, is inside the tank.
     */
    private boolean touches (Body car, Body tank) {
        Force[] v = car.getVertices ();
        Force c = tank.position;
        for (int i = 0; i < v.length; i++) {
            Force a = v[i], b = v[(i + 1) % v.length];
            long dx = (long)b.x - a.x, dy = (long)b.y - a.y, len2 = dx * dx + dy * dy;
            // Clamping t to 0..len2 keeps the nearest point on the edge itself rather than on its
            // endless line.
            long t = Math.max (0, Math.min (len2, (c.x - a.x) * dx + (c.y - a.y) * dy));
            nearest.setXY ((int)(a.x + dx * t / len2), (int)(a.y + dy * t / len2));
            side.setDiff (c, nearest);
            int len = side.length ();
            // A point already within a pixel of the centre stays where it is.
            if (len > 4096) {
                nearest.x += (int)((long)side.x * 4096 / len);
                nearest.y += (int)((long)side.y * 4096 / len);
            }
            if (CollisionSolver.findClosestPoint (tank, nearest.x, nearest.y) != null)
                return true;
        }
        return false;
    }

    /**
     * End a polygon's contact with segment s if it is a ghost: a face of the polygon resting on
     * the segment's end point at a valley of the chain, with a normal more than 45 degrees off
     * the segment's own. The neighbouring segment gives the true contact there; the ghost would
     * stop the body like a wall.
     */
    private void dropGhost (Contact c, Body b, int child, int s) {
        if (c == null || c.count == 0 || c.bodyA != b)
            return;
        if (!outward (s, temp))
            return;
        // 2896 is about 4096 times cos 45 degrees (4096 / sqrt 2). Normals closer than that to the
        // segment's own keep the contact.
        if ((long)c.normal.x * temp.x + (long)c.normal.y * temp.y >> 12 >= 2896)
            return;
        // Every contact point must sit at a valley end. A single other point keeps the contact.
        for (int i = 0; i < c.count; i++) {
            Force p = c.points[i];
            boolean atStart = s > 0 && close (p, edges.starts[s]) && valley (s - 1, edges.ends[s]);
            boolean atEnd = s + 1 < edges.getCount () && close (p, edges.ends[s]) && valley (s, edges.ends[s + 1]);
            if (!atStart && !atEnd)
                return;
        }
        edges.lookupContact (b, child, s);
        edges.setContact (null);
    }

    private static boolean close (Force a, Force b) {
        // The sum of the axis distances must be under one pixel.
        return Math.abs (a.x - b.x) + Math.abs (a.y - b.y) < 4096;
    }

    private final Force side = new Force ();

    /** @return True if the chain goes straight on or turns towards the free side after segment s, whose next segment ends at next. */
    private boolean valley (int s, Force next) {
        if (!outward (s, side))
            return false;
        Force v = edges.ends[s];
        // next must not lie behind the free side's normal, measured from the end of segment s.
        return (long)(next.x - v.x) * side.x + (long)(next.y - v.y) * side.y >= 0;
    }

    /** Put segment s's unit normal on its free side into out; false for a two-sided segment. */
    private boolean outward (int s, Force out) {
        int type = edges.edgeTypes[s];
        // Type 0 is two-sided. Type 1's free side lies in the direction of perp(), and type 2's on
        // the opposite side.
        if (type == 0)
            return false;
        out.setDiff (edges.ends[s], edges.starts[s]);
        out.normalize ();
        out.perp ();
        if (type == 2)
            out.mul (-1);
        return true;
    }

    private static int children (Body b) {
        return b.shape instanceof CompoundShape ? ((CompoundShape)b.shape).children.length : 1;
    }

    private int indexOf (Body b) {
        for (int i = 0; i < bodyCount; i++)
            if (bodies[i] == b)
                return i;
        return -1;
    }

    /** Add a body's unsuppressed contacts to the active list. */
    private void gather (Body b) {
        for (int k = 0; k < b.contactCount; k++) {
            Contact c = b.contacts[k];
            if (c.suppressed || c.count == 0)
                continue;
            if (activeCount == active.length) {
                // The list doubles when full and is reused by later steps.
                Contact[] a = new Contact [activeCount * 2];
                System.arraycopy (active, 0, a, 0, activeCount);
                active = a;
            }
            active[activeCount++] = c;
        }
    }

    /** Box of body i, swept by its vertices' movement during the step, plus a pixel. */
    private void bounds (int i) {
        Body b = bodies[i];
        Force[] v = b.getVertices ();
        Force[] m = b.vertexVelocities;
        // The round radius plus one pixel of margin; polygons add just the pixel.
        int r = b.shape.radius + 4096;
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        for (int k = 0; k < v.length; k++) {
            // A round body has one vertex and uses velocity entry 0.
            Force p = v[k], d = m[v.length == 1 ? 0 : k];
            x0 = Math.min (x0, p.x + Math.min (0, d.x));
            y0 = Math.min (y0, p.y + Math.min (0, d.y));
            x1 = Math.max (x1, p.x + Math.max (0, d.x));
            y1 = Math.max (y1, p.y + Math.max (0, d.y));
        }
        minX[i] = x0 - r;
        minY[i] = y0 - r;
        maxX[i] = x1 + r;
        maxY[i] = y1 + r;
    }

    /**
     * @return True if body i's swept box meets segment s's box and, for a round body, its centre
     * lies beside the segment or within the solver's reach of an end point. (Past the ends the
     * solver would otherwise measure the depth from the segment's endless line.)
     */
    private boolean nearSegment (int i, int s) {
        Force a = edges.starts[s], b = edges.ends[s];
        if (!(Math.min (a.x, b.x) <= maxX[i] && Math.max (a.x, b.x) >= minX[i]
            && Math.min (a.y, b.y) <= maxY[i] && Math.max (a.y, b.y) >= minY[i]))
            return false;
        Body body = bodies[i];
        if (body.shape.points.length != 1)
            return true;
        Force c = body.position;
        long dx = (long)b.x - a.x, dy = (long)b.y - a.y;
        // t between 0 and the squared length means the centre projects onto the segment itself.
        long t = (c.x - a.x) * dx + (c.y - a.y) * dy;
        if (t >= 0 && t <= dx * dx + dy * dy)
            return true;
        // The same reach as the solver's end point test: bounding radius plus the normal's extent.
        temp.setDiff (b, a);
        temp.normalize ();
        // A unit normal's extent lies between 4096 and about 5793. For example, a 45-degree normal
        // gives 2896 + 2896 = 5792.
        int reach = temp.extent () + body.shape.boundingRadius;
        temp.setDiff (a, c);
        if (temp.length () < reach)
            return true;
        temp.setDiff (b, c);
        return temp.length () < reach;
    }
}
