package unnamed;

/**
 * The terrain: a chain of segments on its own static body. Segment i runs from starts[i] to
 * ends[i]. Its contacts with bodies are kept per body, child and segment.
 */
public class EdgeChain {

    /** Segment start and end points, fixed point; consecutive segments share their points. */
    public Force[] starts, ends;

    /**
     * Segment types: 0 two-sided; 1 solid on the side that Force.perp() of (end - start) points
     * to; 2 solid on the other side (for vertices running left to right on screen, 2 keeps bodies
     * on top).
     */
    public short[] edgeTypes;

    private final Body body;

    /** Body, child and segment of the last lookup, which setContact stores for. */
    private Body lastBody;
    private int lastKey;

    /**
     * @param vertices The chain's points in world coordinates (fixed point), one segment between
     * each two consecutive points.
     * @param edgeType The type of every segment (see edgeTypes).
     */
    public EdgeChain (Force[] vertices, int edgeType) {
        // n points give n - 1 segments, so a single point gives none.
        int n = vertices.length - 1;
        starts = new Force [n];
        ends = new Force [n];
        edgeTypes = new short [n];
        for (int i = 0; i < n; i++) {
            // Neighbouring segments share the same Force objects, not copies.
            starts[i] = vertices[i];
            ends[i] = vertices[i + 1];
            edgeTypes[i] = (short)edgeType;
        }
        // Mass 0 makes the chain's body static.
        body = new Body (new Shape (new Force[] {new Force ()}, 0), 0, 0, 0);
    }

    /** @return The static body that owns the segments. */
    public Body getBody () {
        return body;
    }

    /**
     * Find the kept contact of a body's child with a segment; a following setContact stores for
     * the same body, child and segment.
     */
    public Contact lookupContact (Body b, int child, int segment) {
        lastBody = b;
        // Same key layout as Body's child pairs: child << 16 | segment.
        lastKey = child << 16 | segment;
        // Kept on the chain's own body, under the other body as partner.
        int i = body.slot (b, lastKey);
        return i >= 0 ? body.contacts[i] : null;
    }

    /** Keep the contact for the last looked-up body, child and segment; null ends it. A replaced or ended contact goes back to the pool. */
    public void setContact (Contact c) {
        // Uses the body and key of the last lookupContact, so a lookup must come first.
        body.storeContact (lastBody, lastKey, c);
    }

    /** @return The number of segments. */
    public int getCount () {
        return starts.length;
    }

    /** @return The start point of segment i. */
    public Force getVertex (int i) {
        return starts[i];
    }

    /** @return The end point of segment i. */
    public Force getNextVertex (int i) {
        return ends[i];
    }
}
