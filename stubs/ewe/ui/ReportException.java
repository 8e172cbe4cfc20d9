// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A box telling of an exception, with OK. */
public class ReportException extends MessageBox {
    public ReportException(Throwable t, String text, Object extra, boolean flag) {
        super("Error", text + "\n" + t, 1);
    }
}
