// Stand-in for the Ewe library: the console that stands in for the screen.
package ewe.ui;

import ewe.fx.Graphics;
import ewe.fx.Image;
import ewe.fx.Rect;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import javax.imageio.ImageIO;

/**
 * Runs the executing forms (a stack: the top one gets the lines) and reads standard input:
 * each line is handed to the top form as the tap or key it names. Lines are acted on by worker
 * threads of one group; the next line is read once every thread of that group has ended or
 * waits in Form.execute (or after SETTLE ms). A line that the top form does not take is tried
 * again until WAIT ms have passed, then refused on standard error.
 */
class Console {
    static final int SCREENW = 240, SCREENH = 320, LINEH = 20, WAIT = 5000, SETTLE = 3000;
    static final Object lock = new Object();
    static final ArrayList<Form> forms = new ArrayList<>();
    /** Threads blocked in Form.execute, and worker threads given up on. */
    static final HashSet<Thread> waiting = new HashSet<>(), ignored = new HashSet<>();
    static final ThreadGroup group = new ThreadGroup("console");
    static Thread reader;
    static boolean eof;
    /** The control whose menu tryStartMenu opened; the next line closes it. */
    static volatile Control popup;

    static int execute(Form f) {
        layout(f);
        boolean closeNow;
        synchronized (lock) {
            f.running = true;
            f.closing = false;
            f.runner = Thread.currentThread();
            forms.add(f);
            if (reader == null) {
                reader = new Thread(Console::read, "console");
                reader.setDaemon(true);
                reader.start();
            }
            closeNow = eof;
        }
        if (closeNow) {
            close(f);
        }
        synchronized (lock) {
            if (f.running) {
                waiting.add(f.runner);
            }
            while (f.running) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // keep waiting for exit
                }
            }
        }
        return f.exitCode;
    }

    static void exit(Form f, int code) {
        synchronized (lock) {
            f.exitCode = code;
            f.running = false;
            forms.remove(f);
            waiting.remove(f.runner);
            lock.notifyAll();
        }
    }

    /** The close event (type 301) to the form, then exit(0); once per execution. */
    static void close(Form f) {
        synchronized (lock) {
            if (f.closing || !f.running) {
                return;
            }
            f.closing = true;
        }
        Event ev = new Event();
        ev.type = 301;
        ev.target = f;
        f.onEvent(ev);
        f.exit(0);
    }

    static Form formOf(Control c) {
        while (c != null && !(c instanceof Form)) {
            c = c.parent;
        }
        return (Form) c;
    }

    static ArrayList<Control> controls(Control c, ArrayList<Control> all) {
        all.add(c);
        if (c instanceof Container) {
            for (Control k : ((Container) c).children) {
                controls(k, all);
            }
        }
        return all;
    }

    /** A project control drawing itself: its nearest ewe class is Control. */
    static boolean display(Control c) {
        Class<?> k = c.getClass();
        while (!k.getName().startsWith("ewe.")) {
            k = k.getSuperclass();
        }
        return k == Control.class;
    }

    /** Text controls get one line, display controls share the rest of the screen. */
    static void layout(Form f) {
        f.width = SCREENW;
        f.height = SCREENH;
        ArrayList<Control> all = controls(f, new ArrayList<>());
        int shown = 0, lines = 0;
        for (Control c : all) {
            if (!(c instanceof Container)) {
                if (display(c)) {
                    shown++;
                } else {
                    lines++;
                }
            }
        }
        int h = Math.max(LINEH, (SCREENH - LINEH * lines) / Math.max(shown, 1));
        for (Control c : all) {
            int ch = display(c) ? h : LINEH;
            if (!(c instanceof Container) && (c.width != SCREENW || c.height != ch)) {
                c.resizeTo(SCREENW, ch);
            }
        }
    }

    /** The control taking pen, key and snap lines: the focus, else the first display control. */
    static Control focus(Form f) {
        if (f.focus != null) {
            return f.focus;
        }
        for (Control c : controls(f, new ArrayList<>())) {
            if (!(c instanceof Container) && display(c)) {
                return c;
            }
        }
        return f;
    }

    static void read() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                try {
                    take(line);
                } catch (RuntimeException e) {
                    System.err.println("console: " + line + ": " + e);
                }
            }
        } catch (IOException e) {
            System.err.println("console: " + e);
        }
        synchronized (lock) {
            eof = true;
        }
        for (;;) {
            Form open = null;
            synchronized (lock) {
                for (Form f : forms) {
                    if (!f.closing) {
                        open = f;
                    }
                }
            }
            if (open == null) {
                return;
            }
            final Form f = open;
            dispatch(() -> close(f));
        }
    }

    static void take(String line) {
        String cmd = line.trim().split("\\s+")[0];
        boolean look = cmd.equals("show") || cmd.equals("snap");
        Control pop = popup;
        if (!look) {
            popup = null;
        }
        long end = System.currentTimeMillis() + WAIT;
        for (;;) {
            Form top;
            synchronized (lock) {
                top = forms.isEmpty() ? null : forms.get(forms.size() - 1);
            }
            if (top != null && top.consoleLine(line)) {
                settle();
                return;
            }
            Runnable r;
            try {
                r = top == null ? null : match(top, line, pop);
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                System.err.println("console: bad line: " + line);
                return;
            }
            if (r != null) {
                if (look) {
                    r.run();
                } else {
                    dispatch(r);
                }
                return;
            }
            if (System.currentTimeMillis() > end) {
                System.err.println("console: not understood"
                    + (top == null ? "" : " by \"" + top.title + "\"") + ": " + line);
                return;
            }
            sleep(50);
        }
    }

    /** @return what the line does on form f, or null when f does not take it */
    static Runnable match(Form f, String line, Control pop) {
        String[] w = line.trim().split("\\s+");
        final Control c = focus(f);
        switch (w[0]) {
            case "show":
                return () -> show(f, pop);
            case "snap": {
                String file = w[1];
                return () -> snap(c, file);
            }
            case "close":
                return () -> close(f);
            case "pen": {
                int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]);
                return () -> pen(c, new int[] {PenEvent.PEN_DOWN, PenEvent.PEN_UP}, x, y, x, y);
            }
            case "held": {
                int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]);
                return () -> pen(c, new int[] {PenEvent.PEN_DOWN, PenEvent.PEN_HELD,
                    PenEvent.PEN_UP}, x, y, x, y);
            }
            case "drag": {
                int x1 = Integer.parseInt(w[1]), y1 = Integer.parseInt(w[2]);
                int x2 = Integer.parseInt(w[3]), y2 = Integer.parseInt(w[4]);
                int d = PenEvent.PEN_DRAG;
                return () -> pen(c, new int[] {PenEvent.PEN_DOWN, d, d, d, d, d, PenEvent.PEN_UP},
                    x1, y1, x2, y2);
            }
            case "key": {
                String k = line.substring(line.indexOf("key") + 4);
                int code = k.length() == 1 ? k.charAt(0) : Integer.parseInt(k.trim());
                return () -> {
                    for (int t = KeyEvent.KEY_PRESS; t <= KeyEvent.KEY_RELEASE; t++) {
                        KeyEvent ev = new KeyEvent();
                        ev.type = t;
                        ev.target = c;
                        ev.key = code;
                        c.onEvent(ev);
                    }
                };
            }
            case "set": {
                String[] p = line.trim().split(" ", 3);
                int n = Integer.parseInt(p[1]);
                String text = p.length > 2 ? p[2] : "";
                for (Control k : controls(f, new ArrayList<>())) {
                    if (k instanceof mInput && --n == 0) {
                        return (k.modifiers & 1) != 0 ? null : () -> {
                            k.setText(text);
                            k.postEvent(new ControlEvent(ControlEvent.DATA_CHANGED, k));
                        };
                    }
                }
                return null;
            }
            default:
        }
        String label = line.trim();
        MenuItem it;
        if (label.isEmpty()) {
            return null;
        }
        if (pop != null && (it = find(pop.menu, label)) != null) {
            return select(pop, pop.menu, it);
        }
        ArrayList<Control> all = controls(f, new ArrayList<>());
        for (Control k : all) {
            if (k instanceof PullDownMenu && (it = find(k.menu, label)) != null) {
                return select(k, k.menu, it);
            }
        }
        for (Menu m : f.direct) {
            if ((it = find(m, label)) != null) {
                return select(f, m, it);
            }
        }
        for (Control k : all) {
            if ((k instanceof mButton && !(k instanceof PullDownMenu) || k instanceof mCheckBox)
                && (k.modifiers & 1) == 0 && label.equals(labelOf(k.text))) {
                return () -> press(k);
            }
        }
        return null;
    }

    static String labelOf(String s) {
        if (s == null) {
            return "";
        }
        int i = s.indexOf('$');
        return (i < 0 ? s : s.substring(0, i)).trim();
    }

    /** @return the enabled item of m (sub-menus included) with that label, or null */
    static MenuItem find(Menu m, String label) {
        for (MenuItem it : m == null ? new MenuItem[0] : m.items) {
            MenuItem found = it.subMenu != null ? find(it.subMenu, label)
                : (it.modifiers & MenuItem.Disabled) == 0 && label.equals(labelOf(it.label)) ? it
                : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A pull-down's item goes up from the pull-down; another menu's item to its listeners. */
    static Runnable select(Control owner, Menu m, MenuItem it) {
        return () -> {
            if (owner instanceof PullDownMenu) {
                owner.postEvent(new MenuEvent(30000, owner, it));
            } else {
                MenuEvent ev = new MenuEvent(30000, m, it);
                if (m.listeners.isEmpty()) {
                    owner.postEvent(ev);
                }
                for (EventListener l : m.listeners) {
                    l.onEvent(ev);
                }
            }
        };
    }

    static void press(Control k) {
        if (k instanceof mCheckBox && ((mCheckBox) k).group != null) {
            CheckBoxGroup g = ((mCheckBox) k).group;
            g.selectIndex(g.boxes.indexOf(k));
            k.postEvent(new ControlEvent(ControlEvent.PRESSED, g));
        } else {
            if (k instanceof mCheckBox) {
                ((mCheckBox) k).state = !((mCheckBox) k).state;
            }
            k.postEvent(new ControlEvent(ControlEvent.PRESSED, k));
        }
    }

    /** types[0] at x1,y1, the last two at x2,y2, those between on the way. */
    static void pen(Control c, int[] types, int x1, int y1, int x2, int y2) {
        // The first drag is at the start point, as a real pen's first move is.
        int n = Math.max(types.length - 3, 1);
        for (int i = 0; i < types.length; i++) {
            PenEvent ev = new PenEvent();
            ev.type = types[i];
            ev.target = c;
            int k = Math.max(0, Math.min(i - 1, n));
            ev.x = x1 + (x2 - x1) * k / n;
            ev.y = y1 + (y2 - y1) * k / n;
            c.onEvent(ev);
        }
    }

    static Image paint(Control c) {
        Image img = new Image(c.width, c.height);
        Graphics g = new Graphics(img);
        c.doPaint(g, new Rect(0, 0, c.width, c.height));
        g.free();
        return img;
    }

    /** Paints the display controls (which may set labels), then prints what the form shows. */
    static void show(Form f, Control pop) {
        ArrayList<Control> all = controls(f, new ArrayList<>());
        StringBuilder sb = new StringBuilder("title: " + f.title + "\n");
        int n = 0;
        for (Control c : all) {
            if (!(c instanceof Container) && display(c) && c.width > 0 && c.height > 0) {
                paint(c);
            }
        }
        for (Control c : all) {
            String off = (c.modifiers & 1) != 0 ? " (disabled)" : "";
            if (c instanceof PullDownMenu) {
                sb.append("menu " + labelOf(c.text) + ": " + items(c.menu) + "\n");
            } else if (c instanceof mButton) {
                sb.append("button: " + labelOf(c.text) + off + "\n");
            } else if (c instanceof mCheckBox) {
                sb.append("check: [" + (((mCheckBox) c).state ? "x" : " ") + "] "
                    + labelOf(c.text) + off + "\n");
            } else if (c instanceof mInput) {
                sb.append("input " + ++n + ": " + c.text + off + "\n");
            } else if (!(c instanceof Container) && c.text != null && c.text.length() > 0) {
                sb.append("label: " + c.text + "\n");
            }
        }
        for (Menu m : f.direct) {
            sb.append("menu " + m.text + ": " + items(m) + "\n");
        }
        if (pop != null && pop.menu != null) {
            sb.append("popup: " + items(pop.menu) + "\n");
        }
        System.out.print(sb);
        System.out.flush();
    }

    /** @return the labels of m's items (sub-menus' items in their place), between " | " */
    static String items(Menu m) {
        ArrayList<String> out = new ArrayList<>();
        for (MenuItem it : m == null ? new MenuItem[0] : m.items) {
            if (it.subMenu != null) {
                out.add(items(it.subMenu));
            } else if (!"-".equals(it.label)) {
                out.add(labelOf(it.label)
                    + ((it.modifiers & MenuItem.Disabled) != 0 ? " (disabled)" : ""));
            }
        }
        return String.join(" | ", out);
    }

    static void snap(Control c, String file) {
        if (c.width <= 0 || c.height <= 0) {
            System.err.println("console: snap: nothing to paint");
            return;
        }
        try {
            ImageIO.write(paint(c).toBufferedImage(), "png", new java.io.File(file));
        } catch (IOException e) {
            System.err.println("console: snap: " + e);
        }
    }

    /** Runs r on a worker thread of the group, then settles. */
    static void dispatch(Runnable r) {
        Thread t = new Thread(group, r, "console action");
        t.setDaemon(true);
        t.start();
        settle();
    }

    /** Waits until every worker has ended or waits in Form.execute, SETTLE ms at most. */
    static void settle() {
        long end = System.currentTimeMillis() + SETTLE;
        for (;;) {
            Thread[] ts = new Thread[group.activeCount() + 8];
            int n = group.enumerate(ts);
            synchronized (lock) {
                boolean busy = false;
                for (int i = 0; i < n; i++) {
                    busy |= !waiting.contains(ts[i]) && !ignored.contains(ts[i]);
                }
                if (!busy) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    for (int i = 0; i < n; i++) {
                        if (!waiting.contains(ts[i])) {
                            ignored.add(ts[i]);
                        }
                    }
                    return;
                }
            }
            sleep(10);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // go on
        }
    }
}
