// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

import java.util.ArrayList;

/** Check boxes of which one at most is checked; indexes in the order they joined. */
public class CheckBoxGroup {
    final ArrayList<mCheckBox> boxes = new ArrayList<>();

    /** @return the index of the checked box, -1 when none */
    public int getSelectedIndex() {
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).state) {
                return i;
            }
        }
        return -1;
    }

    public void selectIndex(int idx) {
        for (int i = 0; i < boxes.size(); i++) {
            boxes.get(i).state = (i == idx);
        }
    }
}
