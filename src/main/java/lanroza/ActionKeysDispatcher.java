package lanroza;

import ewe.fx.Point;
import ewe.ui.IKeys;
import ewe.ui.KeyEvent;

/**
 * Gives the device's two action (soft) keys to the two pull-downs of a panel:
 * the left key opens the left pull-down's menu, the right key the right one's.
 * The controls that get the keys (the map, the pull-downs) hand them here first.
 */
public class ActionKeysDispatcher {

  /** The pull-down opened by the left action key. */
  protected PullDownForKey myLeft = null;

  /** The pull-down opened by the right action key. */
  protected PullDownForKey myRight = null;

  /**
   * Set the pull-downs opened by the action keys.
   * @param left opened by the left action key
   * @param right opened by the right action key
   */
  public void setLeftAndRight(final PullDownForKey left, final PullDownForKey right) {
    myLeft = left;
    myRight = right;
  }

  /**
   * Open the menu of the pull-down matching a pressed action key.
   * @param ev the key event
   * @return true when the key was an action key and its menu was opened
   */
  public boolean dispatchKey(final KeyEvent ev) {
    if (ev.type != KeyEvent.KEY_PRESS) {
      return false;
    }
    PullDownForKey pd = null;
    if (ev.key == IKeys.SOFTKEY1) {
      pd = myLeft;
    } else if (ev.key == IKeys.SOFTKEY2) {
      pd = myRight;
    }
    if (pd == null) {
      return false;
    }
    // The menu drops from the top left corner of its pull-down.
    pd.tryStartMenu(new Point(0, 0));
    return true;
  }
}
