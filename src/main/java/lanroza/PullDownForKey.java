package lanroza;

import ewe.ui.KeyEvent;
import ewe.ui.Menu;
import ewe.ui.PullDownMenu;

/**
 * A pull-down menu that one of the device's action keys opens.
 * A picked item reaches the form as a MenuEvent (type 30000) whose target is
 * this pull-down. The action keys pressed while it has the focus go to its
 * ActionKeysDispatcher, so that either key opens its own pull-down.
 */
public class PullDownForKey extends PullDownMenu {

  /** The text shown on the pull-down. */
  protected String myText;

  /** Receives the action keys pressed on this pull-down. */
  protected ActionKeysDispatcher myActionKeyListener = null;

  /**
   * @param text the text shown on the pull-down
   * @param m the menu it opens
   */
  public PullDownForKey(final String text, final Menu m) {
    super(text, m);
    myText = text;
  }

  /**
   * @param akd receives the action keys pressed on this pull-down
   */
  public void setActionKeyListener(final ActionKeysDispatcher akd) {
    myActionKeyListener = akd;
  }

  /**
   * Show the text again, with the menu as its items are now (after an item was re-iconized).
   */
  public void redisplay() {
    setText(myText);
    repaint();
  }

  /**
   * The action keys go to the dispatcher, the others to the pull-down.
   */
  @Override
  public void onKeyEvent(final KeyEvent ev) {
    if (myActionKeyListener != null && myActionKeyListener.dispatchKey(ev)) {
      return;
    }
    super.onKeyEvent(ev);
  }
}
