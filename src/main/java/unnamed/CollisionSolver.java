package unnamed;

/**
 * Separating-axis collision tests between bodies, compound children and edge-chain segments,
 * computed in fixed point with 12 fractional bits. Results are written into {@link Contact}s.
 *
 * <p>All scratch state is static, so the solver is not reentrant.</p>
 */
public final class CollisionSolver {

    // Temporary buffers for computations.
    private static Force tempA = new Force ();
    private static Force tempB = new Force ();
    private static Force tempC = new Force ();
    private static Force tempD = new Force ();
    private static Force tempE = new Force ();

    /** Edge normal or separation axis being tested. */
    private static Force axis = new Force ();

    /** Axis with the smallest separation found so far. */
    private static Force bestPoint = new Force ();

    /** Separation along bestPoint; Integer.MIN_VALUE while none has been found. */
    private static int bestDistance = 0;

    /** Normal handed to the contact. */
    private static Force resultPoint = new Force ();

    /** Axis from a body position towards its nearest vertex. */
    private static Force candidatePoint = new Force ();

    /** Velocity difference of the two bodies, used to rank shallow axes. */
    private static Force relativeVelocity = new Force ();

    /** True if the best axis belongs to the first body. */
    private static boolean flipped = false;

    /** Per-vertex velocities of the two shapes being tested. */
    private static Force[] velocitiesA;
    private static Force[] velocitiesB;

    /** End points of the edge-chain segment being tested. */
    private static Force[] pairPoints = new Force [2];

    /** Depth offsets of the selected contact points. */
    private static int[] offsetsA = new int [2];
    private static int[] offsetsB = new int [2];

    /** Vertex velocities used for a lone segment. */
    private static Force[] zeroVelocities = {new Force (), new Force ()};

    /** Contact points selected on each shape. */
    private static Force[] pointsA = new Force [2];
    private static Force[] pointsB = new Force [2];

    /** Collide two bodies.
     * @param bodyA A body.
     * @param bodyB A body.
     * @return The contact of the bodies, or null if they don't touch or their existing contact is suppressed.
     */
    public static Contact collideBodies (Body bodyA, Body bodyB) {
        Contact candidate;
        if ((candidate = bodyA.findContact (bodyB)) != null && candidate.suppressed)
            return null;
        if (bodyA.shape.points.length > 1) {
            if (bodyB.shape.points.length > 1)
                return collidePolygons (bodyA, 0, bodyB, 0, candidate);
            return collidePolygonWithRound (bodyA, 0, bodyB, 0, candidate);
        }
        if (bodyB.shape.points.length > 1) {
            return collidePolygonWithRound (bodyB, 0, bodyA, 0, candidate);
        }
        return collideRoundShapes (bodyA, 0, bodyB, 0, candidate);
    }

    /** Collide two child shapes of bodies.
     * @param bodyA A body.
     * @param indexA Child index of shape A.
     * @param bodyB A body.
     * @param indexB Child index of shape B.
     * @return The contact of the children, or null if they don't touch or their existing contact is suppressed.
     */
    public static Contact collideChildren (Body bodyA, int indexA, Body bodyB, int indexB) {
        Contact candidate;
        if ((candidate = bodyA.findChildContact (indexA, bodyB, indexB)) != null && candidate.suppressed)
            return null;
        boolean multiA = (bodyA.shape instanceof CompoundShape ? ((CompoundShape)bodyA.shape).children[indexA].points.length > 1 : bodyA.shape.points.length > 1);
        boolean multiB = (bodyB.shape instanceof CompoundShape ? ((CompoundShape)bodyB.shape).children[indexB].points.length > 1 : bodyB.shape.points.length > 1);
        if (multiA) {
            if (multiB)
                return collidePolygons (bodyA, indexA, bodyB, indexB, candidate);
            return collidePolygonWithRound (bodyA, indexA, bodyB, indexB, candidate);
        }
        if (multiB)
            return collidePolygonWithRound (bodyB, indexB, bodyA, indexA, candidate);
        return collideRoundShapes (bodyA, indexA, bodyB, indexB, candidate);
    }

    /**
     * Collide a body with one segment of an edge chain.
     * @param bodyA The body.
     * @param chain The edge chain.
     * @param index The segment index.
     * @return The contact, or null. A changed contact is stored in the chain.
     */
    protected static Contact collideChain (Body bodyA, EdgeChain chain, int index) {
        Contact candidate;
        if ((candidate = chain.lookupContact (bodyA, 0, index)) != null && candidate.suppressed)
            return null;
        Contact result;
        if (bodyA.shape.points.length > 1)
            result = collidePolygonWithSegment (bodyA, 0, chain.getBody (), index, chain.starts[index], chain.ends[index], chain.edgeTypes[index], candidate);
        else
            result = collideRoundWithSegment (bodyA, 0, chain.getBody (), index, chain.starts[index], chain.ends[index], chain.edgeTypes[index], candidate);
        if (result != candidate)
            chain.setContact (result);
        if (result == null && candidate != null)
            candidate.suppressed = false;
        return result;
    }

    /**
     * Collide a child shape of a body with one segment of an edge chain.
     * @param bodyA The body.
     * @param indexA The child index of the body.
     * @param chain The edge chain.
     * @param index The segment index.
     * @return The contact, or null. A changed contact is stored in the chain.
     */
    protected static Contact collideChainAt (Body bodyA, int indexA, EdgeChain chain, int index) {
        Contact candidate;
        if ((candidate = chain.lookupContact (bodyA, indexA, index)) != null && candidate.suppressed)
            return null;
        boolean multi = (bodyA.shape instanceof CompoundShape ? ((CompoundShape)bodyA.shape).children[indexA].points.length > 1 : bodyA.shape.points.length > 1);
        Contact result;
        if (multi)
            result = collidePolygonWithSegment (bodyA, indexA, chain.getBody (), index, chain.starts[index], chain.ends[index], chain.edgeTypes[index], candidate);
        else
            result = collideRoundWithSegment (bodyA, indexA, chain.getBody (), index, chain.starts[index], chain.ends[index], chain.edgeTypes[index], candidate);
        if (result != candidate)
            chain.setContact (result);
        if (result == null && candidate != null)
            candidate.suppressed = false;
        return result;
    }

    /** Test whether the move from (fromX, fromY) to (toX, toY) crosses a segment of the chain.
     * @param chain The edge chain.
     * @param zone The segment index.
     * @return The segment normal scaled by the start point's distance from the segment line, or null if the segment isn't crossed.
     */
    protected static Force separationAxis (EdgeChain chain, int zone, int fromX, int fromY, int toX, int toY) {
    	pairPoints[0] = chain.starts[zone];
    	pairPoints[1] = chain.ends[zone];
    	// Compute normal.
    	axis.set (pairPoints[1]);
    	axis.sub (pairPoints[0]);
    	axis.normalize ();
    	axis.perp ();
    	tempB.setXY (fromX, fromY);
    	tempC.setXY (toX, toY);
    	// Cleared so a stale separation from an earlier test is never mistaken for a result.
    	bestDistance = Integer.MIN_VALUE;
        // The start point must lie between the segment's end points.
        long cpa = ((long)axis.x * pairPoints[0].y - (long)axis.y * pairPoints[0].x >> 12);
        long cpb = ((long)axis.x * pairPoints[1].y - (long)axis.y * pairPoints[1].x >> 12);
        long cpc = ((long)axis.x * tempB.y - (long)axis.y * tempB.x >> 12);
        cpa -= cpc; cpb -= cpc;
        // A start point exactly level with an end point fails this test, as does a zero-length
        // segment.
        if (!(cpa > 0 && cpb < 0 || cpa < 0 && cpb > 0)) return null;
        // Start and end must be on opposite sides of the segment line, the end more than 32 units past it.
        long mpa = ((long)axis.x * pairPoints[0].x + (long)axis.y * pairPoints[0].y >> 12);
        long mpb = ((long)axis.x * tempB.x + (long)axis.y * tempB.y >> 12);
        long mpc = ((long)axis.x * tempC.x + (long)axis.y * tempC.y >> 12);
        mpb -= mpa; mpc -= mpa;
        // Example: start 100 units in front of the line and end 40 behind passes; an end only 20
        // behind does not, so grazing moves are ignored.
        if (mpb > 0 && mpc < -32 || mpb < 0 && mpc > 32) {
			// The returned axis is the shared static buffer, overwritten by the next call.
			axis.scale (mpb);
			return axis;
		}
        return null;
    }

    /**
     * Find the separation of a point from a body.
     * @param bodyA The body to be tested.
     * @param x The point's x coordinate.
     * @param y The point's y coordinate.
     * @return For a polygon, the best axis scaled by its separation; for a round shape, the offset of the body from the point when the point is inside it. Null otherwise.
     */
    protected static Force findClosestPoint (Body bodyA, int x, int y) {
    	if (bodyA.shape.points.length > 1) {
    		Force[] edges = bodyA.getVertices (), axes = bodyA.getAxes ();
    		// A lone point has no vertex velocities of its own, so the scratch pair stands in for
    		// it.
    		velocitiesA = bodyA.vertexVelocities; velocitiesB = zeroVelocities;
    		tempB.setXY (x, y);
    		bestDistance = Integer.MIN_VALUE;
            for (int ai = 0; ai < axes.length; ai++) {
                long res;
            	// Any separating axis means the point is outside the polygon.
            	if ((res = depthOnAxisWithRound (edges, 0, edges.length, tempB, 0, 0, axes[ai])) < 0)
            		return null;
    			if (res < bestDistance || bestDistance == Integer.MIN_VALUE) {
					bestPoint.set (axes[ai]);
					bestDistance = (int)res;
            	}
    		}
    		tempC.set (bodyA.toWorld (bodyA.shape.centroid));
    		tempA.setDiff (tempB, tempC);
    		// Point the axis from the point towards the body's centroid.
    		if ((long)bestPoint.x * tempA.x + (long)bestPoint.y * tempA.y >> 12 > 0) bestPoint.mul (-1);
    		bestPoint.scale (bestDistance);
    		return bestPoint;
    	} else {
    		tempE.x = bodyA.position.x; tempE.y = bodyA.position.y; tempE.x -= x; tempE.y -= y;
    		int c;
    		// A point exactly at the body position is rejected to avoid a zero-length offset.
    		if ((c = tempE.length ()) - bodyA.shape.radius <= 0 && c != 0)
    			return tempE;
    		return null;
   		}
    }

    /** Collide two round shapes.
     * @param bodyA A body with a round shape.
     * @param indexA Child index of shape A, if compound.
     * @param bodyB A body with a round shape.
     * @param indexB Child index used for the contact.
     * @param candidate Existing contact to be updated, or null.
     * @return The contact, or null for no penetration.
     */
    private static Contact collideRoundShapes (Body bodyA, int indexA, Body bodyB, int indexB, Contact candidate) {
    	tempE.x = bodyA.position.x; tempE.y = bodyA.position.y; tempE.sub (bodyB.position);
    	Shape shapeA, shapeB;
    	int offsetA, offsetB;
    	if (bodyA.shape instanceof CompoundShape) {
    		shapeA = ((CompoundShape)bodyA.shape).children[indexA];
    		offsetA = ((CompoundShape)bodyA.shape).vertexStart[indexA];
    	} else { shapeA = bodyA.shape; offsetA = 0; }
    	if (bodyB.shape instanceof CompoundShape) {
    		shapeB = ((CompoundShape)bodyB.shape).children[indexB];
    		offsetB = ((CompoundShape)bodyB.shape).vertexStart[indexB];
    	} else { shapeB = bodyB.shape; offsetB = 0; }
    	// Velocities of both shapes projected on the line between their positions.
    	long sa = ((long)bodyA.vertexVelocities[offsetA].x * tempE.x + (long)bodyA.vertexVelocities[offsetA].y * tempE.y >> 12);
    	long sb = ((long)bodyB.vertexVelocities[offsetB].x * tempE.x + (long)bodyB.vertexVelocities[offsetB].y * tempE.y >> 12);
    	int dist = tempE.length ();
    	// Coincident positions give no direction, so no contact is made.
    	if (dist == 0) return null;
    	// Approach speed along that line.
    	long approach = Math.max (((-sa + sb) << 12) / dist, 0);
    	int gap;
    	// Example: distance 5000 with radii summing to 4800 leaves a gap of 200, kept only if the
    	// approach speed is at least 200.
    	if ((gap=dist - (shapeA.radius + shapeB.radius)) > approach) return null; // Gap larger than the approach.
    	tempE.normalizeWith (dist);
    	tempB.set (bodyA.position);
    	tempB.addScaled (tempE, -shapeA.radius);
		Contact result = obtainContact (candidate, tempE, bodyA, indexA, bodyB, indexB);
		// The negated gap is the penetration depth and goes with the point on shape A's surface
		// towards shape B.
		result.setFirstPoint (tempB, -gap, true);
    	return result;
    }

    /** Collide a polygon child with a round child.
     * @param bodyA The body with the polygon.
     * @param indexA Child index of the polygon, if compound.
     * @param bodyB The body with the round shape.
     * @param indexB Child index used for the contact.
     * @param candidate Existing contact to be updated, or null.
     * @return The contact, or null if a separating axis was found.
     */
    private static Contact collidePolygonWithRound (Body bodyA, int indexA, Body bodyB, int indexB, Contact candidate) {
        Force[] edges = bodyA.getVertices ();
        Force[] axesA = bodyA.getAxes ();
        velocitiesA = bodyA.vertexVelocities; velocitiesB = bodyB.vertexVelocities;
        Shape shapeA, shapeB;
        int startA, endA, vStartA, vEndA, startB;
        if (bodyA.shape instanceof CompoundShape) {
        	shapeA = ((CompoundShape)bodyA.shape).children[indexA];
        	startA = ((CompoundShape)bodyA.shape).vertexStart[indexA];
        	endA = ((CompoundShape)bodyA.shape).vertexStart[indexA+1];
        	vStartA = ((CompoundShape)bodyA.shape).axisStart[indexA];
            vEndA = ((CompoundShape)bodyA.shape).axisStart[indexA+1];
        } else {
        	shapeA = bodyA.shape;
        	startA = 0;
        	endA = shapeA.points.length;
            vStartA = 0;
            vEndA = axesA.length;
        }
        if (bodyB.shape instanceof CompoundShape) {
        	shapeB = ((CompoundShape)bodyB.shape).children[indexB];
        	startB = ((CompoundShape)bodyB.shape).vertexStart[indexB];
        } else {
        	shapeB = bodyB.shape;
        	startB = 0;
        }
        bestDistance = Integer.MIN_VALUE;

        // STEP 1: Test the polygon's axes.
        for (int v = vStartA; v < vEndA; v++) {
            long x = depthOnAxisWithRound (edges, startA, endA, bodyB.position, shapeB.radius, startB, axesA[v]);
            // A separating polygon axis ends the test at once.
            if (x == Integer.MIN_VALUE) return null;
            if (x < bestDistance || bestDistance == Integer.MIN_VALUE) { bestPoint.set (axesA[v]); bestDistance = (int)x; }
        }

        // STEP 2: Test the axis from the round shape's position to the nearest polygon vertex.
        int minDist = bodyA.shape.boundingRadius + bodyB.shape.boundingRadius;
        boolean moved = false;
        for (int v2 = startA; v2 < endA; v2++) {
            tempE.setDiff (edges[v2], bodyB.position);
            int x = tempE.length ();
            if (x < minDist) {
            	minDist = x;
                candidatePoint.set (tempE);
                moved = true;
            }
        }
        if (moved) {
            candidatePoint.normalize ();
            long x = depthOnAxisWithRound (edges, startA, endA, bodyB.position, shapeB.radius, startB, candidatePoint);
            if (x == Integer.MIN_VALUE) return null;
            // The vertex axis is preferred unless it is more than 256 units (one sixteenth of a
            // unit) deeper than the best face axis, which keeps corner contacts stable.
            if (x < bestDistance + 256 || bestDistance == Integer.MIN_VALUE) {
                bestPoint.set (candidatePoint);
            	bestDistance = (int)x;
            }
        }

        // Point the axis from the second shape towards the first.
        tempB.set (bodyA.toWorld (shapeA.centroid));
        tempC.set (bodyB.toWorld (shapeB.centroid));
        tempA.setDiff (tempC, tempB);
        // Flipping keeps the chosen axis from pointing towards the second shape's centroid, so the
        // normal has one fixed sense.
        if ((long)bestPoint.x * tempA.x + (long)bestPoint.y * tempA.y >> 12 > 0) bestPoint.mul (-1);

        // Construct result contact and return.
        resultPoint.x = bestPoint.x; resultPoint.y = bestPoint.y;
        Contact result = obtainContact (candidate, resultPoint, bodyA, indexA, bodyB, indexB);
        int count = selectContactPoints (edges, startA, endA, bestPoint, pointsA, offsetsA);
        return finishManifold (result, bodyB, shapeB, bestPoint, count);
    }

    /** Collide two polygon children.
     * @param bodyA A body.
     * @param indexA Child index for shape A.
     * @param bodyB A body.
     * @param indexB Child index for shape B.
     * @param candidate Existing contact to be updated, or null.
     * @return The contact, or null if a separating axis was found.
     */
    private static Contact collidePolygons (Body bodyA, int indexA, Body bodyB, int indexB, Contact candidate) {
        Force[] edgesA = bodyA.getVertices ();
        Force[] edgesB = bodyB.getVertices ();
        Force[] axesA = bodyA.getAxes ();
        Force[] axesB = bodyB.getAxes ();
        velocitiesA = bodyA.vertexVelocities; velocitiesB = bodyB.vertexVelocities;
        Shape shapeA, shapeB;
        int startA, endA, vStartA, vEndA;
        int startB, endB, vStartB, vEndB;
        if (bodyA.shape instanceof CompoundShape) {
        	shapeA = ((CompoundShape)bodyA.shape).children[indexA];
        	startA = ((CompoundShape)bodyA.shape).vertexStart[indexA];
        	endA = ((CompoundShape)bodyA.shape).vertexStart[indexA+1];
        	vStartA = ((CompoundShape)bodyA.shape).axisStart[indexA];
        	vEndA = ((CompoundShape)bodyA.shape).axisStart[indexA+1];
        } else {
        	shapeA = bodyA.shape;
        	startA = 0;
        	endA = shapeA.points.length;
        	vStartA = 0;
        	vEndA = axesA.length;
        }
        if (bodyB.shape instanceof CompoundShape) {
        	shapeB = ((CompoundShape)bodyB.shape).children[indexB];
        	startB = ((CompoundShape)bodyB.shape).vertexStart[indexB];
        	endB = ((CompoundShape)bodyB.shape).vertexStart[indexB+1];
        	vStartB = ((CompoundShape)bodyB.shape).axisStart[indexB];
            vEndB = ((CompoundShape)bodyB.shape).axisStart[indexB+1];
        } else {
        	shapeB = bodyB.shape;
        	startB = 0;
        	endB = shapeB.points.length;
        	vStartB = 0;
        	vEndB = axesB.length;
        }
        bestDistance = Integer.MIN_VALUE;

        // Test the axes of both shapes. Shallow axes (below 320) are ranked by how far
        // they point across the relative velocity.
        long bestArm = 0;
        // The relative velocity used to break ties among shallow axes.
        relativeVelocity.setDiff (bodyA.velocity, bodyB.velocity);
        for (int v = vStartA; v < vEndA; v++) {
            long x = depthOnAxis (edgesA, startA, endA, edgesB, startB, endB, axesA[v]);
            if (x == Integer.MIN_VALUE) return null;
            // A deeper axis only replaces the best when both are shallow and it lies more across
            // the relative velocity.
            if (x >= bestDistance && bestDistance != Integer.MIN_VALUE) {
                long arm;
                // The absolute cross product with the relative velocity measures how perpendicular
                // to the motion the axis is.
                if (x < 320L && (arm = Math.abs ((long)axesA[v].x * relativeVelocity.y - (long)axesA[v].y * relativeVelocity.x >> 12)) >= bestArm) {
                    bestPoint.set (axesA[v]);
                    bestDistance = (int)x;
                    flipped = true;
                    bestArm = arm;
                }
            } else if (x < 320L) {
                long arm;
                if ((arm = Math.abs ((long)axesA[v].x * relativeVelocity.y - (long)axesA[v].y * relativeVelocity.x >> 12)) >= bestArm) {
                    bestPoint.set (axesA[v]);
                    bestDistance = (int)x;
                    flipped = true;
                    bestArm = arm;
                }
            } else {
                // Deep axes are taken on depth alone without touching bestArm.
                bestPoint.set (axesA[v]);
                bestDistance = (int)x;
                flipped = true;
            }
        }
        for (int v = vStartB; v < vEndB; v++) {
            long x = depthOnAxis (edgesA, startA, endA, edgesB, startB, endB, axesB[v]);
            if (x == Integer.MIN_VALUE) return null;
            // Shape B's axes are tested after A's; equal depth keeps A's axis unless B's is
            // shallow and more across the motion.
            if (x < bestDistance) {
                if (x < 320L) {
                    long arm;
                    if ((arm = Math.abs ((long)axesB[v].x * relativeVelocity.y - (long)axesB[v].y * relativeVelocity.x >> 12)) >= bestArm) {
                        bestPoint.set (axesB[v]);
                        bestDistance = (int)x;
                        flipped = false;
                        bestArm = arm;
                    }
                } else {
                    bestPoint.set (axesB[v]);
                    bestDistance = (int)x;
                    flipped = false;
                }
            } else {
                long arm;
                if (x < 320L && (arm = Math.abs ((long)axesB[v].x * relativeVelocity.y - (long)axesB[v].y * relativeVelocity.x >> 12)) >= bestArm) {
                    bestPoint.set (axesB[v]);
                    bestDistance = (int)x;
                    flipped = false;
                    bestArm = arm;
                }
            }
        }

        tempB.set (bodyA.toWorld (shapeA.centroid));
        tempC.set (bodyB.toWorld (shapeB.centroid));
        tempA.setDiff (tempC, tempB);
        if ((long)bestPoint.x * tempA.x + (long)bestPoint.y * tempA.y >> 12 > 0) bestPoint.mul (-1);

        // Construct contact results and return.
        int countA = selectContactPoints (edgesA, startA, endA, bestPoint, pointsA, offsetsA);
        // Points on shape B are picked against the opposite direction, so both sets face each
        // other.
        bestPoint.mul (-1);
        int countB = selectContactPoints (edgesB, startB, endB, bestPoint, pointsB, offsetsB);
        // A single point on each side becomes a point-to-point contact built fresh rather than a
        // pooled one.
        if (countA == 1 && countB == 1) {
            return new Contact (pointsA[0], pointsB[0], bodyA, bodyB);
        }
        // Manifold.
        resultPoint.x = bestPoint.x; resultPoint.y = bestPoint.y;
        resultPoint.mul (-1);
        Contact result = obtainContact (candidate, resultPoint, bodyA, indexA, bodyB, indexB);
        return buildManifold (result, bestPoint, countA, countB, edgesA, startA, endA, edgesB, startB, endB);
    }

    /**
     * Collide a round child shape with a segment.
     * @param bodyA The body with the round shape.
     * @param indexA The child index of bodyA.
     * @param bodyB The body owning the segment.
     * @param indexB The segment index.
     * @param eA First end point of the segment.
     * @param eB Second end point of the segment.
     * @param edgeType The segment's edge type.
     * @param candidate Existing contact to be updated, or null.
     * @return The contact, or null if a separating axis was found.
     */
    private static Contact collideRoundWithSegment (Body bodyA, int indexA, Body bodyB, int indexB, Force eA, Force eB, short edgeType, Contact candidate) {
    	pairPoints[0] = eA;
    	pairPoints[1] = eB;
    	// Compute normal.
    	axis.set (eB);
    	axis.sub (eA);
    	axis.normalize ();
    	axis.perp ();
    	velocitiesA = zeroVelocities; velocitiesB = bodyA.vertexVelocities;
    	// Edge type 0 takes the side from the body position, type 1 always flips.
        if (edgeType == 0 && !bodyA.position.isLeftOf (eA, eB) || edgeType == 1) axis.mul (-1);
    	Shape shapeA;
    	int offsetA;
    	if (bodyA.shape instanceof CompoundShape) {
    		shapeA = ((CompoundShape)bodyA.shape).children[indexA];
    		offsetA = ((CompoundShape)bodyA.shape).vertexStart[indexA];
    	} else { shapeA = bodyA.shape; offsetA = 0; }
    	// STEP 1: Test the segment normal.
    	bestDistance = Integer.MIN_VALUE;
    	// Only the first end point is projected here; on the segment normal both ends project
    	// alike.
    	long x = depthOnAxisWithRound (pairPoints, 0, 1, bodyA.position, shapeA.radius, offsetA, axis);
        if (x == Integer.MIN_VALUE) return null;
		bestPoint.set (axis);
		bestDistance = (int)x;
		// STEP 2: Test the axis from the shape's position to the nearest end point.
    	int minDist = axis.extent () + shapeA.boundingRadius;
        boolean moved = false;
        for (int v2 = 0; v2 < pairPoints.length; v2++) {
        	tempE.setDiff (pairPoints[v2], bodyA.position);
        	int x2;
        	if ((x2 = tempE.length ()) < minDist) {
        		minDist = x2;
                candidatePoint.set (tempE);
                moved = true;
            }
        }
        if (moved) {
        	candidatePoint.normalize ();
        	// Both end points take part in this axis test.
        	if ((x = depthOnAxisWithRound (pairPoints, 0, 2, bodyA.position, shapeA.radius, offsetA, candidatePoint)) == Integer.MIN_VALUE) return null;
            if (x < bestDistance + 256 || bestDistance == Integer.MIN_VALUE) {
            	bestPoint.set (candidatePoint);
				bestDistance = (int)x;
			}
        }

    	// Construct result contact and return.
        resultPoint.x = bestPoint.x; resultPoint.y = bestPoint.y;
    	// The segment's body is passed first, so the contact's normal belongs to the segment.
    	Contact result = obtainContact (candidate, resultPoint, bodyB, indexB, bodyA, indexA);
    	int count = selectContactPoints (pairPoints, 0, 2, bestPoint, pointsA, offsetsA);
    	return finishManifold (result, bodyA, shapeA, bestPoint, count);
    }

    /**
     * Collide a polygon child shape with a segment.
     * @param bodyA The body with the polygon.
     * @param indexA The child index of bodyA.
     * @param bodyB The body owning the segment.
     * @param indexB The segment index.
     * @param eA First end point of the segment.
     * @param eB Second end point of the segment.
     * @param edgeType The segment's edge type.
     * @param candidate Existing contact to be updated, or null.
     * @return The contact, or null if a separating axis was found.
     */
    private static Contact collidePolygonWithSegment (Body bodyA, int indexA, Body bodyB, int indexB, Force eA, Force eB, short edgeType, Contact candidate) {
    	Force[] edgesA = bodyA.getVertices ();
    	pairPoints[0] = eA;
    	pairPoints[1] = eB;
    	Force[] axesA = bodyA.getAxes ();
    	// Compute normal.
    	axis.set (eB);
    	axis.sub (eA);
    	axis.normalize ();
    	axis.perp ();
    	velocitiesA = bodyA.vertexVelocities; velocitiesB = zeroVelocities;
    	// Edge type 0 takes the side from the body position, type 2 always flips.
        if (edgeType == 0 && !bodyA.position.isLeftOf (eA, eB) || edgeType == 2) axis.mul (-1);
        Shape shapeA;
    	int startA, endA, vStartA, vEndA;
    	if (bodyA.shape instanceof CompoundShape) {
    		shapeA = ((CompoundShape)bodyA.shape).children[indexA];
    		startA = ((CompoundShape)bodyA.shape).vertexStart[indexA];
    		endA = ((CompoundShape)bodyA.shape).vertexStart[indexA+1];
    		vStartA = ((CompoundShape)bodyA.shape).axisStart[indexA];
    		vEndA = ((CompoundShape)bodyA.shape).axisStart[indexA+1];
    	} else { shapeA = bodyA.shape; startA = 0; endA = shapeA.points.length; vStartA = 0; vEndA = axesA.length; }
		// STEP 1: Test the polygon's axes.
    	long x;
		bestDistance = Integer.MIN_VALUE;
        for (int v = vStartA; v < vEndA; v++) {
        	if ((x = depthOnAxis (edgesA, startA, endA, pairPoints, 0, 2, axesA[v])) == Integer.MIN_VALUE) return null;
			if (x < bestDistance || bestDistance == Integer.MIN_VALUE) {
				bestPoint.set (axesA[v]);
	    		bestDistance = (int)x;
	    		flipped = true;
			}
        }
        // STEP 2: Test the segment normal.
        if ((x = depthOnAxis (edgesA, startA, endA, pairPoints, 0, 1, axis)) == Integer.MIN_VALUE) return null;
		// The segment normal wins only when strictly shallower than every polygon axis.
		if (x < bestDistance) {
			bestPoint.set (axis);
    		bestDistance = (int)x;
    		flipped = false;
		}
		// Orient the best axis.
        switch (edgeType) {
        case 0: // Away from the polygon, as seen from the segment's midpoint.
        	tempB.set (eA); tempB.x += eB.x; tempB.y += eB.y; tempB.div (2);
        	tempC.set (bodyA.toWorld (shapeA.centroid));
        	tempA.setDiff (tempB, tempC);
        	if ((long)bestPoint.x * tempA.x + (long)bestPoint.y * tempA.y >> 12 > 0) bestPoint.mul (-1);
        	break;
        case 1: case 2:
        	// One-sided edges keep the best axis on the segment normal's side.
        	if ((long)bestPoint.x * axis.x + (long)bestPoint.y * axis.y >> 12 <= 0) bestPoint.mul (-1);
        }
        // Construct contact results and return.
        int countA = selectContactPoints (edgesA, startA, endA, bestPoint, pointsA, offsetsA);
        bestPoint.mul (-1);
        int countB = selectContactPoints (pairPoints, 0, 2, bestPoint, pointsB, offsetsB);
        if (countA == 1 && countB == 1) {
            return new Contact (pointsA[0], pointsB[0],	bodyA, bodyB);
        }
        // Manifold.
        resultPoint.x = bestPoint.x; resultPoint.y = bestPoint.y;
        resultPoint.mul (-1);
        Contact result = obtainContact (candidate, resultPoint, bodyA, indexA, bodyB, indexB);
        return buildManifold (result, bestPoint, countA, countB, edgesA, startA, endA, pairPoints, 0, 2);
    }

	/** Fill a contact from the points selected on both shapes.
	 * @param candidate The contact to fill.
	 * @param axis The collision axis.
	 * @param countA Number of points selected on the first shape.
	 * @param countB Number of points selected on the second shape.
	 * @param edgesA Vertices of the first shape.
	 * @param startA Index of the first shape's first vertex.
	 * @param endA Index after the first shape's last vertex.
	 * @param edgesB Vertices of the second shape.
	 * @param startB Index of the second shape's first vertex.
	 * @param endB Index after the second shape's last vertex.
	 * @return The filled contact, or null if both counts are 1.
	 */
	private static Contact buildManifold (Contact candidate, Force axis, int countA, int countB, Force[] edgesA, int startA, int endA, Force[] edgesB, int startB, int endB) {
		if (countA == 1 && countB == 2) {
			// With one point on A and two on B, A's point lies on B's face and the axis depth is
			// used directly.
			candidate.setFirstPoint (pointsA[0], bestDistance, true);
			return candidate;
		}
		if (countA == 2 && countB == 1) {
			candidate.setFirstPoint (pointsB[0], bestDistance, false);
			return candidate;
		}
		if (countA == 2 && countB == 2) {
			// Order each pair along the contact face and keep the inner end points of the overlap.
    		int lowA = 0, lowB = 0;
    		long minA, maxA;
    		maxA = minA = ((long)pointsA[0].x * axis.y - (long)pointsA[0].y * axis.x >> 12);
    		long otherA = ((long)pointsA[1].x * axis.y - (long)pointsA[1].y * axis.x >> 12);
    		if (minA > otherA) {
    			minA = otherA;
    			lowA = 1;
    		} else if (minA < otherA) maxA = otherA;
    		long minB, maxB;
    		maxB = minB = ((long)pointsB[0].x * axis.y - (long)pointsB[0].y * axis.x >> 12);
    		long otherB = ((long)pointsB[1].x * axis.y - (long)pointsB[1].y * axis.x >> 12);
    		if (minB > otherB) {
    			minB = otherB;
    			lowB = 1;
    		} else if (maxB < otherB) maxB = otherB;
    		// The upper end of the overlap comes from whichever shape's upper point is lower.
    		if (maxA < maxB) {
    			int offset = pointDepth (pointsA[1-lowA], true, edgesB, startB, endB);
    			candidate.setFirstPoint (pointsA[1-lowA], offset - offsetsA[1-lowA], true);
    		} else {
    			int offset = pointDepth (pointsB[1-lowB], false, edgesA, startA, endA);
    			candidate.setFirstPoint (pointsB[1-lowB], offset - offsetsB[1-lowB], false);
    		}

    		// The lower end comes from whichever shape's lower point is higher.
    		if (minA < minB) {
    			int offset = pointDepth (pointsB[lowB], false, edgesA, startA, endA);
    			candidate.setSecondPoint (pointsB[lowB], offset - offsetsB[lowB], false);
    		} else {
    			int offset = pointDepth (pointsA[lowA], true, edgesB, startB, endB);
    			candidate.setSecondPoint (pointsA[lowA], offset - offsetsA[lowA], true);
    		}
    		return candidate;
		}
		return null;
	}

	/** Depth of a contact point, found by sweeping it along the collision axis and taking the nearest crossing with the other shape's outline.
	 * @param point The contact point.
	 * @param onShapeA True if the point belongs to the first shape.
	 * @param edgesB Vertices of the other shape.
	 * @param startB Index of the other shape's first vertex.
	 * @param endB Index after the other shape's last vertex.
	 * @return The signed distance to the nearest crossing, 0 if there is none, or bestDistance if the best axis doesn't belong to the point's shape.
	 */
	private static final int pointDepth (Force point, boolean onShapeA, Force[] edgesB, int startB, int endB) {
		// Only points on the shape that owns the best axis are swept; the others get the axis
		// depth.
		if (flipped == onShapeA) {
			Force p = tempB;
			p.set (point);
			Force dir = onShapeA ? resultPoint : bestPoint;
			// The sweep runs bestDistance times 1000 units along the axis so it crosses the other
			// outline.
			p.addScaled (dir, bestDistance * 1000);
			Force hit = tempC;
			Force offset = tempD;
			int nearest = -1;
			int depth = 0;
			// Starting at the last vertex closes the outline into a loop.
			int prev = endB - 1;
			for (int i = startB; i < endB; i++) {
				if (Force.intersect (edgesB[i], edgesB[prev], point, p, hit)) {
					offset.set (point);
					offset.sub (hit);
					int len = offset.length ();
					if (nearest == -1 || nearest > len) {
						nearest = len;
						depth = len;
						// A crossing lying in the sweep direction gives a negative depth.
						if ((long)dir.x * offset.x + (long)dir.y * offset.y >> 12 > 0) depth = -depth;
					}
				}
				prev = i;
			}
			if (nearest == -1) return 0;
			return depth;
		}
		return bestDistance;
	}

	/** Fill a contact from the points selected on the first shape of a polygon or segment against a round shape.
	 * @param candidate The contact to fill.
	 * @param bodyA The body with the round shape.
	 * @param shapeA The round shape.
	 * @param axis The collision axis; negated when two points were selected.
	 * @param count Number of points selected.
	 * @return The filled contact, or null for any other count.
	 */
	private static Contact finishManifold (Contact candidate, Body bodyA, Shape shapeA, Force axis, int count) {
		if (count == 1) {
			candidate.setFirstPoint (pointsA[0], bestDistance, true);
			return candidate;
		}
		if (count == 2) {
			// Use the point of the round shape nearest the face.
			axis.mul (-1);
			tempB.set (bodyA.position);
			// The round shape's surface point facing the polygon or segment.
			tempB.addScaled (axis, -shapeA.radius);
			candidate.setFirstPoint (tempB, bestDistance, false);
			return candidate;
		}
		return null;
	}

    /** Projection test of two vertex sets on the given axis, allowing for the vertex velocities in velocitiesA and velocitiesB.
     * @return The negated larger of the two gaps (the penetration depth), or Integer.MIN_VALUE if the axis separates the sets.
     */
    private static long depthOnAxis (Force[] edgesA, int startA, int endA, Force[] edgesB, int startB, int endB, Force dir) {
        // Velocities of the extreme vertices along the axis.
        long slackMinA = 0, slackMinB = 0, slackMaxA = 0, slackMaxB = 0;
        long minA, maxA;
        maxA = minA = (long)edgesA[startA].x * dir.x + (long)edgesA[startA].y * dir.y >> 12;
        for (int v = startA; v < endA; v++) {
        	long proj = (long)edgesA[v].x * dir.x + (long)edgesA[v].y * dir.y >> 12;
        	long vel = (long)velocitiesA[v].x * dir.x + (long)velocitiesA[v].y * dir.y >> 12;
        	// Ties with the current minimum or maximum replace it, so the velocity slack comes
        	// from the last of several equally extreme vertices.
        	if (proj <= minA) {
				minA = proj;
				// Only a velocity carrying the extreme vertex outward counts as slack; the other
				// direction sets it to zero.
				slackMinA = Math.min (vel, 0);
        	} else if (proj >= maxA) {
				maxA = proj;
				slackMaxA = Math.max (vel, 0);
			}
        }
        long minB, maxB;
        maxB = minB = (long)edgesB[startB].x * dir.x + (long)edgesB[startB].y * dir.y >> 12;
        for (int v = startB; v < endB; v++) {
        	long proj = (long)edgesB[v].x * dir.x + (long)edgesB[v].y * dir.y >> 12;
        	long vel = (long)velocitiesB[v].x * dir.x + (long)velocitiesB[v].y * dir.y >> 12;
        	if (proj <= minB) {
				minB = proj;
				slackMinB = Math.min (vel, 0);
        	} else if (proj >= maxB) {
				maxB = proj;
				slackMaxB = Math.max (vel, 0);
			}
        }
        long limitA = Math.min (slackMinA, -slackMaxB);
        long limitB = Math.min (slackMinB, -slackMaxA);
        long gapA = minA - maxB;
        long gapB = minB - maxA;
        // The axis is kept only if neither gap exceeds what the approaching extreme velocities
        // could close; limits are zero or negative, so resting sets still need overlap or contact
        // to pass. Example: gapA of 40 passes only if a vertex of A moves at least 40 units
        // towards B along the axis.
        if (gapA <= -limitA && gapB <= -limitB) {
            // Both gaps are negative when the projections overlap; the larger one is the smaller
            // overlap, negated into a positive depth.
            if (gapA > gapB) return -gapA;
            return -gapB;
        }
        return Integer.MIN_VALUE;
    }

    /** Projection test of a vertex set against a round shape on the given axis, allowing for the vertex velocities in velocitiesA and the velocity velocitiesB[offsetA].
     * @return The negated larger of the two gaps (the penetration depth), or Integer.MIN_VALUE if the axis separates them.
     */
	private static long depthOnAxisWithRound (Force[] edgesA, int startA, int endA, Force center, int radius, int offsetA, Force dir) {
        long slackMinA = 0, slackMinB = 0, slackMaxA = 0, slackMaxB = 0;
        long minA, maxA;
        maxA = minA = (long)edgesA[startA].x * dir.x + (long)edgesA[startA].y * dir.y >> 12;
        for (int v = startA; v < endA; v++) {
        	long proj = (long)edgesA[v].x * dir.x + (long)edgesA[v].y * dir.y >> 12;
        	long vel = (long)velocitiesA[v].x * dir.x + (long)velocitiesA[v].y * dir.y >> 12;
        	if (proj <= minA) {
				minA = proj;
				slackMinA = Math.min (vel, 0);
        	} else if (proj >= maxA) {
				maxA = proj;
				slackMaxA = Math.max (vel, 0);
			}
        }
        // A round shape projects to its centre's projection plus and minus the radius on a unit
        // axis.
        long minB = ((long)center.x * dir.x + (long)center.y * dir.y >> 12) - radius;
        long maxB = ((long)center.x * dir.x + (long)center.y * dir.y >> 12) + radius;
        long vel;
        // The whole round shape moves with one velocity, taken from its first vertex slot.
        if ((vel = (long)velocitiesB[offsetA].x * dir.x + (long)velocitiesB[offsetA].y * dir.y >> 12) < 0) slackMinB = vel;
        else slackMaxB = vel;
        long limitA = Math.min (slackMinA, -slackMaxB);
        long limitB = Math.min (slackMinB, -slackMaxA);
        long gapA = minA - maxB;
        long gapB = minB - maxA;
        if (gapA <= -limitA && gapB <= -limitB) {
            if (gapA > gapB) return -gapA;
            return -gapB;
        }
        return Integer.MIN_VALUE;
    }

	/** Select the vertex lowest along the axis and, if the next lowest is within max(16384, bestDistance) of it, that one too.
	 * @return The number of points put into pair, 1 or 2.
	 */
	private static int selectContactPoints (Force[] edges, int startA, int endA, Force axis, Force[] pair, int[] offsets) {
		// Needs at least two vertices from startA; a single vertex would read past the shape.
		long lowest = (long)edges[startA].x * axis.x + (long)edges[startA].y * axis.y >> 12;
		long second = (long)edges[startA+1].x * axis.x + (long)edges[startA+1].y * axis.y >> 12;
		int lowestIndex = startA, secondIndex = startA+1;
		if (second < lowest) {
			long swap = second;
			second = lowest;
			lowest = swap;
			secondIndex = lowestIndex;
			lowestIndex = startA+1;
		}
		for (int v = startA+2; v < endA; v++) {
			long proj = (long)edges[v].x * axis.x + (long)edges[v].y * axis.y >> 12;
			// A new lowest vertex demotes the old lowest to second place.
			if (proj < lowest) {
				secondIndex = lowestIndex;
				second = lowest;
				lowestIndex = v;
				lowest = proj;
			} else if (proj < second) {
				secondIndex = v;
				second = proj;
			}
		}
		pair[0] = edges[lowestIndex]; offsets[0] = 0;
		// A second point is kept only within max(16384, bestDistance) of the lowest, i.e. at least
		// four units; its offset records how much higher it lies.
		if (second < lowest + Math.max(16384, bestDistance)) {
			pair[1] = edges[secondIndex]; offsets[1] = (int)(second - lowest);
			return 2;
		}
		return 1;
	}

    /** Reuse the given contact, a pooled one or a new one, set up for the given normal and bodies. */
    private static Contact obtainContact (Contact candidate, Force dir, Body bodyA, int indexA, Body bodyB, int indexB) {
        Contact result;
        if (candidate == null) {
            if (ContactPool.size > 0) {
                // The slot is cleared so the pool no longer holds the handed-out contact.
                result = ContactPool.items[--ContactPool.size];
                ContactPool.items[ContactPool.size] = null;

                result.reset ();
                result.init (dir, bodyA, indexA, bodyB, indexB);
            } else {
                result = new Contact (dir, bodyA, indexA, bodyB, indexB);
            }
        } else {
            result = candidate;
            // A reused contact drops its old points before it takes the new normal.
            result.clearPoints ();
            result.init (dir, bodyA, indexA, bodyB, indexB);
        }
        return result;
    }
}
