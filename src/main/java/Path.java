/**
 * A polyline or polygon in world coordinates (layer 7): walls (kind 0) and creep routes. Also
 * used by SpriteDefinition as a relative shape.
 *
 * Level record (no x, y, flags header):
 *   byte kind; boolean closed (byte 0/1); short count; count × (short x, short y)
 * then the link list read by readLinks().
 */
public final class Path extends Entity
{
    // 0 = wall
    public int kind;
    public short count;
    public Point[] points;
    // The last point links back to the first
    public boolean closed;
    public short currentIndex;
    // Bounding box of the points
    public short minX, minY, maxX, maxY;

    public Path()
    {
    }

    public final void loadShape()
    {
        kind = GameCanvas.readByte();
        closed = GameCanvas.readBoolean();
        count = GameCanvas.readShort();
        currentIndex = 0;

        // A negative count is read as an empty path: no points are read.
        if(count < 0)
            count = 0;

        points = new Point[count];

        for(int i = 0; i < count; i++)
        {
            short px = GameCanvas.readShort();
            short py = GameCanvas.readShort();
            points[i] = new Point(px, py);

            // The first point seeds the bounding box, so zeros left over from construction never
            // widen it.
            if(i == 0 || px < minX)
                minX = px;

            if(i == 0 || px > maxX)
                maxX = px;

            if(i == 0 || py < minY)
                minY = py;

            if(i == 0 || py > maxY)
                maxY = py;
        }
    }

    /**
     * Appends the edges whose box meets the box (l, t, r, b) to GameScene.edges as point pairs,
     * while there is room for a pair (400 points).
     */
    public final void addEdgesNear(int l, int t, int r, int b)
    {
        // Fewer than two points make no edge. A path whose box misses the query box is skipped
        // whole.
        if(count < 2 || minX > r || maxX < l || minY > b || maxY < t)
            return;

        GameScene scene = GameCanvas.scene;
        Point[] edges = GameScene.edges;
        // A closed path adds the edge from the last point back to the first: 4 points give 4 edges
        // closed and 3 open.
        int last = closed ? count : count - 1;

        for(int i = 0; i < last; i++)
        {
            Point p = points[i];
            Point q = points[i + 1 < count ? i + 1 : 0];

            // An edge with both ends past the same side of the box cannot meet it.
            if((p.x < l && q.x < l) || (p.x > r && q.x > r) || (p.y < t && q.y < t) || (p.y > b && q.y > b))
                continue;

            // Pairs are never split; when a whole pair does not fit, the scan stops.
            if(scene.edgePointCount + 2 > edges.length)
                return;

            edges[scene.edgePointCount++] = p;
            edges[scene.edgePointCount++] = q;
        }
    }
}
