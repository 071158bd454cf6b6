// A small stand-in for the outside library class DialogScreen, written from
// its callers in this game (GameHost.run). It shows one message on a full
// screen Canvas and goes back to the given screen when one of two keys is pressed.

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class DialogScreen extends Canvas {

    private final MIDlet midlet;
    private final int leftKey;
    private final int rightKey;
    private final Font font;
    private final int marginX;
    private final int lineGap;
    private final int marginY;
    private final String message;
    private Displayable returnTo;

    /**
     * @param midlet   the MIDlet whose Display shows the dialog
     * @param leftKey  raw key code that closes the dialog (e.g. -6, left soft key)
     * @param rightKey raw key code that closes the dialog (e.g. -7, right soft key)
     * @param fontSize Font size constant (Font.SIZE_SMALL is 8)
     * @param fontStyle Font style constant (Font.STYLE_BOLD is 1)
     * @param marginX  left and right margin in pixels
     * @param lineGap  extra pixels between lines
     * @param marginY  top margin in pixels
     * @param message  the text shown; '\n' starts a new line
     */
    public DialogScreen(MIDlet midlet, int leftKey, int rightKey, int fontSize, int fontStyle,
                        int marginX, int lineGap, int marginY, String message) {
        this.midlet = midlet;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        Font f;
        try {
            f = Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize);
        } catch (IllegalArgumentException e) {
            f = Font.getDefaultFont();
        }
        this.font = f;
        this.marginX = Math.max(0, marginX);
        this.lineGap = Math.max(0, lineGap);
        this.marginY = Math.max(0, marginY);
        this.message = message == null ? "" : message;
        setFullScreenMode(true);
    }

    /** Makes this dialog current; a press of either key makes returnTo current again. */
    public void show(Displayable returnTo) {
        this.returnTo = returnTo;
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == leftKey || keyCode == rightKey) {
            if (returnTo != null) {
                Display.getDisplay(midlet).setCurrent(returnTo);
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        Vector lines = wrap(message, Math.max(1, w - 2 * marginX));
        int lineHeight = font.getHeight() + lineGap;
        int y = marginY;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }

    /** Breaks the text into lines no wider than maxWidth, at spaces where it can. */
    private Vector wrap(String text, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int nl = text.indexOf('\n', start);
            String para = nl == -1 ? text.substring(start) : text.substring(start, nl);
            wrapParagraph(para.trim(), maxWidth, lines);
            if (nl == -1) {
                break;
            }
            start = nl + 1;
        }
        return lines;
    }

    private void wrapParagraph(String text, int maxWidth, Vector lines) {
        while (font.stringWidth(text) > maxWidth) {
            int cut = -1;
            int space = text.indexOf(' ');
            while (space != -1 && font.stringWidth(text.substring(0, space)) <= maxWidth) {
                cut = space;
                space = text.indexOf(' ', space + 1);
            }
            if (cut <= 0) {
                // one word wider than the line: cut it where it fits
                cut = 1;
                while (cut < text.length() && font.stringWidth(text.substring(0, cut + 1)) <= maxWidth) {
                    cut++;
                }
                lines.addElement(text.substring(0, cut));
                text = text.substring(cut).trim();
            } else {
                lines.addElement(text.substring(0, cut));
                text = text.substring(cut + 1).trim();
            }
        }
        lines.addElement(text);
    }
}
