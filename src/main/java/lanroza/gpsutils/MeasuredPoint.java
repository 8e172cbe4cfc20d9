package lanroza.gpsutils;

import ewe.sys.Time;
import ewe.util.Copyable;

/** This class hold GPS info from <code>GeoPoint</code> plus measurement parameters */
public class MeasuredPoint
		extends GeoPoint
		implements Copyable
{
// properties coming from GPS not initialised by GeoPoint

	/** Altitude of geoid, or -1 if undefined */
	public double altGeoid;
	/** Date in DDMMYY format */
	public int date;
	/** 
	 * Time of measurement, which hold both date and time. <br>
	 * On storage, date has to be stored in <code>date</code> and time in <code>time</code>.
	 */
	public Time measureTime = new Time();
	/** Heading angle, or -1 if undefined */
	public double heading;
	/** Speed, or -1 if undefined */
	public double speed;
	/** Time in HHMMSS.sss format */
	public double time;
	/** Number of satellites involved in geographic position determination. */
	public int satsInSolution = 0;
	/** Precision in horizontal position */
	public double hDOP = 0;
	/** Precision in vertical position */
	public double vDOP = 0;
	/** Whether the position is differential */
	public boolean isDifferential;

	/** Constructor */
	public MeasuredPoint()
	{
		// Unset fields start from the current clock, with -1 for unknown heading, speed and geoid
		// altitude.
		this.initialise();
	}

	/** 
	 * Initialise some members.
	 * Unknown values are :
	 * <ul>
	 * <li><code>heading</code> : -1</li>
	 * <li><code>speed</code> : -1</li>
	 * </ul>
	 */
	public void initialise()
	{
		// GeoPoint fields
		super.initialise();
		// MeasuredPoint fields
		measureTime = new Time();
		// Packs the clock into HHMMSS; 14:05:09 gives 140509.
		time = measureTime.hour * 10000 + measureTime.minute * 100 + measureTime.second;
		// The year is kept as an offset from 2000, so only years 2000 to 2099 round-trip through
		// the two-digit field.
		date = measureTime.day * 10000 + measureTime.month * 100 + (measureTime.year - 2000);
		altGeoid = -1.0;
		heading = -1.0;
		speed = -1.0;
	}

	/** Creates a copy of the object from itself */
	public Object getCopy()
	{
		MeasuredPoint pt = new MeasuredPoint();
		pt.copyFrom(this);
		return pt;
	}

	/** 
	 * Copies fields from <code>o</code>.<br>
	 * For copying <code>measureTime</code>, a new <code>Time</code> instance is created, thus each object have its own time.
	 * @param o Object which fields must be copied from (if not a <code>MeasuredPoint</code>, then this call is ignored)
	 */
	public void copyFrom(Object o)
	{
		// Anything other than a MeasuredPoint leaves this object unchanged, including the GeoPoint
		// fields.
		if (!(o instanceof MeasuredPoint))
		{
			return;
		}
		MeasuredPoint pt = (MeasuredPoint) o;
		// sub fields
		super.copyFrom(o);
		// MeasuredPoint fields
		time = pt.time;
		altGeoid = pt.altGeoid;
		date = pt.date;

		// A fresh Time keeps the copy from sharing a mutable clock with its source.
		this.measureTime = new Time();
		this.measureTime.copyFrom(pt.measureTime);

		heading = pt.heading;
		speed = pt.speed;
		satsInSolution = pt.satsInSolution;
		hDOP = pt.hDOP;
		vDOP = pt.vDOP;
		isDifferential = pt.isDifferential;
	}

	/** Returns the time between this measurement point and the given one, in seconds. Negative means this is earlier than <code>pointTo</code> */
	public double timeTo(MeasuredPoint pointTo)
	{
		// The difference is in milliseconds, so dividing by 1000 gives seconds; the result is
		// positive when this point is later.
		return (this.measureTime.getTime() - pointTo.measureTime.getTime()) / 1000.0;
	}

	/**
	 * Processes members from <code>date</code> and <code>time</code> to fill <code>measureTime</code>.
	 * @see date
	 * @see time
	 */
	public void computeTime()
	{
		int vTmp;
		// Reverses the DDMMYY packing: integer division splits off the day, then the month, and
		// the remainder plus 2000 gives the year.
		vTmp = this.date / 10000;
		this.measureTime.day = vTmp;
		vTmp = this.date - vTmp * 10000;
		this.measureTime.month = vTmp / 100;
		this.measureTime.year = vTmp - this.measureTime.month * 100 + 2000;

		// 140509.25 splits into 14 h, 5 min, 9 s, with the fraction going to millis.
		int iTime = (int) this.time;
		vTmp = iTime / 10000;
		this.measureTime.hour = vTmp;
		vTmp = iTime - vTmp * 10000;
		this.measureTime.minute = vTmp / 100;
		vTmp -= this.measureTime.minute * 100;
		this.measureTime.second = vTmp;

		// The fraction of a second is truncated to whole milliseconds.
		this.measureTime.millis = (int) (1000 * (this.time - iTime));
	}

	/**
	 * Returns the heading formatted as a string
	 */
	public String formatHeading()
	{
		return Converters.formatHeading(heading);
	}

	/**
	 * Returns the speed formatted as a string
	 */
	public String formatSpeed()
	{
		return Converters.formatSpeed(speed);
	}
}
