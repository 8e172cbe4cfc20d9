// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A menu item picked (type 30000) from the target pull-down or menu. */
public class MenuEvent extends Event {
    public Object selectedItem;

    public MenuEvent(int type, Object target, Object selectedItem) {
        this.type = type;
        this.target = target;
        this.selectedItem = selectedItem;
    }
}
