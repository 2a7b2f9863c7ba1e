/*
 * Holds one item's sprite, frame, position, timing fields and state bytes, plus a draw cell that
 * the constructor sets to kind 1.
 */
package game.duke2;

final class Item {
    Sprite2 sprite = null;
    short frame;
    long nextTime = 0;
    short x;
    short y;
    byte type;
    short yOffset;
    short duration = 0;
    byte state;
    byte subtype = 0;
    byte mode = 0;
    byte direction;
    long expireTime = 0;
    Cell drawInfo = new Cell();

    public Item() {
        // Every item's draw cell starts with kind 1.
        drawInfo.kind = 1;
    }
}
