package lanroza;

import ewe.ui.Control;
import ewe.ui.Form;
import ewe.ui.Gui;
import ewe.ui.mTextPad;

/**
 * Base of the panels of the application.
 * It holds the program log, shared by all the panels, and lays out a panel as
 * its main control with the two action pull-downs under it.
 */
public class LanroZaAppForm extends Form {

  /**
   * The log of the program: messages and exceptions reported by any part.
   */
  public static final DebugLog dbgL = new DebugLog();

  /**
   * The main control of the panel; it gets the focus when the panel is set up.
   */
  protected Control defC = null;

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
}
