// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A box with a text: type 4099 (bit 4096) has Yes (exits 1) and No (exits 0), others OK (1). */
public class MessageBox extends Form {
    public MessageBox(String title, String text, int type) {
        setTitle(title);
        addLast(new mLabel(text));
        if ((type & 4096) != 0) {
            ok = new mButton("Yes");
            cancel = new mButton("No");
            addNext(ok);
            addLast(cancel);
        } else {
            ok = new mButton("OK");
            addLast(ok);
        }
    }
}
