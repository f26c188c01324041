package lib;

public class Point3 {
	float x;
	float y;
	float z;
	
	public Point3 add(Point3 pt) {
		return new Point3(pt.x+x,pt.y+y,pt.z+z);
	}
	
	public Point3 subtract(Point3 pt) {
		return new Point3(x-pt.x,y-pt.y,z-pt.z);
	}
	
	/**
	 * Copies pt into this point and returns this.
	 */
	public Point3 set(Point3 pt) {
		x = pt.x;
		y = pt.y;
		z = pt.z;
		return this;
	}

	Point3(float fx, float fy, float fz) {
		x = fx;
		y = fy;
		z = fz;
	}
	
	public static float abs(float value) {
		return (value <= 0) ? 0 - value : value;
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
