package game.duke2;

// Small 2D point value type
final class Point {
  public Point() {}
  
  public short x=0;
  public short y=0;
}
