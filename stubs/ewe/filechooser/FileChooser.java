// Stand-in for the Ewe library: only what the project calls; headless (see ewe.ui.Console).
package ewe.filechooser;

import ewe.io.File;
import ewe.ui.Form;
import ewe.ui.mLabel;

/** Chooses a file: takes the next console line as the path (blank: cancelled). */
public class FileChooser extends Form {
    String chosen;

    /** @param type 1 save, 2 open */
    public FileChooser(int type, String initialPath) {
        setTitle(type == 1 ? "Save" : "Open");
        addLast(new mLabel(initialPath));
    }

    /** One path is taken per line, so the stand-in has no multiple selection. */
    public void switchMultiSelect(boolean multi) {
    }

    /** Exits with 1 and the path as chosen, or with 0 for a blank line. */
    protected boolean consoleLine(String line) {
        chosen = line.trim();
        exit(chosen.length() > 0 ? 1 : 0);
        return true;
    }

    public File getChosenFile() {
        return new File(chosen);
    }
}
