package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The physics engine through CollisionSolver and World, as the game joins them. Lengths are
 * pixels times 4096; the terrain runs left to right with edge type 2 (solid below).
 */
public class PhysicsTest {

    /**
     * One pixel is 4096 units, 12 bits of fraction, which is why GameTest writes pixels as n <<
     * 12.
     */
    private static final int PX = 4096;

    private static Force f (double x, double y) {
        return new Force ((int)Math.round (x * PX), (int)Math.round (y * PX));
    }

    private static Shape box (double w, double h) {
        // The corners go round with y pointing down. A radius of 0 makes the shape a polygon.
        return new Shape (new Force[] {f (-w / 2, -h / 2), f (w / 2, -h / 2), f (w / 2, h / 2), f (-w / 2, h / 2)}, 0);
    }

    private static Shape ball (double r) {
        // A single vertex at the body's position plus a radius makes the shape round.
        return new Shape (new Force[] {new Force ()}, (int)(r * PX));
    }

    private static Body body (Shape s, double x, double y, double mass) {
        // Mass is scaled by 4096 too. A mass of 0 makes the body static.
        return new Body (s, (int)(x * PX), (int)(y * PX), (int)(mass * PX));
    }

    private static EdgeChain ground (double... xy) {
        Force[] v = new Force [xy.length / 2];
        for (int i = 0; i < v.length; i++)
            v[i] = f (xy[2 * i], xy[2 * i + 1]);
        return new EdgeChain (v, 2);
    }

    private static World world (EdgeChain chain, Body... bodies) {
        // The last argument is the time step that the speed sums below divide by. A speed of v px
        // per step is v * PX * PX / 128, so 3 px per step gives -3 * 4096 * 4096 / 128 = -393216.
        return new World (bodies, chain, 128);
    }

    private static void steps (World w, int n) {
        for (int i = 0; i < n; i++)
            w.step ();
    }

    private static double px (int v) {
        return v / (double)PX;
    }

    private static double maxY (Body b) {
        double m = -1e9;
        for (Force v : b.getVertices ())
            m = Math.max (m, px (v.y));
        return m;
    }

    /** Normal (second body towards first) and every point's depth, in pixels. */
    private static void assertContact (Contact c, double nx, double ny, double depth) {
        assertNotNull (c);
        assertEquals (nx, px (c.normal.x), 0.01);
        assertEquals (ny, px (c.normal.y), 0.01);
        assertTrue (c.count > 0);
        for (int i = 0; i < c.count; i++)
            assertEquals (depth, px (c.depths[i]), 0.05);
    }

    @Test
    public void polygonsGiveContactWhenOverlappingOrClosingAndNoneWhenApart () {
        Body a = body (box (20, 20), 0, 0, 1);
        Body b = body (box (20, 20), 15, 0, 1);
        // 5 px overlap along x; the normal points from b towards a.
        assertContact (CollisionSolver.collideBodies (a, b), -1, 0, 5);
        // 12..32 against a's right face at 10 leaves a 2 px gap.
        Body far = body (box (20, 20), 22, 0, 1);
        assertNull (CollisionSolver.collideBodies (a, far));
        // A 2 px gap that b closes within the step (3 px per step) is a contact of depth -2.
        far.velocity.x = -3 * PX * PX / 128;
        // A hand-set velocity needs refreshVelocities before the solver sees it.
        far.refreshVelocities (128);
        assertContact (CollisionSolver.collideBodies (a, far), -1, 0, -2);
    }

    @Test
    public void polygonAndRoundShapeGiveContactOnlyWhenOverlapping () {
        Body poly = body (box (20, 20), 0, 0, 1);
        // Round first: the solver makes the polygon the contact's first body.
        Contact c = CollisionSolver.collideBodies (body (ball (5), 13, 0, 1), poly);
        assertContact (c, -1, 0, 2);
        assertSame (poly, c.bodyA);
        // The ball reaches 11, 1 px clear of the face.
        assertNull (CollisionSolver.collideBodies (poly, body (ball (5), 16, 0, 1)));
    }

    @Test
    public void compoundChildrenAreMatchedByTheirOwnIndex () {
        // b's children: a 1 px and an 8 px ball, both at its position.
        Body b = body (new CompoundShape (new Shape[] {ball (1), ball (8)}), 10, 0, 1);
        // Child 1 reaches 10 - 8 = 2 and the ball reaches 5, so they overlap by 3. Child 0 reaches
        // only 9, so it is apart.
        assertContact (CollisionSolver.collideChildren (body (ball (5), 0, 0, 1), 0, b, 1), -1, 0, 3);
        assertNull (CollisionSolver.collideChildren (body (ball (5), 0, 0, 1), 0, b, 0));
        // The box's right face is 5 px from b's position.
        Body poly = body (box (20, 20), -5, 0, 1);
        // The box's face is at 5 and the 8 px child reaches 2, so the depth is 3. The 1 px child
        // reaches 9 and misses.
        assertContact (CollisionSolver.collideChildren (poly, 0, b, 1), -1, 0, 3);
        assertNull (CollisionSolver.collideChildren (poly, 0, b, 0));
    }

    @Test
    public void eachCornerOfATurnedPolygonOnASegmentHasItsOwnDepth () {
        // Two polygons first, as World.step collides bodies before the terrain.
        CollisionSolver.collideBodies (body (box (20, 20), 0, 0, 1), body (box (20, 20), 15, 0, 1));
        Body car = body (box (20, 20), 0, 91, 1);
        // A small tilt puts the two bottom corners at different depths.
        car.angle = Body.PI / 31;
        car.place ();
        Contact c = CollisionSolver.collideChain (car, ground (-100, 100, 100, 100), 0);
        assertEquals (2, c.count);
        for (int i = 0; i < 2; i++)
            assertEquals (px (c.points[i].y) - 100, px (c.depths[i]), 0.05);
    }

    @Test
    public void segmentGivesContactWithPolygonAndRoundShapeOnlyWhenOverlapping () {
        EdgeChain chain = ground (-100, 100, 100, 100);
        // Box bottom 2 px under the surface: the normal points up, out of the terrain.
        Body car = body (box (20, 20), 0, 92, 1);
        assertContact (CollisionSolver.collideChain (car, chain, 0), 0, -1, 2);
        assertNotNull (chain.lookupContact (car, 0, 0));
        assertNull (CollisionSolver.collideChain (body (box (20, 20), 0, 85, 1), chain, 0));
        // The segment's body is first for a round shape, so its normal points down.
        Body tank = body (ball (5), 30, 97, 1);
        assertContact (CollisionSolver.collideChain (tank, chain, 0), 0, 1, 2);
        assertNull (CollisionSolver.collideChain (body (ball (5), 30, 94, 1), chain, 0));
    }

    @Test
    public void separationAxisCatchesOnlyMovesThatCrossTheSegment () {
        EdgeChain chain = ground (-100, 100, 100, 100);
        // A move from y 90 to 110 crosses the line at 100. Ending at 99 does not cross it, and x
        // 150 is past the segment's end at 100.
        Force axis = CollisionSolver.separationAxis (chain, 0, 0, 90 * PX, 0, 110 * PX);
        assertNotNull (axis);
        // The normal scaled by the start's distance: from the line back to the start.
        assertEquals (0, px (axis.x), 0.01);
        assertEquals (-10, px (axis.y), 0.01);
        assertNull (CollisionSolver.separationAxis (chain, 0, 0, 90 * PX, 0, 99 * PX));
        assertNull (CollisionSolver.separationAxis (chain, 0, 150 * PX, 90 * PX, 150 * PX, 110 * PX));
    }

    @Test
    public void droppedBodiesComeToRestOnTheTerrain () {
        Body car = body (box (60, 20), 0, 40, 32);
        Body tank = body (ball (10), 100, 30, 320);
        World w = world (ground (-200, 100, 300, 100), car, tank);
        steps (w, 1500);
        // The car's bottom lies on the surface, and the tank's centre is one radius, 10 px, above
        // it.
        assertEquals (100, maxY (car), 0.3);
        assertEquals (90, px (tank.position.y), 0.3);
        assertEquals (0, car.angle / 16777216.0, 0.001);
        // Still there, and still, much later: no sinking or jitter.
        steps (w, 3000);
        assertEquals (100, maxY (car), 0.3);
        assertEquals (90, px (tank.position.y), 0.3);
        assertEquals (0, px (car.velocity.y), 0.01);
        assertEquals (0, px (car.velocity.x), 0.01);
    }

    @Test
    public void fastBodiesDoNotPassThroughTheTerrain () {
        Body b = body (box (4, 4), 0, 60, 1);
        World w = world (ground (-100, 100, 100, 100), b);
        // 30 px per step, far more than the body's size.
        b.velocity.y = 30 * PX * PX / 128;
        steps (w, 200);
        assertEquals (100, maxY (b), 0.3);
        // A ball at rest 3 px above the ground, hit from above by a heavy box at 40 px per step:
        // the crossing test stops the speed the hit gives it.
        Body ball = body (ball (2), 50, 95, 1);
        Body hammer = body (box (10, 10), 50, 88, 100);
        w = world (ground (-100, 100, 100, 100), hammer, ball);
        w.gravity = 0;
        hammer.velocity.y = 40 * PX * PX / 128;
        steps (w, 20);
        // The ball's centre stays above the surface, so it was not driven through.
        assertTrue (px (ball.position.y) < 100);
    }

    @Test
    public void forceAlongTheTerrainMovesARestingBodyAlongIt () {
        // Flat, then a 10% climb starting right under the box's front corner: the valley vertex
        // touching the front face must not stop the box like a wall.
        EdgeChain chain = ground (-100, 100, 30, 100, 1030, 0);
        Body car = body (box (60, 20), 0, 90, 32);
        World w = world (chain, car);
        steps (w, 200);
        for (int frame = 0; frame < 100; frame++) {
            car.applyForce (new Force (524288, 0), w.getTimeStep ());
            steps (w, 40);
        }
        double x = px (car.position.x);
        assertTrue ("moved " + x, x > 100);
        // On the slope: its lowest corner within a pixel or so of the surface.
        double surface = 100 - (x - 30 - 30) / 10;
        assertEquals (surface, maxY (car), 1.5);
        // A static body ignores forces.
        Body wall = body (box (10, 10), 0, 0, 0);
        wall.applyForce (new Force (524288, 0), 128);
        assertEquals (0, wall.velocity.x);
    }

    @Test
    public void bodyPushedOverASteepEdgeTurnsAndStaysRigid () {
        Body car = body (box (60, 20), 0, 90, 32);
        // The ground drops 200 px between x 100 and 101, a near vertical edge.
        World w = world (ground (-200, 100, 100, 100, 101, 300, 800, 300), car);
        double side = dist (car.getVertices ()[0], car.getVertices ()[1]);
        double maxTurn = 0;
        for (int frame = 0; frame < 150; frame++) {
            car.applyForce (new Force (524288, 0), w.getTimeStep ());
            steps (w, 40);
            maxTurn = Math.max (maxTurn, Math.abs (car.angle / 16777216.0));
        }
        assertTrue ("turned " + maxTurn, maxTurn > 0.5);
        assertTrue (px (car.position.x) > 120);
        // Turning keeps the outline: same side length, unit axes square to their edges.
        Force[] v = car.getVertices ();
        assertEquals (side, dist (v[0], v[1]), 0.05);
        Force axis = car.getAxes ()[0];
        assertEquals (1, Math.hypot (px (axis.x), px (axis.y)), 0.002);
        // A dot product near 0 shows the axis stays square to the edge v0 to v1.
        assertEquals (0, (px (v[1].x - v[0].x) * px (axis.x) + px (v[1].y - v[0].y) * px (axis.y)) / side, 0.002);
    }

    private static double dist (Force a, Force b) {
        return Math.hypot (px (a.x - b.x), px (a.y - b.y));
    }

    @Test
    public void overlappingBodiesArePushedApartAndTheEndedContactIsPooled () {
        Body a = body (box (20, 20), 0, 0, 1);
        // 16 px apart with 20 px sides gives a 4 px overlap, plus a 2 px offset in y.
        Body b = body (box (20, 20), 16, 2, 1);
        World w = world (ground (-100, 500, 100, 500), a, b);
        w.gravity = 0;
        // The pool is emptied, so any item in it afterwards came from this world.
        ContactPool.size = 0;
        w.step ();
        assertNotNull (a.findContact (b));
        steps (w, 300);
        // Apart to within the quarter pixel left uncorrected, and no speed gained doing so.
        assertEquals (19.75, px (b.position.x - a.position.x), 0.1);
        assertEquals (0, px (a.velocity.x) + px (b.velocity.x), 0.01);
        assertEquals (0, px (b.velocity.x), 0.05);
        // Moving away ends the contact, which goes back to the pool.
        b.velocity.x = PX;
        steps (w, 20);
        assertNull (a.findContact (b));
        assertTrue (ContactPool.size > 0);
        // A pooled contact is handed out again for the next touch.
        Contact pooled = ContactPool.items[ContactPool.size - 1];
        Body c = body (box (20, 20), 200, 0, 1);
        // 18 px apart gives a 2 px overlap, enough for a contact on the first step.
        Body d = body (box (20, 20), 218, 0, 1);
        World w2 = world (ground (-100, 500, 100, 500), c, d);
        w2.gravity = 0;
        w2.step ();
        assertSame (pooled, c.findContact (d));
    }

    @Test
    public void suppressedContactLetsBodiesPassThrough () {
        Body car = body (box (60, 20), 0, 90, 32);
        // The car's front is at 30 and the tank reaches 38 - 10 = 28, a 2 px overlap.
        Body tank = body (ball (10), 38, 90, 32);
        World w = world (ground (-200, 100, 500, 100), car, tank);
        w.gravity = 0;
        w.step ();
        Contact c = car.findContact (tank);
        assertNotNull (c);
        c.suppressed = true;
        double tankX = px (tank.position.x);
        car.velocity.x = 8 * PX;
        steps (w, 500);
        // The car went through untouched; once apart the contact ended.
        assertEquals (8, px (car.velocity.x), 0.01);
        assertTrue (px (car.position.x) > 100);
        assertEquals (tankX, px (tank.position.x), 0.01);
        assertNull (car.findContact (tank));
    }

    @Test
    public void roundBodyRollsOffTheChainEndInsteadOfBeingThrown () {
        // The ball starts 20 px before the chain's end at 200.
        Body tank = body (ball (10), 180, 90, 320);
        World w = world (ground (-100, 100, 200, 100), tank);
        tank.velocity.x = PX;
        for (int i = 0; i < 1500; i++) {
            w.step ();
            // Checked on every step: the ball is never given upward speed as it leaves the end.
            assertTrue (px (tank.velocity.y) > -0.5);
        }
        // After the end it falls below the chain's level.
        assertTrue (px (tank.position.y) > 110);
    }
}
