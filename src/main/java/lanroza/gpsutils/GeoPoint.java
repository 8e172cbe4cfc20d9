package lanroza.gpsutils;

import ewe.util.Copyable;

/**
 * A position on the WGS84 ellipsoid, kept both as latitude / longitude / altitude and as
 * Earth-centred Cartesian coordinates, with its UTM reference.<br>
 * The Cartesian values are not derived on each call: whoever sets <code>lat</code> and
 * <code>lon</code> calls <code>computeCartesian()</code>.
 */
public class GeoPoint implements Copyable
{
	/** An impossible angle: a latitude at or above it is not yet derived from x, y, z */
	public static final double dummyAng = 1000.0;

	/** WGS84 semi-major axis (m) */
	private static final double WGS84_A = 6378137.0;
	/** WGS84 flattening */
	private static final double WGS84_F = 1.0 / 298.257223563;
	/** WGS84 first eccentricity squared */
	private static final double WGS84_E2 = WGS84_F * (2.0 - WGS84_F);
	/** UTM scale factor on the central meridian */
	private static final double UTM_K0 = 0.9996;
	/** UTM latitude bands from 80S, 8 degrees each (X spans 72N to 84N) */
	private static final String UTM_BANDS = "CDEFGHJKLMNPQRSTUVWXX";

	/** Latitude in degrees, north positive */
	public double lat;
	/** Longitude in degrees, east positive */
	public double lon;
	/** Altitude in metres */
	public double altSeaLevel;
	/** Earth-centred Cartesian coordinates in metres */
	public double x, y, z;
	/** UTM zone number, 1 to 60 */
	public int uTMLonZone;
	/** UTM latitude band letter */
	public char uTMLatZone;
	/** UTM easting and northing in metres */
	public double uTMEasting, uTMNorthing;

	/** Constructor: the point at latitude 0, longitude 0, altitude 0 */
	public GeoPoint()
	{
		this.initialise();
	}

	/** Sets the point at latitude 0, longitude 0, altitude 0, with its Cartesian and UTM values */
	public void initialise()
	{
		lat = 0;
		lon = 0;
		altSeaLevel = 0;
		computeCartesian();
		computeLatLonToUTMRef();
	}

	/** Creates a copy of the object from itself */
	public Object getCopy()
	{
		GeoPoint pt = new GeoPoint();
		pt.copyFrom(this);
		return pt;
	}

	/**
	 * Copies fields from <code>o</code>.
	 * @param o Object which fields must be copied from (if not a <code>GeoPoint</code>, then this call is ignored)
	 */
	public void copyFrom(Object o)
	{
		if (!(o instanceof GeoPoint))
		{
			return;
		}
		GeoPoint pt = (GeoPoint) o;
		lat = pt.lat;
		lon = pt.lon;
		altSeaLevel = pt.altSeaLevel;
		x = pt.x;
		y = pt.y;
		z = pt.z;
		uTMLonZone = pt.uTMLonZone;
		uTMLatZone = pt.uTMLatZone;
		uTMEasting = pt.uTMEasting;
		uTMNorthing = pt.uTMNorthing;
	}

	/** Computes <code>x, y, z</code> from <code>lat, lon, altSeaLevel</code> */
	public void computeCartesian()
	{
		double phi = lat * Math.PI / 180;
		double lambda = lon * Math.PI / 180;
		double sinPhi = Math.sin(phi);
		double cosPhi = Math.cos(phi);
		// radius of curvature in the prime vertical
		double n = WGS84_A / Math.sqrt(1 - WGS84_E2 * sinPhi * sinPhi);
		x = (n + altSeaLevel) * cosPhi * Math.cos(lambda);
		y = (n + altSeaLevel) * cosPhi * Math.sin(lambda);
		z = (n * (1 - WGS84_E2) + altSeaLevel) * sinPhi;
	}

	/** Computes <code>lat, lon, altSeaLevel</code> from <code>x, y, z</code> (Bowring's formula) */
	public void computeLatLonAlt()
	{
		double b = WGS84_A * (1 - WGS84_F);
		double ep2 = (WGS84_A * WGS84_A - b * b) / (b * b);
		double p = Math.sqrt(x * x + y * y);
		double theta = Math.atan2(z * WGS84_A, p * b);
		double sinT = Math.sin(theta);
		double cosT = Math.cos(theta);
		double phi = Math.atan2(z + ep2 * b * sinT * sinT * sinT, p - WGS84_E2 * WGS84_A * cosT * cosT * cosT);
		double sinPhi = Math.sin(phi);
		lat = phi * 180 / Math.PI;
		lon = Math.atan2(y, x) * 180 / Math.PI;
		// valid at every latitude, poles included
		altSeaLevel = p * Math.cos(phi) + z * sinPhi - WGS84_A * Math.sqrt(1 - WGS84_E2 * sinPhi * sinPhi);
	}

	/** Computes the UTM zone, band, easting and northing from <code>lat, lon</code> */
	public void computeLatLonToUTMRef()
	{
		int zone = (int) Math.floor((lon + 180) / 6) + 1;
		if (zone > 60) zone = 60;
		// south-west Norway and Svalbard exceptions
		if (lat >= 56 && lat < 64 && lon >= 3 && lon < 12) zone = 32;
		if (lat >= 72 && lat < 84)
		{
			if (lon >= 0 && lon < 9) zone = 31;
			else if (lon >= 9 && lon < 21) zone = 33;
			else if (lon >= 21 && lon < 33) zone = 35;
			else if (lon >= 33 && lon < 42) zone = 37;
		}
		int band = (int) Math.floor((lat + 80) / 8);
		if (band < 0) band = 0;
		if (band >= UTM_BANDS.length()) band = UTM_BANDS.length() - 1;
		uTMLonZone = zone;
		uTMLatZone = UTM_BANDS.charAt(band);

		double ep2 = WGS84_E2 / (1 - WGS84_E2);
		double e4 = WGS84_E2 * WGS84_E2;
		double e6 = e4 * WGS84_E2;
		double phi = lat * Math.PI / 180;
		double lambda0 = ((zone - 1) * 6 - 180 + 3) * Math.PI / 180;
		double sinPhi = Math.sin(phi);
		double cosPhi = Math.cos(phi);
		double tanPhi = Math.tan(phi);

		double n = WGS84_A / Math.sqrt(1 - WGS84_E2 * sinPhi * sinPhi);
		double t = tanPhi * tanPhi;
		double c = ep2 * cosPhi * cosPhi;
		double a = cosPhi * (lon * Math.PI / 180 - lambda0);
		// meridian arc from the equator
		double m = WGS84_A * ((1 - WGS84_E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
			- (3 * WGS84_E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
			+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
			- (35 * e6 / 3072) * Math.sin(6 * phi));

		double a2 = a * a;
		uTMEasting = UTM_K0 * n * (a + (1 - t + c) * a2 * a / 6
			+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * a2 * a2 * a / 120) + 500000.0;
		uTMNorthing = UTM_K0 * (m + n * tanPhi * (a2 / 2 + (5 - t + 9 * c + 4 * c * c) * a2 * a2 / 24
			+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * a2 * a2 * a2 / 720));
		if (lat < 0) uTMNorthing += 10000000.0;
	}

	/**
	 * Returns the vector from this point to <code>p</code>, in <code>dir</code> or in a new
	 * <code>GeoDirection</code> if <code>dir</code> is null.
	 */
	public GeoDirection directionTo(GeoPoint p, GeoDirection dir)
	{
		if (dir == null) dir = new GeoDirection();
		dir.x = p.x - x;
		dir.y = p.y - y;
		dir.z = p.z - z;
		return dir;
	}

	/**
	 * Sets <code>dest</code> (or a new <code>GeoPoint</code> if null) at this point moved by
	 * <code>l1</code> metres along <code>d1</code> and <code>l2</code> metres along <code>d2</code>.
	 * With <code>derive</code> its latitude, longitude and altitude are computed, else its latitude
	 * is set to <code>dummyAng</code>.
	 * @return dest
	 */
	public GeoPoint moveBy(boolean derive, GeoDirection d1, double l1, GeoDirection d2, double l2, GeoPoint dest)
	{
		if (dest == null) dest = new GeoPoint();
		dest.x = x + l1 * d1.x + l2 * d2.x;
		dest.y = y + l1 * d1.y + l2 * d2.y;
		dest.z = z + l1 * d1.z + l2 * d2.z;
		if (derive)
		{
			dest.computeLatLonAlt();
		}
		else
		{
			dest.lat = dummyAng;
		}
		return dest;
	}

	/**
	 * Returns the heading from this point to <code>p</code>, in degrees clockwise from north
	 * (0 to 360), measured in the plane of this point's north and east directions.
	 */
	public double headingTo(GeoPoint p)
	{
		GeoDirection dN = new GeoDirection();
		GeoDirection dE = new GeoDirection();
		GeoDirection.vectorsNorthEast(this, dN, dE);
		GeoDirection d = directionTo(p, null);
		double north = d.x * dN.x + d.y * dN.y + d.z * dN.z;
		double east = d.x * dE.x + d.y * dE.y + d.z * dE.z;
		double hdg = Math.atan2(east, north) * 180 / Math.PI;
		if (hdg < 0) hdg += 360;
		return hdg;
	}

	/** Returns the straight distance in metres between this point and <code>p</code> */
	public double distance(GeoPoint p)
	{
		double dx = p.x - x;
		double dy = p.y - y;
		double dz = p.z - z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
