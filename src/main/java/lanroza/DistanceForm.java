package lanroza;

import lanroza.gpsutils.Converters;
import lanroza.gpsutils.PositionTracer;
import lanroza.gpsutils.SerialGPSConnection;
import lanroza.gpsutils.TrackPoint;
import lanroza.gpsutils.TrackRecord;
import lanroza.gpsutils.XPositionDisplayer;

import ewe.fx.Color;
import ewe.sys.Convert;
import ewe.ui.CellPanel;
import ewe.ui.Event;
import ewe.ui.Gui;
import ewe.ui.Menu;
import ewe.ui.MenuItem;
import ewe.ui.mLabel;

/**
 * The distance panel: GPS and tracer status, current position and the recorded
 * track's figures. Its actions set the status of the program's PositionTracer.
 */
public class DistanceForm extends LanroZaAppForm implements XPositionDisplayer {

  protected MainApplication myApp = null;

  protected PullDownForKey bGoto;

  protected PullDownForKey pdActions;

  /** GPS status, with the NORMALCOLOR / LOSTCOLOR / BADCOLOR background. */
  protected mLabel mlGPS = new mLabel("GPS:");

  protected mLabel mlTracer = new mLabel("Tracer:");

  protected mLabel mlUTC = new mLabel("UTC:");

  protected mLabel mlLat = new mLabel("Lat:");

  protected mLabel mlLon = new mLabel("Lon:");

  protected mLabel mlAlt = new mLabel("Alt:");

  protected mLabel mlSpeed = new mLabel("Speed:");

  protected mLabel mlHeading = new mLabel("Heading:");

  protected mLabel mlLength = new mLabel("Length:");

  protected mLabel mlDuration = new mLabel("Duration:");

  protected mLabel mlAvgSpeed = new mLabel("Avg speed:");

  protected mLabel mlClimb = new mLabel("Climb:");

  /**
   * Just setup the labels and menus.
   * @param myApp
   */
  public DistanceForm(final MainApplication myApp) {
    this.myApp = myApp;
    setTitle("Distance - Lanroza");
    globalIcon = myApp.myAppGlobalIcon;

    CellPanel cpData = new CellPanel();
    cpData.addLast(mlGPS);
    cpData.addLast(mlTracer);
    cpData.addLast(mlUTC);
    cpData.addLast(mlLat);
    cpData.addLast(mlLon);
    cpData.addLast(mlAlt);
    cpData.addLast(mlSpeed);
    cpData.addLast(mlHeading);
    cpData.addLast(mlLength);
    cpData.addLast(mlDuration);
    cpData.addLast(mlAvgSpeed);
    cpData.addLast(mlClimb);

    MenuItem miRecord = new MenuItem("Record$R", "res/record.png", Color.White);
    miRecord.action = "R";
    MenuItem miPause = new MenuItem("Pause$P", "res/pause.png", Color.White);
    miPause.action = "U";
    MenuItem miHold = new MenuItem("Hold$H", "res/hold.png", Color.White);
    miHold.action = "H";
    MenuItem miOff = new MenuItem("Off$O", "res/off.png", Color.White);
    miOff.action = "O";
    MenuItem[] tmiActions = {
        miRecord, miPause, miHold, miOff
    };
    pdActions = new PullDownForKey("Tracer", new Menu(tmiActions, "Tracer"));

    bGoto = makeGoToPullDown(MainApplication.ACTIVEDISTANCE);

    lanroZaPanelSetup(bGoto, pdActions, cpData);
  }

  /**
   * Shows the GPS and tracer status, and the current position when the GPS gives one.
   * @return true when the position was updated
   */
  public boolean updateTracerStatus(final PositionTracer pTr) {
    int gpsStatus = pTr.getGPSStatus();
    if (gpsStatus == SerialGPSConnection.STATUS_OK) {
      mlGPS.setText("GPS: OK");
      mlGPS.backGround = MainApplication.NORMALCOLOR;
    } else if (gpsStatus == SerialGPSConnection.STATUS_GPSLOST) {
      mlGPS.setText("GPS: lost");
      mlGPS.backGround = MainApplication.LOSTCOLOR;
    } else {
      mlGPS.setText("GPS: none");
      mlGPS.backGround = MainApplication.BADCOLOR;
    }
    switch (pTr.myStatus) {
      case PositionTracer.RECORDING:
        mlTracer.setText("Tracer: Recording");
        break;
      case PositionTracer.PAUSED:
        mlTracer.setText("Tracer: Paused");
        break;
      case PositionTracer.HOLD:
        mlTracer.setText("Tracer: Hold");
        break;
      default:
        mlTracer.setText("Tracer: Off");
    }
    // Without a fix the last position shown stays.
    if (gpsStatus != SerialGPSConnection.STATUS_OK) {
      return false;
    }
    TrackPoint cPt = pTr.myCurrent;
    mlUTC.setText("UTC: " + Converters.formatUTC(cPt.time));
    mlLat.setText("Lat: " + Converters.ddmmss(cPt.lat, 0));
    mlLon.setText("Lon: " + Converters.ddmmss(cPt.lon, 1));
    mlAlt.setText("Alt: " + Converters.formatDistance(cPt.altSeaLevel));
    mlSpeed.setText("Speed: " + Converters.formatSpeed(cPt.speed));
    mlHeading.setText("Heading: " + Converters.formatHeading(cPt.heading));
    return true;
  }

  /**
   * Shows the figures of the tracer's track.
   */
  public void updateTrackData(final PositionTracer pTr) {
    setCurrentTrack(pTr.myTrack);
  }

  /**
   * Shows the track's length, duration, average speed and climb, which its last
   * point holds; an empty track shows zeros.
   */
  public void setCurrentTrack(final TrackRecord tr) {
    TrackPoint lPt = new TrackPoint();
    if (tr.vPoints.size() > 0) {
      lPt = (TrackPoint)tr.vPoints.elementAt(tr.vPoints.size() - 1);
    }
    mlLength.setText("Length: " + Converters.formatDistance(lPt.lengthHere));
    mlDuration.setText("Duration: " + Converters.formatDuration(lPt.durationHere));
    mlAvgSpeed.setText("Avg speed: " + Converters.formatSpeed(lPt.avgSpeed));
    mlClimb.setText("Climb: +" + Converters.formatDistance(lPt.upwardsHere)
                    + " -" + Converters.formatDistance(lPt.downwardsHere));
  }

  /**
   * Called by the tracer: bit 2 of opt for the track data, bit 1 for the status and position.
   */
  public void listenerUpdated(final int opt, final PositionTracer pTr) {
    if ((opt & 2) != 0) {
      updateTrackData(pTr);
    }
    if ((opt & 1) != 0) {
      updateTracerStatus(pTr);
    }
    repaint();
  }

  /**
   * Sets the status of the program's tracer, and shows it.
   * @param newStatus one of PositionTracer OFF, HOLD, PAUSED, RECORDING
   */
  public void setTracerStatus(final int newStatus) {
    myApp.myTr.setStatus(newStatus);
    updateTracerStatus(myApp.myTr);
    updateTrackData(myApp.myTr);
    repaint();
  }

  /**
   * exit this form with "myNextActivePanel" set to newNextPanel
   * @param newNextPanel
   */
  public void tryExitForm(final int newNextPanel) {
    myApp.myNextActivePanel = newNextPanel;
    exit(1);
  }

  /**
   * Execute the action based on the actString
   */
  public void executeAction(final String actString) {
    if (actString.equals("H")) {
      setTracerStatus(PositionTracer.HOLD);
    } else if (actString.equals("O")) {
      setTracerStatus(PositionTracer.OFF);
    } else if (actString.equals("R")) {
      setTracerStatus(PositionTracer.RECORDING);
    } else if (actString.equals("U")) {
      setTracerStatus(PositionTracer.PAUSED);
    } else {
      // a GO TO item: the number of the panel to show next
      tryExitForm(Convert.parseInt(actString));
    }
  }


  /**
   * OnEvent Management..
   */
  @Override
  public void onEvent(final Event ev) {
    // Change to next panel on close
    if (ev.target == this && ev.type == 301) {
      Gui.takeFocus(defC, 3);
      myApp.myNextActivePanel = -1;
    }
    if ((ev.target == bGoto || ev.target == pdActions) && ev.type == 30000) {
      startAction(ev);
    }
    super.onEvent(ev);
  }
}
