// Stand-in for the Ewe library: only what the project calls.
package ewe.fx;

/** A text with an icon, as shown on a menu item or a button. */
public class IconAndText {
    public String text;
    public IImage icon;

    /**
     * The icon is loaded from iconName, with the pixels of the transparent colour made clear.
     * The last argument is not needed by the stand-in.
     */
    public IconAndText(String text, String iconName, Color transparent, Object data) {
        Image img = new Image(iconName);
        img.transparent = transparent;
        img.freeze();
        this.text = text;
        this.icon = img;
    }

    /** The last argument is not needed by the stand-in. */
    public IconAndText(IImage icon, String text, Object data) {
        this.icon = icon;
        this.text = text;
    }
}
