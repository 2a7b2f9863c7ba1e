/*
 * Rectangle in 16-bit coordinates with overlap and point tests, where the tests treat edges
 * differently from one another.
 */
package game.duke2;

final class Rect
{
    public short x;
    public short y;
    public short width;
    public short height;

    public Rect()
    {
    }

    public Rect(short x, short y, short width, short height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Values are narrowed to short, so any number outside -32768..32767 wraps rather than being
     * clamped.
     */
    public Rect(int x, int y, int width, int height)
    {
        this.x = (short)x;
        this.y = (short)y;
        this.width = (short)width;
        this.height = (short)height;
    }

    /**
     * The edges are handled unevenly: with this at x=0, width=10, a box at x=10 overlaps because
     * 10 < 10 fails, but a box at x=-5, width=5 does not because 0 <= 0 holds.
     */
    public final boolean intersects(short x, short y, short width, short height)
    {
        // x values
        if ((x + width) <= this.x) { return false; }
        if ((this.x + this.width) < x) { return false; }

        // y values
        if ((y + height) <= this.y) { return false; }
        if ((this.y + this.height) < y) { return false; }

        // at this stage, points overlap
        return true;
    }

    public final boolean contains(short x, short y)
    {
        // Strict comparisons exclude every edge, so a point at exactly this.x or this.y is
        // outside.
        if ((x > this.x) && (x < (this.x + this.width)) &&
            (y > this.y) && (y < (this.y + this.height)))
        {
            return true;
        }
        return false;
    }

    public final boolean containsSlanted(short x, short y)
    {
        // The allowed band starts at this.x and moves right one pixel for each pixel below this.y,
        // with width minus height as its length; for x=0, y=0, width=30, height=10, a point at y=4
        // must have x strictly between 4 and 24, and y itself is not range-checked.
        int minx = this.x + (y - this.y);
        int span = this.width - this.height;
        if ((x > minx) && (x < (minx + span)))
        {
            return true;
        }
        return false;
    }

} // end of class
