package lanroza;

import lanroza.maputils.CalibratedMapBrowser;

import ewe.filechooser.FileChooser;
import ewe.fx.Color;
import ewe.fx.Image;
import ewe.sys.Convert;
import ewe.ui.Event;
import ewe.ui.Gui;
import ewe.ui.Menu;
import ewe.ui.MenuItem;
import ewe.ui.MessageBox;
import ewe.ui.mLabel;

/**
 * The calibrate panel: an image of the map folder on which reference points are
 * placed (pen click) or deleted (pen held), then checked and saved as the image's
 * calibration.
 */
public class CalibrateForm extends LanroZaAppForm {

  protected MainApplication myApp = null;

  protected PullDownForKey bGoto;

  protected PullDownForKey pdActions;

  protected CalibratedMapBrowser cmb;

  /** The path of the image shown, null before one is opened. */
  protected String myImagePath = null;

  /** Tells the map shown and the result of the last action. */
  protected mLabel mlInfo = new mLabel("No map: open an image");

  /**
   * Just setup the map browser and menus.
   * @param myApp
   */
  public CalibrateForm(final MainApplication myApp) {
    this.myApp = myApp;
    setTitle("Calibration - Lanroza");
    globalIcon = myApp.myAppGlobalIcon;

    cmb = new CalibratedMapBrowser(myApp.myTr);

    MenuItem miOpen = new MenuItem("Open image$O", "ewe/opensmall.bmp", Color.White);
    miOpen.action = "O";
    MenuItem miCheck = new MenuItem("Check calibration$K", "res/iconcalibsmall.png", Color.White);
    miCheck.action = "K";
    MenuItem miSave = new MenuItem("Save calibration$S", "ewe/savesmall.bmp", Color.White);
    miSave.action = "S";
    MenuItem miRecenter = new MenuItem("Recenter$R", "res/scaleone.png", Color.White);
    miRecenter.action = "R";
    MenuItem[] tmiActions = {
        miOpen, miCheck, miSave, miRecenter
    };
    pdActions = new PullDownForKey("Actions", new Menu(tmiActions, "Calibration actions"));

    bGoto = makeGoToPullDown(MainApplication.ACTIVECALIBRATION);

    addLast(mlInfo, 268435456, 240);
    cmb.setActionKeyDispatcher(lanroZaPanelSetup(bGoto, pdActions, cmb));
  }

  /**
   * The reference point dialog follows the program's current tracer, which the
   * options panel may have replaced.
   */
  @Override
  public int execute() {
    cmb.getMyDlg().setMyPositionTracer(myApp.myTr);
    return super.execute();
  }

  /**
   * Ask the user to lose the current reference points.
   * @return true if the user does not want to lose the current reference points.
   */
  public boolean mayNotLoseCalibration() {
    // As for the waypoints: no dialog when nothing has changed, and any answer other than 1
    // keeps the points.
    int resDlg = 1;
    if (cmb.isMapModified) {
      resDlg = new MessageBox("Save calibration",
                              "Current reference points are not saved.\nYou may Lose changes.\nDo it anyway?",
                              4099).execute();
    }
    return resDlg != 1;
  }

  /**
   * @return true when an image is shown, else says that one must be opened
   */
  public boolean hasMap() {
    if (cmb.cmMyMap == null) {
      mlInfo.setText("No map: open an image");
      return false;
    }
    return true;
  }

  /**
   * Shows the given image, with its calibration when one was saved.
   * @param imagePath
   */
  public void openImage(final String imagePath) {
    myImagePath = imagePath;
    cmb.setCalibratedMapFrom(imagePath, new Image(imagePath));
    mlInfo.setText(imagePath + ": " + cmb.cmMyMap.vRefPoints.size() + " points");
    Gui.takeFocus(cmb, 3);
  }

  /**
   * Let the user choose an image of the map folder.
   */
  public void tryOpenImage() {
    if (mayNotLoseCalibration()) {
      return;
    }
    FileChooser imgCh = new FileChooser(2, myApp.getMyMapDir());
    imgCh.switchMultiSelect(false);
    if (imgCh.execute() != 1) {
      return;
    }
    openImage(imgCh.getChosenFile().getFullPath());
  }

  /**
   * Computes the calibration; from two points on, shows where it places each point.
   */
  public void checkCalibration() {
    if (!hasMap()) {
      return;
    }
    if (cmb.cmMyMap.computeCalibration()) {
      cmb.stateReferenceDisplay = CalibratedMapBrowser.STATE_DISPLAYDOUBLE;
      cmb.updateDisplayedImage();
      mlInfo.setText("Calibrated on " + cmb.cmMyMap.vRefPoints.size() + " points");
    } else {
      mlInfo.setText("Two reference points are needed");
    }
  }

  /**
   * Writes the calibration beside the image.
   */
  public void saveCalibration() {
    if (!hasMap()) {
      return;
    }
    if (cmb.cmMyMap.saveCalibration()) {
      cmb.isMapModified = false;
      mlInfo.setText("Calibration saved beside " + myImagePath);
    } else {
      mlInfo.setText("Cannot save the calibration of " + myImagePath);
    }
  }

  /**
   * Shows the whole image again.
   */
  public void reCenter() {
    if (!hasMap()) {
      return;
    }
    cmb.reCenter();
    Gui.takeFocus(cmb, 3);
  }

  /**
   * exit this form with "myNextActivePanel" set to newNextPanel
   * - if the reference points are changed, ask for confirmation before exiting
   *   the panel.
   * @param newNextPanel
   */
  public void tryExitForm(final int newNextPanel) {
    if (mayNotLoseCalibration()) {
      return;
    }
    myApp.myNextActivePanel = newNextPanel;
    exit(1);
  }

  /**
   * Execute the action based on the actString
   */
  public void executeAction(final String actString) {
    if (actString.equals("K")) {
      checkCalibration();
    } else if (actString.equals("O")) {
      tryOpenImage();
    } else if (actString.equals("R")) {
      reCenter();
    } else if (actString.equals("S")) {
      saveCalibration();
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
