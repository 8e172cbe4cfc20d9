package lanroza;

import ewe.fx.Color;
import ewe.sys.mThread;
import ewe.ui.Control;
import ewe.ui.Event;
import ewe.ui.Form;
import ewe.ui.Gui;
import ewe.ui.KeyEvent;
import ewe.ui.Menu;
import ewe.ui.MenuEvent;
import ewe.ui.MenuItem;
import ewe.ui.mTextPad;

/**
 * Base of the panels of the application.
 * It holds the program log, shared by all the panels, and lays out a panel as
 * its main control with the two action pull-downs under it.
 */
public abstract class LanroZaAppForm extends Form {

  /** The panels listed by a "GO TO" pull-down, in menu order, with their labels and icons. */
  protected static final int[] GOTOPANELS = {
    MainApplication.ACTIVENAVIGATE, MainApplication.ACTIVEDISTANCE, MainApplication.ACTIVEOPTIONS,
    MainApplication.ACTIVECALIBRATION, MainApplication.ACTIVECONVERT
  };

  protected static final String[] GOTOLABELS = {
    "Navigate$N", "Distance$D", "Options$O", "Calibrate$C", "Convert$v"
  };

  protected static final String[] GOTOICONS = {
    "res/navigatesmall.png", "res/courselogsmall.png", "ewe/optionssmall.bmp",
    "res/iconcalibsmall.png", "res/convertsmall.png"
  };

  /**
   * The log of the program: messages and exceptions reported by any part.
   */
  public static final DebugLog dbgL = new DebugLog();

  /**
   * The main control of the panel; it gets the focus when the panel is set up.
   */
  protected Control defC = null;

  /** Opens the pull-downs for the action keys that reach the panel itself. */
  protected ActionKeysDispatcher myActionKeyDispatcher = null;

  /**
   * The program log. Every message is kept in a static text pad that
   * a panel may show, and is also printed on standard error.
   */
  public static class DebugLog {

    /** The whole text logged so far. */
    protected StringBuffer myText = new StringBuffer();

    /** The control showing the log. */
    protected mTextPad myLogPad = new mTextPad();

    public DebugLog() {
      myLogPad.setAsStaticDisplay(true);
    }

    /**
     * Add a message to the log, as it is: the caller ends it with a new line if needed.
     * @param msg the message
     */
    public synchronized void addToLog(final String msg) {
      myText.append(msg);
      myLogPad.setText(myText.toString());
      System.err.print(msg);
    }

    /**
     * Add an exception to the log: its description goes in the log text, and its stack
     * trace on standard error.
     * @param ex the exception caught
     */
    public synchronized void addExceptionToLog(final Throwable ex) {
      myText.append(ex.toString());
      myText.append('\n');
      myLogPad.setText(myText.toString());
      ex.printStackTrace(System.err);
    }

    /**
     * @return the control that shows the log
     */
    public Control getLogControl() {
      return myLogPad;
    }
  }

  /**
   * Lay out the panel: the main control on top, then the left and right
   * pull-downs side by side under it. The main control becomes the default
   * control of the panel and takes the focus.
   * @param left the pull-down of the left action key
   * @param right the pull-down of the right action key
   * @param main the main control of the panel
   */
  protected void lanroZaAppFormSetup(final PullDownForKey left, final PullDownForKey right,
      final Control main) {
    defC = main;
    addLast(main);
    addNext(left);
    addLast(right);
    Gui.takeFocus(main, 3);
  }

  /**
   * Builds the "GO TO" pull-down of a panel: the other panels, then Exit. The action of an
   * item is the number of the panel it shows (MainApplication.ACTIVE...), "-1" for Exit.
   * @param thisPanel the panel that shows the pull-down, left out of the list
   */
  protected static PullDownForKey makeGoToPullDown(final int thisPanel) {
    MenuItem[] tmiGoto = new MenuItem[GOTOPANELS.length + 1];
    int idx = 0;
    for (int idxP = 0; idxP < GOTOPANELS.length; idxP++) {
      if (GOTOPANELS[idxP] != thisPanel) {
        tmiGoto[idx] = new MenuItem(GOTOLABELS[idxP], GOTOICONS[idxP], Color.White);
        tmiGoto[idx].action = Integer.toString(GOTOPANELS[idxP]);
        idx++;
      }
    }
    tmiGoto[idx] = new MenuItem("-");
    tmiGoto[idx + 1] = new MenuItem("Exit$x", "ewe/exitsmall.bmp", Color.White);
    tmiGoto[idx + 1].action = "-1";
    return new PullDownForKey("GO TO", new Menu(tmiGoto, "GO TO"));
  }

  /**
   * Lay out a panel as lanroZaAppFormSetup does, with the action keys pressed on the
   * pull-downs opening them.
   * @return the dispatcher of the action keys, for the main control
   */
  protected ActionKeysDispatcher lanroZaPanelSetup(final PullDownForKey left,
      final PullDownForKey right, final Control main) {
    ActionKeysDispatcher akd = new ActionKeysDispatcher();
    akd.setLeftAndRight(left, right);
    left.setActionKeyListener(akd);
    right.setActionKeyListener(akd);
    myActionKeyDispatcher = akd;
    lanroZaAppFormSetup(left, right, main);
    return akd;
  }

  /**
   * The action keys that no control of the panel took open the pull-downs.
   */
  @Override
  public void onKeyEvent(final KeyEvent ev) {
    if (myActionKeyDispatcher != null) {
      myActionKeyDispatcher.dispatchKey(ev);
    }
  }

  /**
   * Runs the action of the item picked in a pull-down (a MenuEvent) on its own mThread,
   * because the dialog it may open waits for the user.
   */
  protected void startAction(final Event ev) {
    try {
      final MenuItem selItem = (MenuItem)((MenuEvent)ev).selectedItem;
      mThread actThread = new mThread(new Runnable() {
          public void run() {
            executeAction(selItem.action);
          }
      });
      actThread.start();
    } catch (ClassCastException ex) {
      dbgL.addExceptionToLog(ex);
    }
  }

  /**
   * Execute the action of a menu item of the panel.
   */
  public abstract void executeAction(String actString);
}
