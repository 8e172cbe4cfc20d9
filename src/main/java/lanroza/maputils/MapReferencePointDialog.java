package lanroza.maputils;

import lanroza.gpsutils.GeoPoint;
import lanroza.gpsutils.PositionTracer;
import lanroza.gpsutils.SerialGPSConnection;

import ewe.fx.Color;
import ewe.fx.Dimension;
import ewe.sys.Device;
import ewe.ui.CellPanel;
import ewe.ui.CheckBoxGroup;
import ewe.ui.Container;
import ewe.ui.ControlEvent;
import ewe.ui.Form;
import ewe.ui.mButton;
import ewe.ui.mCheckBox;
import ewe.ui.mInput;
import ewe.ui.mLabel;
import ewe.ui.mTextPad;

/**
 * a dialog for registering a geographic position at a given point in the map,
 * either from the current GPS position or from typed in values
 */
public class MapReferencePointDialog extends Form
{
	public Container fParent = null;
	public PositionTracer myPositionTracer = null;

	/**
	 * Indexed by the selected choice. Entry 0 goes with the GPS check box and entry 1 with typed
	 * values, matching the order in which the boxes join cbgChoice.
	 */
	public final static String[] tstInfo =
	{
		"Sets latitude longitude of this point to current GPS position.",
		"Enter Latitude and longitude in the form +Deg Min Sec.dec\nLatitude is positive North, longitude is positive East"
	};
	public CheckBoxGroup cbgChoice = new CheckBoxGroup();
	public mCheckBox mchkPosition = new mCheckBox("Current GPS position");
	public mCheckBox mchkValues   = new mCheckBox("Type in lat/lon values");
	public mLabel    mlLat = new mLabel("Lat: ");
	public mLabel    mlLon = new mLabel("Lon: ");
	public mTextPad mtInfo = new mTextPad();

	public mInput miLat = new mInput("                 ");
	public mInput miLon = new mInput("                 ");
	/**
	 * GeoPoint.dummyAng marks a value that is not yet set or was rejected by convertValOK.
	 */
	public double dVLat = GeoPoint.dummyAng;
	public double dVLon = GeoPoint.dummyAng;

	public MapReferencePointDialog(Container parent)
	{
		super();
		fParent = parent;
		setTitle( "Input location coordinates" );

		mchkPosition.setGroup( cbgChoice );
		mchkValues.setGroup( cbgChoice );

		mtInfo.setAsStaticDisplay( true );

		CellPanel cpVal = new CellPanel();
		addLast( mchkPosition );
		cpVal.addLast(mchkValues );
		cpVal.addNext( mlLat );
		cpVal.addLast( miLat );
		cpVal.addNext( mlLon );
		cpVal.addLast( miLon );
		addLast( cpVal );
		addLast( mtInfo );

		//associate standard buttons
		if (ok == null )
		{
			ok = new mButton("OK", "res/iconok.bmp", Color.White);
			addNext(ok);
		}
		if (cancel == null)
		{
			cancel = new mButton("CANCEL", "res/iconcancel.bmp", Color.White);
			addLast(cancel );
		}

		//size the latitude/longitude input panel relative to the parent or the screen
		Dimension dimP = new Dimension();
		if (fParent == null)
		{
			dimP = Device.getScreenSize();
		}
		else
			dimP = fParent.getSize(dimP );
		// Sizes are fractions of the parent or screen size, e.g. a 240x320 screen gives 192x64 for
		// the inputs and 192x128 for the text.
		cpVal.setPreferredSize( (int)(dimP.width * 0.8), (int)(dimP.height * 0.2));

		//we need a text space for the message
		mtInfo.setPreferredSize( (int)(dimP.width * 0.8), (int)(dimP.height * 0.4) );
		// updateTracer runs first because, without a tracer, it switches the choice to typed
		// values, which setDialogFromIndex then reflects.
		updateTracer();
		setDialogFromIndex();
	}

	/**
	 * sets the tracer pointer from the calling tracer
	 * @param pT
	 */
	public void setMyPositionTracer( PositionTracer pT)
	{
		myPositionTracer = pT;
		updateTracer();
	}

	//set the position from the given point
	public void setPosition(GeoPoint pt)
	{
		String msg;
		dVLat = pt.lat;
		dVLon = pt.lon;

		// Writes "deg min sec" in the blank separated form that convertValOK parses, e.g. 45.7625
		// becomes "45 45 45.0". OK always reparses these fields, so both formats must stay in
		// step. The longitude block below repeats this logic.
		double dV = dVLat;
		int    iV = (int)dV;
		//keep the sign when the degree part is zero
		msg = (dV < 0 && iV == 0) ? "-0" : Integer.toString(iV);
		// Minutes and seconds come from the absolute value, e.g. -0.5 gives "-0 30 0.0".
		if (dV < 0)
		{
			dV = -dV;
			iV = - iV;
		}
		dV -= iV;
		dV *= 60;
		iV = (int)dV;
		msg = msg + " "+ iV;
		dV -= iV;
		dV *= 60;
		msg = msg + " " + dV;
		miLat.setText( msg );

		dV = dVLon;
		iV = (int)dV;
		msg = (dV < 0 && iV == 0) ? "-0" : Integer.toString(iV);
		if (dV < 0)
		{
			dV = -dV;
			iV = - iV;
		}
		dV -= iV;
		dV *= 60;
		iV = (int)dV;
		msg = msg + " "+ iV;
		dV -= iV;
		dV *= 60;
		msg = msg + " " + dV;
		miLon.setText( msg );
	}
	/**
	 * Fills the fields from the GPS only when myGPS.status is STATUS_OK and the GPS choice (index 0)
	 * is selected.
	 */
	public void updateTracer()
	{
		//only defined if current GPS is available for updating
		if (myPositionTracer != null)
		{
			//we may read current GPS position and fill it in
			if (myPositionTracer.myGPS.status == SerialGPSConnection.STATUS_OK &&
				cbgChoice.getSelectedIndex() == 0 )
				setPosition(myPositionTracer.myCurrent);
			mchkPosition.modify(0,1 );
		}
		else
		{
			mchkPosition.modify(1, 0);
			// Without a tracer the GPS choice cannot be used, so typed values are forced.
			cbgChoice.selectIndex(1);
		}
	}

	//updates the information text and the input states from the current choice
	public void setDialogFromIndex()
	{
		// idxC must be 0 or 1 to index tstInfo.
		int idxC = cbgChoice.getSelectedIndex();

		mtInfo.setText(tstInfo[idxC]);
		if (idxC == 1)
		{
			//enables inputs
			miLat.modify( 0, 1);
			miLon.modify( 0, 1);
		}
		else
		{
			// In GPS mode the fields are refreshed from the tracer on every call.
			updateTracer();

			miLat.modify( 1, 0);
			miLon.modify( 1, 0);
		}
	}
	public double getLatitudeValue()
	{
		return dVLat;
	}

	/**
	 * converts the input strings into latitude and longitude values,
	 * syntax uses blank as separator between deg/min and min/sec
	 * @return
	 * IN : miLat: lattitude string
	 * miLon : longitude string
	 * OUT : true if both values were converted
	 * dVLat : latitude value
	 * dVLon : longitude value
	 * on a format error both values are set to GeoPoint.dummyAng
	 */
    public boolean convertValOK()
	{
		// Parts are separated by exactly one blank. Degrees and minutes must be integers, while
		// seconds may be decimal, e.g. "45 30 15.5" gives 45 + 30/60 + 15.5/3600 = 45.5043. Two
		// blanks in a row make an empty part, which is a format error.
		try
		{
		//convert lattitude value/string back into double
    		String stVal = miLat.getText().trim();
    		double dVal = 0.0;
    		double dSign = 1.0;
	    	int idx1, idx2;

    		idx1 = stVal.indexOf(' ');
	    	// An empty field returns false without resetting the values.
	    	if (idx1 <= 0 && stVal.length() <= 0) return false;
	    	if (idx1 <= 0) idx1 = stVal.length();
    		dVal += Integer.parseInt( stVal.substring(0, idx1) );
	    	// The startsWith test keeps the sign of "-0", since parseInt returns 0 for it.
	    	if (dVal < 0 || stVal.startsWith("-"))
	    	{
	    		dSign = -1.0;
	    		dVal = - dVal;
	    	}
	    	idx2 = ++idx1 ; //+blank
	    	if (idx2 < stVal.length())
	    	{
		    	idx2 = stVal.indexOf(' ', idx1);
		    	if (idx2 > 0 || idx1 < stVal.length())
		    	{
	    			if (idx2 <= 0) idx2 = stVal.length();
	    				dVal += (double)Integer.parseInt( stVal.substring(idx1, idx2) ) / 60;
		    		idx2++; //+blank
		    		if (idx2 < stVal.length())
		    			dVal += Double.parseDouble( stVal.substring(idx2)) / 3600;
		    	}
	    	}
	    	dVLat = dSign * dVal;

    		stVal = miLon.getText().trim();
    		dVal = 0.0;
    		dSign = 1.0;
	    	idx1 = stVal.indexOf(' ');
	    	if (idx1 <= 0 && stVal.length() <= 0) return false;
	    	if (idx1 <= 0) idx1 = stVal.length();
    		dVal += Integer.parseInt( stVal.substring(0, idx1) );
	    	if (dVal < 0 || stVal.startsWith("-"))
	    	{
	    		dSign = -1.0;
	    		dVal = - dVal;
	    	}
	    	++idx1 ; //+blank
	    	if (idx1 < stVal.length())
	    	{
		    	idx2 = stVal.indexOf(' ', idx1);
		    	if (idx2 > 0 || idx1 < stVal.length())
		    	{
		    		if (idx2 <= 0) idx2 = stVal.length();
		    		dVal += (double)Integer.parseInt( stVal.substring(idx1, idx2) ) / 60;
		    		idx2++; //+blank
		    		if (idx2 < stVal.length())
		    			dVal += Double.parseDouble( stVal.substring(idx2)) / 3600;
		    	}
	    	}
	    	dVLon = dSign * dVal;
	    	return true;
		}
		catch (NumberFormatException ex)
		{
			dVLat = GeoPoint.dummyAng;
			dVLon = GeoPoint.dummyAng;
			return false;
		}
	}

	public double getLongitudeValue()
	{
		return dVLon;
	}

    //some of the controls need some immediate recovery (ok result)
    public void onControlEvent(ControlEvent ev)
    {
    	if (ev.target== cbgChoice )
    	{
    		//if the choice is changed, just repaint the dialog from previous content
    		setDialogFromIndex();
    		this.repaint();
    	}
    	else if (ev.target == ok && ev.type == ControlEvent.PRESSED)
    	{
    		// OK closes the dialog only when both fields parse. Otherwise it stays open with an
    		// error message.
    		if (convertValOK())
    		{
    			super.onControlEvent(ev);
    		}
    		else
    		{//stays open and reports the bad input format
    			mtInfo.setText( "Invalid value input" );
    			this.repaint();
    		}
    	}
    	else
    	{
    		// Editing a field reruns setDialogFromIndex. In GPS mode that may overwrite the edit
    		// with the current position.
    		if (ev.target == miLat || ev.target==miLon)
    		{
    			//if any of the Lat/Lon input is changed, update the dialog
    			setDialogFromIndex();
    		}
    		//everything else is handled by the form, namely the Cancel button
    		super.onControlEvent(ev);
    	}
    }
}
