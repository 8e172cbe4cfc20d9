package lanroza.gpsutils;

/** Class to define coordinates of a direction in Cartesian mark */
public class GeoDirection
{

	/** Constructor which set coordinates to 0 */
	public GeoDirection()
	{
		// Coordinates are stored as doubles even though the second constructor takes ints.
		x = 0;
		y = 0;
		z = 0;
	}

	/** Constructor which set initials coordinates */
	public GeoDirection(int xx, int yy, int zz)
	{
		x = xx;
		y = yy;
		z = zz;
	}

	/** X coordinate */
	public double x;
	/** Y coordinate */
	public double y;
	/** Z coordinate */
	public double z;


	/** Computes the unit North and East direction vectors at point <code>pt</code> */
	public static void vectorsNorthEast(GeoPoint pt, GeoDirection dNorth, GeoDirection dEast)
	{
		// compute if required
		if (pt.lat >= GeoPoint.dummyAng)
		{
			// A latitude at or above GeoPoint.dummyAng marks it as not yet computed, so it is
			// derived first.
			pt.computeLatLonAlt();
		}
		// initialise direction as vector in 3 dimensions
		double cosLat = Math.cos(pt.lat * Math.PI / 180);
		double sinLat = Math.sin(pt.lat * Math.PI / 180);
		double cosLon = Math.cos(pt.lon * Math.PI / 180);
		double sinLon = Math.sin(pt.lon * Math.PI / 180);

		// At latitude 0 and longitude 0 this gives North (0,0,1) and East (0,1,0). The squares
		// already sum to 1, so normalizing only absorbs rounding.
		dNorth.x = -cosLon * sinLat;
		dNorth.y = -sinLon * sinLat;
		dNorth.z = cosLat;

		// normalize the vector
		double len = 1.0 / Math.sqrt(dNorth.x * dNorth.x + dNorth.y * dNorth.y + dNorth.z * dNorth.z);
		dNorth.x *= len;
		dNorth.y *= len;
		dNorth.z *= len;

		// East direction
		dEast.x = -sinLon;
		dEast.y = cosLon;
		dEast.z = 0.0;
		// normalize the vector
		len = 1.0 / Math.sqrt(dEast.x * dEast.x + dEast.y * dEast.y);
		dEast.x *= len;
		dEast.y *= len;
	}

	/** Returns a string representation of the vector */
	public String toString()
	{
		return "(" + x + "," + y + "," + z + ")";
	}
}
