package lanroza.maputils;

import lanroza.gpsutils.Converters;
import lanroza.gpsutils.GeoPoint;

import ewe.util.Copyable;

/**
 * defines a point supposed to be on the image map and with
 * associated geographical position
 */
public class MapReferencePoint extends GeoPoint implements Copyable
{
	//here we define an additional field describing characters used for saving the point information
	public static final String CSVLINECODE = "VVVII";

	//defines the pixel coordinates of the image
	public int iX, iY;

	//constructs the reference point - we have to set the exact values later
	public MapReferencePoint()
	{
		// A fresh point has pixel position -1,-1, marking it as not yet placed on the image.
		initialise();
	}

	public void initialise()
	{
		//invalid initial map position as name says
		iX = -1;
		iY = -1;

		super.initialise();
	}

	/**
	 * implements the Copyable definition
	 * @param other
	 */
	public void copyFrom(Object other)
	{
		// Objects of any other class are ignored, leaving this point unchanged, including its
		// GeoPoint fields.
		if (!(other instanceof MapReferencePoint)) return ;
		//then call the ancestor definition
		super.copyFrom(other);

		//then add our definitions
		MapReferencePoint pt = (MapReferencePoint)other;
		iX = pt.iX;
		iY = pt.iY;
	}

	public Object getCopy()
	{
		MapReferencePoint pt = new MapReferencePoint();
		pt.copyFrom(this);
		return pt;
	}

	/**
	 * this function reads the csv line for loading the map
	 * @param line
	 * @return
	 * OUT : true if a fix was created from the line
	 */
	public boolean readFromCsvLine(String line)
	{
		// One slot per field: three doubles and two ints, one per letter of CSVLINECODE, in the
		// order formatInBuffer writes them (lat, lon, altitude, iX, iY).
		double[] vDbl = new double[3];
		int[] vInt = new int[2];
		char[] vCh = new char[1];

		Converters.parseCSVSentence( CSVLINECODE, line.getBytes(), 0, line.length()-1, vDbl, vInt, vCh);

		lat = vDbl[0];
		lon = vDbl[1];
		altSeaLevel = vDbl[2];
		iX = vInt[0];
		iY = vInt[1];

		return true;
	}

	/**
	 * this function formats the point into a csv line used for saving
	 * buff is modified with a csv sentence of variable length
	 * @param buff the buffer to be filled in
	 * @return the number of character used
	 */
	public int formatInBuffer(byte[] buff)
	{
    	// The field order must match readFromCsvLine. Fields are comma separated, the line ends
    	// with a newline, and buff must be large enough for the whole line.
    	int cur=0;
    	cur = Converters.writeDblInBuffer(buff, cur, 9, 6, lat);
    	buff[cur] = ',';
    	++cur;

    	cur = Converters.writeDblInBuffer(buff, cur, 10, 6, lon);
    	buff[cur] = ',';
    	++cur;

    	cur = Converters.writeDblInBuffer(buff, cur, 7, 2, altSeaLevel);
    	buff[cur] = ',';
    	++cur;

    	cur = Converters.writeIntInBuffer(buff, cur, 5, iX);
    	buff[cur] = ',';
    	++cur;

    	cur = Converters.writeIntInBuffer(buff, cur, 5, iY);
    	buff[cur] = '\n';
    	++cur;

    	return cur;
	}

}
