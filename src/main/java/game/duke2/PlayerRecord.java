package game.duke2;

final class PlayerRecord {
    Sprite2 owner = null;
    short kind;
    long timestamp = 0;
    short startX;
    short startY;
    byte flags;
    short speed;
    short delay = 0;
    byte state;
    byte level = 0;
    byte lives = 0;
    byte score;
    long totalTime = 0;
    Cell counter = new Cell();

    public PlayerRecord() {
        // Every record's counter cell starts with kind 1.
        counter.kind = 1;
    }
}
