/*
 * Holds a kind, flags and an x/y offset, chained to another Cell through next.
 */
package game.duke2;

final class Cell {
    public byte kind;
    public byte flags;
    public short offsetX    = 0;
    public short offsetY    = 0;

    Cell next;
}
