package lanroza;

import lanroza.maputils.TiledMapBrowser;

import ewe.filechooser.FileChooser;
import ewe.fx.Color;
import ewe.fx.Font;
import ewe.fx.Graphics;
import ewe.fx.IconAndText;
import ewe.fx.Image;
import ewe.fx.Pen;
import ewe.io.File;
import ewe.sys.mThread;
import ewe.ui.Event;
import ewe.ui.Form;
import ewe.ui.Gui;
import ewe.ui.Menu;
import ewe.ui.MenuEvent;
import ewe.ui.MenuItem;
import ewe.ui.MessageBox;
import ewe.ui.mLabel;

public class NavigateForm extends LanroZaAppForm {

  public static final Color COLOROSDBACKGROUND = Color.DarkBlue;

  public static final Color COLOROSDFOREGROUND = Color.White;
  
  public final IconAndText SWAPFOLLOW = new IconAndText("Follow position$F",
      "res/navigateState.png", Color.White, null);

  public final IconAndText SWAPFREE = new IconAndText("Free moves$F",
      "res/navigateState.png", Color.White, null);

  public final IconAndText WPLOCKED = new IconAndText("Unlock waypoints$K",
      "res/lockunlocked.png", Color.White, null);

  public final IconAndText WPUNLOCKED = new IconAndText("Lock waypoints$K",
      "res/locklocked.png", Color.White, null);
  
  
  
  protected IconAndText iconWaypoints_ON;
  
  protected IconAndText iconWaypoints_OFF;
  
  protected IconAndText iconTrack_ON;
  
  protected IconAndText iconTrack_OFF;
  
  protected PullDownForKey pdMapActions;
  
  protected PullDownForKey bGoto;
  
  protected TiledMapBrowser tmb;
  
  protected MainApplication myApp = null;
  
  protected Menu menuWaypointActions;
  
  protected Menu menuNoWaypointActions;
  
  protected Menu myMenuMapActions;
  
  protected MenuItem miSwapState = new MenuItem(SWAPFREE.text);
  
  protected MenuItem miSwapLock = new MenuItem(WPLOCKED.text, WPLOCKED.icon);
  
  // Menu items allowing to change state
  protected MenuItem miDispWaypoints = new MenuItem();
  
  protected MenuItem miDispTrack = new MenuItem();
  
  protected Menu menuShow;
  
  protected MenuItem miDelete = new MenuItem("Delete waypoint$W",
      "ewe/deletesmall.bmp", Color.White);
  
  protected MenuItem miInvert = new MenuItem("Invert $I",
      "res/invert.png", Color.White);
  
  public Menu menuPoint;
  
  public Menu menuDisplay;
  


  /**
   * Just setup the different items..
   * @param myApp
   */
  public NavigateForm(final MainApplication myApp) {
    this.myApp = myApp;
    // Set title, and icon..
    setTitle("Navigation - Lanroza");
    globalIcon = myApp.myAppGlobalIcon;
    
    // Setup the tiled map displayer..
    tmb = new TiledMapBrowser(myApp.getMyMapDir());
    buildWPAndTrackIcons();
    // Set the main menu.. Show is a submenu..
    // build Show menu..
    /////////////////////////////////////
    MenuItem miReload = new MenuItem("ReLoad$L", "res/reloadsmall.png",
        Color.White);
    miReload.action = "L";
    MenuItem miScaleOne = new MenuItem("Rescale 1$R", "res/scaleone.png",
                       Color.White);
    miScaleOne.action = "1";
    MenuItem miSeparator = new MenuItem("-");
    miSwapState.iconize(SWAPFREE.text, SWAPFREE.icon, true);
    miSwapState.action = "F";
    miSwapLock.action = "K";
    miDispWaypoints.iconize(iconWaypoints_ON.text, iconWaypoints_ON.icon, true);
    miDispWaypoints.action = "W";
    miDispTrack.iconize(iconTrack_ON.text, iconTrack_ON.icon, true);
    miDispTrack.action = "T";
    MenuItem[] tmiShow = {
        miDispWaypoints, miDispTrack
    };
    menuShow = new Menu(tmiShow, "Show");
    MenuItem miShow = new MenuItem("Show");
    miShow.subMenu = menuShow;
    
    MenuItem miOpen = new MenuItem("Open waypoints$O",
        "ewe/opensmall.bmp", Color.White);
    miOpen.action = "O";
    MenuItem miSave = new MenuItem("Save waypoints$S",
        "ewe/savesmall.bmp", Color.White);
    miSave.action = "S";
    MenuItem miNew = new MenuItem("New waypoints$N", "ewe/newsmall.bmp", Color.White);
    miNew.action = "Z";
    MenuItem miExit = new MenuItem("Exit$x", "ewe/exitsmall.bmp", Color.White);
    MenuItem[] tmiMapActions = {
        miScaleOne, miReload, miSeparator, 
        miSwapState, miSwapLock,
        miShow, miSeparator,
        miOpen, miSave, miNew};
    MenuItem miOptions = new MenuItem("Options$O", "ewe/optionssmall.bmp", Color.White);
    miOptions.action = "P";
    MenuItem miCalibrate = new MenuItem("Calibrate$C", "res/iconcalibsmall.png", Color.White);
    miCalibrate.action = "C";
    MenuItem miDistance = new MenuItem("Distance$D", "res/courselogsmall.png", Color.White);
    miDistance.action = "D";
    MenuItem miConvert = new MenuItem("Convert$v", "res/convertsmall.png", Color.White);
    miConvert.action = "V";
    miExit.action = "X";
    MenuItem[] tmiFileActions = { 
        miDistance, miOptions, miCalibrate, miConvert, miSeparator, miExit
    };
    //////// do the waypoint specific menu..
    MenuItem miSelectNext = new MenuItem("Set Next$X", "ewe/rightarrowsmall.bmp", Color.White);
    miSelectNext.action = "E";
    miDelete.action = "R";
    miInvert.action = "I";
    MenuItem[] tmiWPMenu = {
        miSelectNext, miDelete, miInvert
    };
    menuWaypointActions = new Menu(tmiWPMenu, "Waypoint");
    menuWaypointActions.addListener(this);
    
    //// do the menu selected on real map..    (noWaypoint)
    MenuItem miCenterHere = new MenuItem("Center here$H", "ewe/editsmall.bmp", Color.White);
    miCenterHere.action = "H";
    // miScaleOne, miDispWaypoints and miDispTrack are the same objects used in the Map actions and
    // Show menus, so iconizing them updates every menu that holds them.
    MenuItem[] tmiNoWPMenu = {
        miCenterHere, miScaleOne, miDispWaypoints, miDispTrack
    };
    menuNoWaypointActions = new Menu(tmiNoWPMenu, "Map");
    menuNoWaypointActions.addListener(this);
    
    addDirectly(menuWaypointActions);
    addDirectly(menuNoWaypointActions);
    tmb.setPenHeldMenus(menuWaypointActions, menuNoWaypointActions);

    // Set the on-screen display labels
    mLabel mlP = new mLabel(1, 10);
    Font fLab = mlP.getFont().changeStyle(1);
    mlP.backGround = COLOROSDBACKGROUND;
    mlP.foreGround = COLOROSDFOREGROUND;
    mlP.setFont(fLab);
    mLabel mlT = new mLabel(1, 10);
    mlT.setFont(fLab);
    mlT.backGround = COLOROSDBACKGROUND;
    mlT.foreGround = COLOROSDFOREGROUND;
    mlP.spacing = 0;
    mlT.spacing = 0;
    tmb.setDisplays(mlP, mlT);
    
    // Now add the pulldown menus..
    //----------------------------------------
    myMenuMapActions = new Menu(tmiMapActions, "Map actions");
    pdMapActions = new PullDownForKey("Actions", myMenuMapActions);
    // When this event reaches onEvent, it takes the pdMapActions branch and runs miSwapState's
    // action, so that action must stay "F" however the item is re-iconized.
    MenuEvent meSwap = new MenuEvent(30000, pdMapActions, 
        miSwapState);
    tmb.setSwapStateHandler(this, meSwap);
    Menu menuFileActions = new Menu(tmiFileActions, "GO TO");
    bGoto = new PullDownForKey("GO TO", menuFileActions);
    //------------------------------------------------------------
    ActionKeysDispatcher akd = new ActionKeysDispatcher();
    akd.setLeftAndRight(bGoto, pdMapActions);
    bGoto.setActionKeyListener(akd);
    pdMapActions.setActionKeyListener(akd);
    addLast(mlP, 268435456, 240);
    addLast(mlT, 268435456, 240);
    lanroZaAppFormSetup(bGoto, pdMapActions, tmb);
    tmb.setActionKeyDispatcher(akd);

  }
  
  /**
   * Set the displayed state according to the actual state of the associated
   * TiledMapBrowser.
   * The menu entries are set, and the TiledMapBrowser is redisplayed so that
   * changes are seen when the panel is displayed.
   * @param newState
   */
  public void setMyTMState(final int newState) {
    // This applies every display bit to the menu entries at once: waypoints, track, follow/free,
    // lock.
    tmb.myState = newState;
    if ((tmb.myState & TiledMapBrowser.STATE_DISPLAYWP) != 0) {
      miDispWaypoints.iconize(iconWaypoints_OFF.text, iconWaypoints_OFF.icon, true);
    } else {
      miDispWaypoints.iconize(iconWaypoints_ON.text, iconWaypoints_ON.icon, true);
    }
    if ((tmb.myState & TiledMapBrowser.STATE_DISPLAYTR) != 0) {
      miDispTrack.iconize(iconTrack_OFF.text, iconTrack_OFF.icon, true);
    } else {
      miDispTrack.iconize(iconTrack_ON.text, iconTrack_ON.icon, true);
    }
    if ((tmb.myState & TiledMapBrowser.STATE_FOLLOW) != 0) {
      miSwapState.iconize(SWAPFREE.text, SWAPFREE.icon, true);
    } else {
      miSwapState.iconize(SWAPFOLLOW.text, SWAPFOLLOW.icon, true);
    }
    // While locked, Delete and Invert are disabled in the waypoint menu; unlocking
    // re-enables them.
    if ((tmb.myState & TiledMapBrowser.STATE_LOCKWP) != 0) {
      miSwapLock.iconize(WPLOCKED.text, WPLOCKED.icon, true);
      miDelete.modifiers |= MenuItem.Disabled;
      miInvert.modifiers |= MenuItem.Disabled;
    } else {
      miSwapLock.iconize(WPUNLOCKED.text, WPUNLOCKED.icon, true);
      miDelete.modifiers &= (~MenuItem.Disabled);
      miInvert.modifiers &= (~MenuItem.Disabled);
    }
    miSwapState.action = "F";
    miSwapLock.action = "K";
    miDispWaypoints.action = "W";
    miDispTrack.action = "T";
    tmb.updateDisplayedImage(null, 0);
  }
  
  /**
   * assign the 4 icons used for waypoints and track display
   */
  public void buildWPAndTrackIcons() {
    // Build the Waypoints displayed icon
    Image img = new Image(16, 16, 2);
    // The white fill combined with a white transparent colour leaves only the drawn lines visible.
    img.transparent = Color.White;
    Graphics gI = new Graphics(img);
    gI.setColor(Color.White);
    gI.fillRect(0, 0, 16, 16);
    gI.setPen(TiledMapBrowser.PENNONVISITEDWP);
    int[] xL = {8, 14, 2, 12, 2};
    int[] yL = {15, 12, 6, 6, 2};
    gI.drawLines(xL, yL, xL.length);
    img.freeze();
    iconWaypoints_ON = new IconAndText(img, "Waypoints on$W", null);
    // Build the Waypoints not displayed icon
    img = new Image(img, 536870912);
    gI.free();
    gI = new Graphics(img);
    Pen penCross = new Pen(Color.Black, 0, 3);
    gI.setPen(penCross);
    gI.drawLine(1, 15, 15, 1);
    gI.drawLine(1, 1, 15, 15);
    img.freeze();
    iconWaypoints_OFF = new IconAndText(img, "Waypoints off$W", null);
    gI.free();
    
    //Build the track displayed icon
    img = new Image(16, 16, 2);
    img.transparent = Color.White;
    gI = new Graphics(img);
    gI.setColor(Color.White);
    gI.fillRect(0, 0, 16, 16);
    gI.setPen(TiledMapBrowser.PENTRACK);
    // The track icon reuses the waypoint polyline coordinates, drawn with the track pen.
    gI.drawLines(xL, yL, xL.length);
    img.freeze();
    iconTrack_ON = new IconAndText(img, "Track on$T", null);
    // Build the track not displayed icon
    img = new Image(img, 536870912);
    gI.free();
    gI = new Graphics(img);
    gI.setPen(penCross);
    gI.drawLine(1, 15, 15, 1);
    gI.drawLine(1, 1, 15, 15);
    img.freeze();
    iconTrack_OFF = new IconAndText(img, "Track off$T", null);
    gI.free();
  }
  
  /**
   * exit this form with "myNextActivePanel" set to newNextPanel
   * - if the current waypoints are changed, ask for confirmation before exiting
   *   the panel.
   * - the TiledMapBrowser is deactivated before the form exits.
   * @param newNextPanel
   */
  public void tryExitForm(final int newNextPanel) {
    if (mayNotLoseWaypoints()) {
      return;
    }
    myApp.myNextActivePanel = newNextPanel;
    // The browser is deactivated before the form exits; onEvent reactivates it on the next event.
    tmb.setActive(false);
    exit(1);
  }
  
  /**
   * Try to open a new Waypoints File. If changes have been made to the previous
   * file, ask for their loss.
   */
  public void tryOpenWaypoints() {
    if (mayNotLoseWaypoints()) {
      return;
    }
    // Let the user choose the Waypoints file
    String initDir = myApp.myLogFileName;
    // The chooser starts at the last waypoints file, or at the log file name when none has been
    // opened or saved.
    if (myApp.myLastWaypoints != null) {
      initDir = myApp.myLastWaypoints;
    }
    FileChooser wpCh = new FileChooser(2, initDir);
    wpCh.switchMultiSelect(false);
    int resDlg = wpCh.execute();
    // Only a result of 1 continues; any other result leaves the waypoints and the state unchanged.
    if (resDlg != 1) {
      return;
    }
    File fWp = wpCh.getChosenFile();
    myApp.myLastWaypoints = fWp.getFullPath();
    tmb.loadWaypoints(fWp);
    // Clearing the waypoints bit and then calling swapWaypointsDisplay always leaves it set with
    // the "off" entry shown, whatever the state was before.
    tmb.myState &= ~TiledMapBrowser.STATE_DISPLAYWP;
    swapWaypointsDisplay();
    Gui.takeFocus(tmb, 3);
  }
  
  public void tryNewWaypoints() {
    if (mayNotLoseWaypoints()) {
      return;
    }
    tmb.resetWaypoints();
    setMyTMState(tmb.myState);
    // Forgetting the last path makes the next open or save start from the log file name.
    myApp.myLastWaypoints = null;
  }
  

  /**
   * Try to save the new waypoints. Let the user choose where to save.
   * Do nothing if no changes have been done.
   */
  public void trySaveWaypoints() {
    if (!tmb.myIsWaypointsChanged) {
      return;
    }
    // Nothing is saved when the waypoint list is empty, even if it is marked as changed.
    if (tmb.myTrWaypoints.getSize() < 1) {
      return;
    }
    
    // Let the user choose the name where the Waypoints file will be flashed.
    String initDir = myApp.myLogFileName;
    if (myApp.myLastWaypoints != null) {
      initDir = myApp.myLastWaypoints;
    }
    FileChooser wpCh = new FileChooser(1, initDir);
    wpCh.switchMultiSelect(false);
    int resDlg = wpCh.execute();
    if (resDlg != 1) {
      return;
    }
    File fWp = wpCh.getChosenFile();
    myApp.myLastWaypoints = fWp.getFullPath();
    tmb.saveWaypoints(fWp);
    Gui.takeFocus(tmb, 3);
  }
  
    /**
   * Swap the displayed of the waypoints (menu entry redisplayed)
   */
  public void swapWaypointsDisplay() {
    // The icon is chosen from the old bit and then the bit is flipped, so the entry ends up
    // matching the new state in the same way setMyTMState does: the "off" entry is shown while the
    // waypoints bit is set.
    if ((tmb.myState & TiledMapBrowser.STATE_DISPLAYWP) == 0) {
      miDispWaypoints.iconize(iconWaypoints_OFF.text, iconWaypoints_OFF.icon, true);
    } else {
      miDispWaypoints.iconize(iconWaypoints_ON.text, iconWaypoints_ON.icon, true);
    }
    miDispWaypoints.action = "W";
    tmb.myState = tmb.myState ^ TiledMapBrowser.STATE_DISPLAYWP;
    tmb.updateDisplayedImage(null, TiledMapBrowser.OPT_WPUNCHANGED);
  }
  
  /**
   * Swap the display of the track.
   */
  public void swapTrackDisplay() {
    // Same pattern with the track bit: the icon follows the old value, then the XOR flips the bit.
    if ((tmb.myState & TiledMapBrowser.STATE_DISPLAYTR) == 0) {
      miDispTrack.iconize(iconTrack_OFF.text, iconTrack_OFF.icon, true);
    } else {
      miDispTrack.iconize(iconTrack_ON.text, iconTrack_ON.icon, true);
    }
    miDispTrack.action = "T";
    tmb.myState = tmb.myState ^ TiledMapBrowser.STATE_DISPLAYTR;
    tmb.updateDisplayedImage(null, 0);
  }
  
  /**
   * Swap locked/unlocked state of the waypoints
   */
  public void swapLockedWP() {
    // setWPLocked receives the inverse of the current lock bit; setMyTMState then refreshes the
    // menu entries from the resulting state.
    tmb.setWPLocked((tmb.myState & TiledMapBrowser.STATE_LOCKWP) == 0);
    setMyTMState(tmb.myState);
  }
  
  /**
   * Swap Follow/Move the person state
   */
  public void swapState() {
    // The follow bit clear shows "Free moves" and set shows "Follow position", matching
    // setMyTMState once the XOR below is applied.
    if ((tmb.myState & TiledMapBrowser.STATE_FOLLOW) == 0) {
      miSwapState.iconize(SWAPFREE.text, SWAPFREE.icon, true);
    } else {
      miSwapState.iconize(SWAPFOLLOW.text, SWAPFOLLOW.icon, true);
    }
    // The pull-down is redisplayed so the new label is visible, and then tmb is repainted to apply
    // the flipped follow bit.
    pdMapActions.redisplay();
    miSwapState.action = "F";
    tmb.myState = tmb.myState ^ TiledMapBrowser.STATE_FOLLOW;
    // Force the repaint
    tmb.repaint();
  }
  
    /**
   * Rescale to initial view..
   */
  public void rescaleOne() {
    tmb.reScaleOne();
    Gui.takeFocus(tmb, 3);
  }
  
  /**
   * Reload/recache the tiled bitmap..
   */
  public void reLoad() {
    tmb.setTiledMapFrom(myApp.getMyMapDir());
    rescaleOne();
  }
  
  /**
   * Invert the displayed track
   */
  public void invertTrack() {
    tmb.invertWaypoints();
  }
  
  /**
   * Remove the pen held waypoint.
   */
  public void removeWaypoint() {
    tmb.removePenHeldWaypoint();
  }
  
  public void selectNextWaypoint() {
    tmb.visitPenHeldWaypoint();
  }
  
  /**
   * Recenter the map on the pen held point.
   */
  public void recenterOnPenHeld() {
    tmb.reCenterOnPenHeldPoint();
  }
  

  /**
   * Ask the user to loose the current Waypoints.
   * @return true if the user do not want to loose the current Waypoints.
   */
  public boolean mayNotLoseWaypoints() {
    // Starting at 1 means that when nothing has changed, no dialog is shown and false is returned.
    // Any answer other than 1 keeps the waypoints.
    int resDlg = 1;
    if (tmb.myIsWaypointsChanged) {
      resDlg = new MessageBox("Save current Waypoints",
                              "Current waypoints are not saved.\nYou may Lose changes.\nDo it anyway?",
                              4099).execute();
    }
    return resDlg != 1;
  }
  
  /**
   * Execute the action based ont he actString
   */
  public void executeAction(final String actString) {
    // Every action except "1" is compared by reference, so an action only matches when it is the
    // same string literal assigned in the constructor; a string built or read at runtime would
    // match none of these branches.
    if (actString.equals("1")) {
      rescaleOne();
    } else if (actString == "C") {
      tryExitForm(MainApplication.ACTIVECALIBRATION);
    } else if (actString == "D") {
      tryExitForm(MainApplication.ACTIVEDISTANCE);
    } else if (actString == "E") {
      selectNextWaypoint();
    } else if (actString == "F") {
      swapState();
    } else if (actString == "H") {
      recenterOnPenHeld();
    } else if (actString == "I") {
      invertTrack();
    } else if (actString == "K") {
      swapLockedWP();
    } else if (actString == "L") {
      reLoad();
    } else if (actString == "O") {
      tryOpenWaypoints();
    } else if (actString == "P") {
      tryExitForm(MainApplication.ACTIVEOPTIONS);
    } else if (actString == "R") {
      removeWaypoint();
    } else if (actString == "S") {
      trySaveWaypoints();
    } else if (actString == "T") {
      swapTrackDisplay();
    } else if (actString == "V") {
      tryExitForm(MainApplication.ACTIVECONVERT);
    } else if (actString == "W") {
      swapWaypointsDisplay();
    } else if (actString == "X") {
      tryExitForm(-1);
    } else if (actString == "Z") {
      tryNewWaypoints();
    }
  }
  
  
  /**
   * OnEvent Management..
   */
  @Override
  public void onEvent(final Event ev) {
    try {
      // Any event reaching the form reactivates the map browser, which tryExitForm deactivates.
      if (!tmb.isActive()) {
        tmb.setActive(true);
      }
      // Give the focus back to the map when the log control is closed
      //------------------------------------------------------- 
      if (ev.target == dbgL.getLogControl() && (ev.type == 301)) {
        Gui.takeFocus(tmb, 3);
      }
      // Change to next panel on close
      //--------------------------------------------------------------
      if (ev.target == this && ev.type == 301) {
        Gui.takeFocus(defC, 3);
        myApp.myNextActivePanel = -1;
      }
      // Map Actions Handling..
      //----------------------- 
      if ((ev.target == bGoto || ev.target == pdMapActions
          || ev.target == menuWaypointActions || ev.target == menuNoWaypointActions)
          && ev.type == 30000) {
        // If an event of type 30000 from these targets is not a MenuEvent, the cast throws
        // ClassCastException, which is only logged below.
        final MenuEvent mEv = (MenuEvent)ev;
        final MenuItem selItem = (MenuItem)mEv.selectedItem;
        // selItem is final so the Runnable can read it. The action runs on its own mThread rather
        // than inside onEvent, and any file chooser or message box it opens is executed from that
        // thread.
        mThread actThread = new mThread(new Runnable() {
            public void run() {
              executeAction(selItem.action);
            }
        });
        actThread.start();
      }
    } catch (NullPointerException ex) {
      dbgL.addExceptionToLog(ex);
    } catch (IndexOutOfBoundsException ex) {
      dbgL.addExceptionToLog(ex);
    } catch (ClassCastException ex) {
      dbgL.addExceptionToLog(ex);
    }
  }
}
