package lanroza.gpsutils;

import ewe.io.BufferedOutputStream;
import ewe.io.File;
import ewe.io.FileOutputStream;
import ewe.io.IOException;
import ewe.util.Vector;

/**
 *	This class is used to export GPS tracks into Google Earth KML file.
 */
public class ExporterToKML
{
// constants

	/** Considers that "data" are altitude */
	public static final int DF_ALTITUDE = 1;
	/** Considers that "data" are time */
	public static final int DF_TIME = 2;
	/** Considers that "data" are speed */
	public static final int DF_SPEED = 3;

	// list of required strings in order to produce the KML file (strings are concatenated to produce the final file)
	public static final byte[] sXSHead = "<?xml version=\"1.0\" standalone=\"yes\"?>\n".getBytes();
	/**
	 * The namespace points to KML 2.0, so the tags written below have to follow that schema.
	 */
	public static final byte[] sXSKMLHead = "<kml creator=\"LanroZa http://tracks.example/\" xmlns=\"http://earth.google.com/kml/2.0\">\n".getBytes();
	public static final byte[] sXCKMLHead = "</kml>".getBytes();
	public static final byte[] sXSDoc = "<Document>\n".getBytes();
	public static final byte[] sXCDoc = "</Document>\n".getBytes();
	public static final byte[] sXTVisibility = "<visibility>1</visibility>\n".getBytes();
	public static final byte[] sXTOpen = "<open>1</open>\n".getBytes();
	public static final byte[] sXSFolder = "<Folder>\n".getBytes();
	public static final byte[] sXCFolder = "</Folder>\n".getBytes();
	public static final byte[] sXSPlace = "<Placemark>\n".getBytes();
	public static final byte[] sXCPlace = "</Placemark>\n".getBytes();
	public static final byte[] sXSName = "<name>".getBytes();
	public static final byte[] sXCName = "</name>\n".getBytes();
	public static final byte[] sXSBold = "<b>".getBytes();
	public static final byte[] sXCBold = "</b>".getBytes();
	public static final byte[] sXSPoint = "<![CDATA[<span style=\"color:#".getBytes();
	public static final byte[] sXIPoint = "\">".getBytes();
	public static final byte[] sXCPoint = "</span>]]>".getBytes();
	public static final byte[] sXSLine = "<LineString>\n<coordinates>".getBytes();
	public static final byte[] sXCLine = "</coordinates>\n<tessellate>1</tessellate>\n</LineString>\n".getBytes();
	public static final byte[] sXSStyle = "<Style>\n<LineStyle>\n<color>".getBytes();
	public static final byte[] sXCStyle = "</color>\n<width>2</width>\n</LineStyle>\n</Style>\n".getBytes();

	// color map, as hexadecimal components
	public static final byte[][] clMapRed = {"00".getBytes(), "00".getBytes(), "00".getBytes(), "00".getBytes(), "00".getBytes(), "00".getBytes(), "20".getBytes(), "60".getBytes(), "A0".getBytes(), "E0".getBytes(), "FF".getBytes(), "FF".getBytes(), "FF".getBytes(), "FF".getBytes(), "E0".getBytes(), "A0".getBytes()};
	public static final byte[][] clMapGreen = {"00".getBytes(), "00".getBytes(), "20".getBytes(), "60".getBytes(), "A0".getBytes(), "E0".getBytes(), "FF".getBytes(), "FF".getBytes(), "FF".getBytes(), "FF".getBytes(), "E0".getBytes(), "A0".getBytes(), "60".getBytes(), "20".getBytes(), "00".getBytes(), "00".getBytes()};
	public static final byte[][] clMapBlue = {"A0".getBytes(), "E0".getBytes(), "FF".getBytes(), "FF".getBytes(), "FF".getBytes(), "FF".getBytes(), "E0".getBytes(), "A0".getBytes(), "60".getBytes(), "20".getBytes(), "00".getBytes(), "00".getBytes(), "00".getBytes(), "00".getBytes(), "00".getBytes(), "00".getBytes()};
	/**
	 * Alpha component put in front of the blue, green and red bytes in line styles.
	 */
	public static final byte[] clTransparent = "CC".getBytes();

// properties

	/** Single track to export */
	protected TrackRecord myTr = null;
	/** Tracks to export, when built from a Vector */
	protected Vector myVect = null;
	// computed min and max value, used to compute the color
	protected double myMinVal = 0;
	/**
	 * Set by scanMinMaxLegendValues; after a scan over at least one point, myMaxVal is strictly
	 * greater than myMinVal.
	 */
	protected double myMaxVal = 0;

// methods

	/** Creates a new instance of ExporterToKML */
	public ExporterToKML(TrackRecord track)
	{
		this.myTr = track;
	}

	/** Creates a new instance of ExporterToKML. <code>v</code> must be a Vector of <code>TrackRecord</code> */
	public ExporterToKML(Vector v)
	{
		// If any element is not a TrackRecord, or the vector is empty, myVect stays null and no
		// track is set.
		for (int idx = v.size() - 1; idx >= 0; idx--)
		{
			if (!(v.elementAt(idx) instanceof TrackRecord))
			{
				return;
			}
		}
		if (v.size() > 0)
		{
			myVect = v;
		}
	}

	/** 
	 * Exports into specified file. 
	 * @param fOut the file where to write KML data
	 * @param dataFlag one of the <code>DF</code> identifiers 
	 * @return false when the file could not be written
	 */
	public boolean exportToFile(File fOut, int dataFlag)
	{
		// buffer used to format data before writing to file
		byte[] buf = new byte[20];
		// Byte count returned by the last format call, used as the write length for buf.
		int lg = 0;
		// buffers used for latitude and longitude formatting
		byte[][] bLat = new byte[2][20];
		int[] iLat = new int[2];
		byte[][] bLon = new byte[2][20];
		int[] iLon = new int[2];
		// buffers used for "altitude" formatting
		byte[][] bVal = new byte[2][20];
		int[] iVal = new int[2];


		try
		{
			FileOutputStream fWFile = new FileOutputStream(fOut);
			BufferedOutputStream fW = new BufferedOutputStream(fWFile);

			// write document header
			fW.write(sXSHead);
			fW.write(sXSKMLHead);
			fW.write(sXSDoc);

			// write "label" for this document
			fW.write(sXSName);
			fW.write("LanroZa tracks".getBytes());
			fW.write(sXCName);

			// write legend
			fW.write(sXSFolder);
			fW.write(sXSName);
			fW.write("Legend :".getBytes());
			switch (dataFlag)
			{
				case DF_ALTITUDE:
				{
					fW.write(" Altitude (m)".getBytes());
					break;
				}
				case DF_TIME:
				{
					fW.write(" Time (s)".getBytes());
					break;
				}
				case DF_SPEED:
				{
					fW.write(" Speed (km/h)".getBytes());
					break;
				}
			}
			// find the Min and Max values from data
			scanMinMaxLegendValues(dataFlag);
			fW.write(sXCName);
			// One name-only placemark per color, with no geometry, so the legend shows the ramp
			// with its values.
			for (int idxV = 0; idxV < clMapRed.length; idxV++)
			{
				fW.write(sXSPlace);
				fW.write(sXSName);

				// The HTML span takes the color as red, green, blue, unlike the KML line style
				// further down.
				fW.write(sXSPoint);
				fW.write(clMapRed[idxV]);
				fW.write(clMapGreen[idxV]);
				fW.write(clMapBlue[idxV]);
				fW.write(sXIPoint);
				fW.write(sXSBold);

				// Spreads the range evenly over the 16 entries; with min 100 and max 250, index 5
				// gives 150 and index 15 gives 250.
				double vLegend = (myMaxVal - myMinVal) * idxV / (clMapRed.length - 1) + myMinVal;
				switch (dataFlag)
				{
					case DF_ALTITUDE:
					{
						lg = formatAltitude(buf, vLegend);
						break;
					}
					case DF_TIME:
					{
						lg = formatDuration(buf, vLegend);
						break;
					}
					case DF_SPEED:
					{
						lg = formatSpeed(buf, vLegend);
						break;
					}
				}
				fW.write(buf, 0, lg);
				fW.write(sXCBold);
				fW.write(sXCPoint);

				fW.write(sXCName);
				fW.write(sXTVisibility);

				fW.write(sXCPlace);
			}
			// end legend
			fW.write(sXTOpen);
			fW.write(sXTVisibility);
			fW.write(sXCFolder);

			// start tracks
			fW.write(sXSFolder);
			fW.write(sXSName);
			fW.write("Tracks".getBytes());
			fW.write(sXCName);

			// One pass over myTr when no vector was given.
			int nbTracks = 1;
			if (myVect != null)
			{
				nbTracks = myVect.size();
			}
			TrackRecord trCur = myTr;
			// idxB selects which of the two buffer slots takes the next point; the other slot
			// still holds the previous point.
			int idxB = 0;
			for (int idxTrk = 0; idxTrk < nbTracks; idxTrk++)
			{
				fW.write(sXSFolder);
				fW.write(sXSName);
				fW.write("Track".getBytes());
				lg = formatIdxPoint(buf, idxTrk);
				fW.write(buf, 0, lg);
				fW.write(sXCName);
				if (myVect != null)
				{
					trCur = (TrackRecord) myVect.elementAt(idxTrk);	
				}

				// The first point only fills a slot and emits nothing. A track with N points gives
				// N-1 segments, and it must hold at least one point.
				TrackPoint lastPt = (TrackPoint) trCur.vPoints.elementAt(0);
				iLat[idxB] = formatLatOrLon(bLat[idxB], lastPt.lat);
				iLon[idxB] = formatLatOrLon(bLon[idxB], lastPt.lon);
				switch (dataFlag)
				{
					case DF_ALTITUDE:
					{
						iVal[idxB] = formatAltitude(bVal[idxB], lastPt.altSeaLevel);
						break;
					}
					case DF_TIME:
					{
						iVal[idxB] = formatDuration(bVal[idxB], lastPt.durationHere);
						break;
					}
					case DF_SPEED:
					{
						iVal[idxB] = formatSpeed(bVal[idxB], lastPt.speed);
						break;
					}
				}
				// The slot just filled becomes the "previous" slot for the first segment.
				idxB = 1 - idxB;

				int nbPt = trCur.vPoints.size();
				for (int idxP = 1; idxP < nbPt; idxP++)
				{
					TrackPoint tPt = (TrackPoint) trCur.vPoints.elementAt(idxP);

					iLat[idxB] = formatLatOrLon(bLat[idxB], tPt.lat);
					iLon[idxB] = formatLatOrLon(bLon[idxB], tPt.lon);

					double val = 0;
					switch (dataFlag)
					{
						case DF_ALTITUDE:
						{
							val = tPt.altSeaLevel;
							iVal[idxB] = formatAltitude(bVal[idxB], val);
							break;
						}
						case DF_TIME:
						{
							val = tPt.durationHere;
							iVal[idxB] = formatDuration(bVal[idxB], val);
							break;
						}
						case DF_SPEED:
						{
							val = tPt.speed;
							iVal[idxB] = formatSpeed(bVal[idxB], val);
							break;
						}
					}
					// start point format
					fW.write(sXSPlace);
					fW.write(sXSName);

					fW.write(sXSPoint);
					// Each segment is colored by its end point's value.
					int idxC = colorIndexOf(val);
					fW.write(clMapRed[idxC]);
					fW.write(clMapGreen[idxC]);
					fW.write(clMapBlue[idxC]);
					fW.write(sXIPoint);
					fW.write("path".getBytes());
					// Segments are numbered from 1, matching the index of their end point.
					lg = formatIdxPoint(buf, idxP);
					fW.write(buf, 0, lg);
					fW.write(sXCPoint);

					fW.write(sXCName);
					// end point format					
					// start draw line
					fW.write(sXSLine);
					// Slot holding the segment's start point.
					int idxLast = 1 - idxB;
					// note : longitude, latitude and altitude in KML data are separated by a comma ',',
					// the two points by a blank
					fW.write(bLon[idxLast], 0, iLon[idxLast]);
					fW.write(',');
					fW.write(bLat[idxLast], 0, iLat[idxLast]);
					fW.write(',');
					fW.write(bVal[idxLast], 0, iVal[idxLast]);
					fW.write(' ');
					fW.write(bLon[idxB], 0, iLon[idxB]);
					fW.write(',');
					fW.write(bLat[idxB], 0, iLat[idxB]);
					fW.write(',');
					fW.write(bVal[idxB], 0, iVal[idxB]);

					fW.write(sXCLine);

					// line style
					fW.write(sXSStyle);
					// color : define a simple semi-transparent color
					fW.write(clTransparent);
					// KML colors are written in alpha, blue, green, red order
					fW.write(clMapBlue[idxC]);
					fW.write(clMapGreen[idxC]);
					fW.write(clMapRed[idxC]);
					fW.write(sXCStyle);

					fW.write(sXCPlace);
					// end draw line
					idxB = 1 - idxB;
				}
				// end of track folder
				fW.write(sXCFolder);
			}
			// end of tracks
			fW.write(sXCFolder);

			fW.write(sXTOpen);
			fW.write(sXTVisibility);

			// close document
			fW.write(sXCDoc);

			fW.write(sXCKMLHead);
			// Flushes the buffered bytes before closing the underlying file stream.
			fW.flush();
			fW.close();
			return true;
		}
		catch (SecurityException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/** Calcs minimal and maximal values for legend <code>dataFlag</code> */
	public void scanMinMaxLegendValues(int dataFlag)
	{
		// Starting from the opposite infinities lets the first point set both bounds.
		myMinVal = Double.POSITIVE_INFINITY;
		myMaxVal = Double.NEGATIVE_INFINITY;
		int nbTrk = 1;
		if (myVect != null)
		{
			nbTrk = myVect.size();
		}
		TrackRecord trCur = myTr;
		for (int idxTrk = 0; idxTrk < nbTrk; idxTrk++)
		{
			if (myVect != null)
			{
				trCur = (TrackRecord) myVect.elementAt(idxTrk);
			}

			for (int idxP = trCur.vPoints.size() - 1; idxP >= 0; idxP--)
			{
				TrackPoint tPt = (TrackPoint) trCur.vPoints.elementAt(idxP);

				double v = 0;
				switch (dataFlag)
				{
					case DF_ALTITUDE:
					{
						v = tPt.altSeaLevel;
						break;
					}
					case DF_TIME:
					{
						v = tPt.durationHere;
						break;
					}
					case DF_SPEED:
					{
						v = tPt.speed;
						break;
					}
				}
				if (v > myMaxVal)
				{
					myMaxVal = v;
				}
				if (v < myMinVal)
				{
					myMinVal = v;
				}
			}
		}
		// in order to prevent 'divide by zero'
		if (myMaxVal == myMinVal)
		{
			// A flat track with every value at 12 gets range 12..13, so every point maps to color
			// index 0.
			myMaxVal = myMinVal + 1;
		}
	}

	/** Returns the index in color arrays corresponding to key value */
	public int colorIndexOf(double val)
	{
		// Maps the scanned range onto indices 0..15, rounded by +0.5. With range 0..300, 100 gives
		// 5 and 110 gives 6. A value outside the range gives an index outside the arrays.
		return (int) ((val - myMinVal) * (clMapRed.length - 1) / (myMaxVal - myMinVal) + 0.5);
	}

	public int formatAltitude(byte[] buf, double val)
	{
		return Converters.writeDblInBuffer(buf, 0, 6, 1, val);
	}

	public int formatDuration(byte[] buf, double val)
	{
		// The cast truncates to whole seconds.
		return Converters.writeIntInBuffer(buf, 0, 5, (int) val);
	}

	public int formatSpeed(byte[] buf, double val)
	{
		return Converters.writeDblInBuffer(buf, 0, 5, 1, val);
	}

	public int formatLatOrLon(byte[] buf, double val)
	{
		return Converters.writeDblInBuffer(buf, 0, 10, 6, val);
	}

	public int formatIdxPoint(byte[] buf, int idx)
	{
		// Returns the number of bytes written, like the other format helpers.
		return Converters.writeIntInBuffer(buf, 0, 4, idx);
	}
}
