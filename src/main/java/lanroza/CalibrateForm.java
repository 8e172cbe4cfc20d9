package lanroza;

import lanroza.maputils.CalibratedMapBrowser;

import ewe.filechooser.FileChooser;
import ewe.fx.Color;
import ewe.fx.Image;
import ewe.sys.mThread;
import ewe.ui.Event;
import ewe.ui.Gui;
import ewe.ui.Menu;
import ewe.ui.MenuEvent;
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

    MenuItem miNavigate = new MenuItem("Navigate$N", "res/navigatesmall.png", Color.White);
    miNavigate.action = "N";
    MenuItem miDistance = new MenuItem("Distance$D", "res/courselogsmall.png", Color.White);
    miDistance.action = "D";
    MenuItem miOptions = new MenuItem("Options$O", "ewe/optionssmall.bmp", Color.White);
    miOptions.action = "P";
    MenuItem miConvert = new MenuItem("Convert$v", "res/convertsmall.png", Color.White);
    miConvert.action = "V";
    MenuItem miExit = new MenuItem("Exit$x", "ewe/exitsmall.bmp", Color.White);
    miExit.action = "X";
    MenuItem[] tmiGoto = {
        miNavigate, miDistance, miOptions, miConvert, new MenuItem("-"), miExit
    };
    bGoto = new PullDownForKey("GO TO", new Menu(tmiGoto, "GO TO"));

    ActionKeysDispatcher akd = new ActionKeysDispatcher();
    akd.setLeftAndRight(bGoto, pdActions);
    bGoto.setActionKeyListener(akd);
    pdActions.setActionKeyListener(akd);
    addLast(mlInfo, 268435456, 240);
    lanroZaAppFormSetup(bGoto, pdActions, cmb);
    cmb.setActionKeyDispatcher(akd);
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
    // Panel codes passed on: N→4, P→1, V→2, D→3, X→-1.
    if (actString.equals("D")) {
      tryExitForm(3);
    } else if (actString.equals("K")) {
      checkCalibration();
    } else if (actString.equals("N")) {
      tryExitForm(4);
    } else if (actString.equals("O")) {
      tryOpenImage();
    } else if (actString.equals("P")) {
      tryExitForm(1);
    } else if (actString.equals("R")) {
      reCenter();
    } else if (actString.equals("S")) {
      saveCalibration();
    } else if (actString.equals("V")) {
      tryExitForm(2);
    } else if (actString.equals("X")) {
      tryExitForm(-1);
    }
  }

  /**
   * OnEvent Management..
   */
  @Override
  public void onEvent(final Event ev) {
    try {
      // Change to next panel on close
      if (ev.target == this && ev.type == 301) {
        Gui.takeFocus(defC, 3);
        myApp.myNextActivePanel = -1;
      }
      if ((ev.target == bGoto || ev.target == pdActions) && ev.type == 30000) {
        final MenuItem selItem = (MenuItem)((MenuEvent)ev).selectedItem;
        // The action runs on its own mThread, because the file chooser and message boxes it
        // may open wait for the user.
        mThread actThread = new mThread(new Runnable() {
            public void run() {
              executeAction(selItem.action);
            }
        });
        actThread.start();
      }
    } catch (NullPointerException ex) {
      dbgL.addExceptionToLog(ex);
    } catch (ClassCastException ex) {
      dbgL.addExceptionToLog(ex);
    }
    super.onEvent(ev);
  }
}
