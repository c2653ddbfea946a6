import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Stand-in for the in-game promotion module (an ad service, which is not rebuilt here). It offers
 * its menu entry, draws a plain screen with the title it was opened with, closes on select or
 * back, and never sets a link to open.
 */
public final class OptionsStore {
    public static boolean enabled = true;
    public static String pendingUrl;
    private static String title;

    public static void reset() {
        title = null;
    }

    public static void open(String text, int language) {
        title = text;
    }

    /** Key 25 is select and 26 is back, as the canvas passes them. */
    public static boolean handleKey(int key) {
        return key == 25 || key == 26;
    }

    public static void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        if (title != null) {
            g.setColor(0xFFFFFF);
            g.setFont(Font.getDefaultFont());
            g.drawString(title, g.getClipWidth() / 2, 8, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
