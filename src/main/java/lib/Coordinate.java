package lib;

public class Coordinate {
  float x; //point in 3d space as a vector
  float y;
  float z;
  /**
   * A plain three-float point; add, subtract and set take a Point3.
   */
  Coordinate(float fx,float fy, float fz) { 
    x = fx; y = fy; z = fz;
  }
  public Coordinate add(Point3 pt) {
    return new Coordinate(pt.x + x,pt.y + y,pt.z + z);
  }
  public Coordinate subtract(Point3 pt) {
    return new Coordinate(x - pt.x,y - pt.y,z - pt.z); 
  }
  /**
   * Copies pt into this object and returns it.
   */
  public Coordinate set(Point3 pt) {
    x = pt.x; y = pt.y; z = pt.z;
    return this;
  }
  public static float abs(float a) {
    // Zero and negative values both take the negation branch, so -0.0F becomes 0.0F.
    return a <= 0.0F ? 0.0F - a : a;
  }
  public float getX() {
    return x;
  }
  public float getY() {
    return y;
  }
  public float getZ() {
    return z;
  }
}
