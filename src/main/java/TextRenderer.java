/*
 * Holds the font metrics and drawing viewport as statics shared across the program. It draws
 * shapes, images and text through a Graphics, with an optional viewport shift and anchor
 * alignment, and runs a one-slot sound queue. setFontSize must run before drawString or
 * LocalText.wrapLines, which measure with font. init creates the player the sound methods use.
 * playSound only queues a key; playQueuedSound plays it later if sound is active and keeps it so
 * that pauseSound and resumeSound can restart it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer extends GameBase {
    /**
     * Set by setFontSize and also read by LocalText.wrapLines for measuring.
     */
    public static Font font;
    public static int charWidth;
    public static int fontHeight;
    public static int baseline;
    public static int descent;
    static final int[] fontSizes = {1, 2, 3, 4};
    /**
     * These are statics: the constructor and setViewport both write them, so the latest call wins
     * for every instance.
     */
    static int width;
    static int height;
    static int offsetX;
    static int offsetY;
    /**
     * -1 when empty; otherwise the sound key waiting for playQueuedSound.
     */
    private int pendingKey;
    /**
     * The key last played and marked as kept, else -1; pauseSound copies it into savedKey.
     */
    private int heldKey;
    private int savedKey;
    private boolean active;
    private SoundPlayer player;
    private int scaleNum;
    private int scaleDen;

    public TextRenderer(int width, int height, int scaleNum, int scaleDen) {
        TextRenderer.width = width;
        TextRenderer.height = height;
        this.scaleNum = scaleNum;
        this.scaleDen = scaleDen;
    }

    @Override
    public void reset() {
        super.reset();
    }

    // reads the key newly pressed this frame (keyEvent) and the keys held (keyState)
    public static void pollInput() {
        GameMain.screen.readInput();
    }

    // the gameplay area: relative drawing (last argument 1) starts at its origin
    public void setViewport(int x, int y, int viewWidth, int viewHeight) {
        offsetX = GameHost.offsetX + x;
        offsetY = GameHost.offsetY + y;
        width = viewWidth;
        height = viewHeight;
    }

    // applies a soft-key change one frame after it was asked for
    public void updateFrame() {
        advance();
    }

    public void advanceFrame() {
        clearQueue();
    }

    // shows no soft keys, at once
    public void resetKeys() {
        reset();
    }

    public final void setFontSize(int maxHeight) {
        font = pickFont(maxHeight);
        // charWidth is the width of "@", and descent is the part of the line height below the
        // baseline.
        charWidth = font.stringWidth("@");
        fontHeight = font.getHeight();
        baseline = font.getBaselinePosition();
        descent = fontHeight - baseline;
    }

    // largest font not taller than maxHeight, else the smallest one
    public static Font pickFont(int maxHeight) {
        // Tries fontSizes from the last entry down to the first and returns the first font no
        // taller than maxHeight; if none fits, it returns the font for the first entry.
        int sizeIndex = fontSizes.length - 1;
        Font picked;
        do {
            picked = host.getFont(fontSizes[sizeIndex]);
            if (picked.getHeight() <= maxHeight || (sizeIndex = sizeIndex - 1) < 0) {
                return picked;
            }
        } while (sizeIndex >= 0);
        return picked;
    }

    public final void applyFont(Graphics gr) {
        gr.setFont(font);
    }

    public final void setColor(Graphics gr, int color) {
        gr.setColor(host.getColor(color));
    }

    public final void fillRect(Graphics gr, int x, int y, int width, int height, int anchor, int relative) {
        // With relative 1 the point is shifted by the viewport origin from setViewport; any other
        // value draws in screen coordinates.
        if (relative == 1) {
            x += offsetX;
            y += offsetY;
        }
        int x2 = alignX(x, width, anchor);
        gr.fillRect(x2, alignY(y, height, anchor), width, height);
    }

    public final void drawRect(Graphics gr, int x, int y, int width, int height, int anchor, int relative) {
        if (relative == 1) {
            x += offsetX;
            y += offsetY;
        }
        int x2 = alignX(x, width, anchor);
        gr.drawRect(x2, alignY(y, height, anchor), width, height);
    }

    public final void fillArc(Graphics gr, int x, int y, int width, int height, int startAngle, int arcAngle, int anchor, int relative) {
        if (relative == 1) {
            x += offsetX;
            y += offsetY;
        }
        int x2 = alignX(x, width, anchor);
        int y2 = alignY(y, height, anchor);
        if (arcAngle != 0) {
            gr.fillArc(x2, y2, width, height, startAngle, arcAngle);
        }
    }

    public final void drawImage(Graphics gr, Image img, int x, int y, int anchor, int relative) {
        if (relative == 1) {
            x += offsetX;
            y += offsetY;
        }
        int x2 = alignX(x, img.getWidth(), anchor);
        gr.drawImage(img, x2, alignY(y, img.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
    }

    public final void drawRegion(Graphics gr, Image img, int srcX, int srcY, int width, int height, int x, int y, int anchor, int relative) {
        // The source rectangle is clipped to the image, and nothing is drawn if it ends up empty.
        if (srcX < 0) {
            srcX = 0;
        }
        if (srcY < 0) {
            srcY = 0;
        }
        if (srcX + width > img.getWidth()) {
            width = img.getWidth() - srcX;
        }
        if (srcY + height > img.getHeight()) {
            height = img.getHeight() - srcY;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        if (relative == 1) {
            x += offsetX;
            y += offsetY;
        }
        int clipX = gr.getClipX();
        int clipY = gr.getClipY();
        int clipW = gr.getClipWidth();
        int clipH = gr.getClipHeight();
        int drawX = alignX(x, width, anchor);
        int drawY = alignY(y, height, anchor);
        // The clip is narrowed to the destination and the whole image drawn shifted so the source
        // corner lands there: srcX 16 drawn at x 40 places the image at 24, showing its columns
        // from 16 on. The caller's clip is restored afterwards.
        gr.setClip(drawX, drawY, width, height);
        gr.drawImage(img, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
        gr.setClip(clipX, clipY, clipW, clipH);
    }

    public final void drawTransformed(Graphics gr, Image img, int srcX, int srcY, int width, int height, int orientation, int x, int y, int anchor, int relative) {
        // A negative width or height means the full image extent.
        if (width < 0) {
            width = img.getWidth();
        }
        if (height < 0) {
            height = img.getHeight();
        }
        if (srcX < 0) {
            srcX = 0;
        }
        if (srcY < 0) {
            srcY = 0;
        }
        if (srcX + width > img.getWidth()) {
            width = img.getWidth() - srcX;
        }
        if (srcY + height > img.getHeight()) {
            height = img.getHeight() - srcY;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        int tileW = width;
        int tileH = height;
        // orientations 5 and 6 swap width and height for alignment
        if (orientation == 5 || orientation == 6) {
            tileW = height;
            tileH = width;
        }
        if (relative == 1) {
            x += offsetX;
            y += offsetY;
        }
        int baseX = alignX(x, tileW, anchor);
        int baseY = alignY(y, tileH, anchor);
        try {
            gr.setClip(baseX, baseY, tileW, tileH);
            gr.drawRegion(img, srcX, srcY, width, height, orientation, baseX, baseY, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
        // The clip is set to a fixed area rather than the caller's earlier clip, so callers that
        // rely on a clip must set it again.
        gr.setClip(-1, -1, 500, 500);
    }

    public final void drawString(Graphics gr, String text, int x, int y, int anchor, int relative) {
        if (relative == 1) {
            x += offsetX;
            y += offsetY;
        }
        int textWidth = font.stringWidth(text);
        gr.drawString(text, alignX(x, textWidth, anchor), alignY(y, fontHeight, anchor), Graphics.TOP | Graphics.LEFT);
    }

    public void drawButtons(Graphics gr, Image img) {
        setColor(gr, 0);
        // Fills the margins between the screen edges and the GameHost offsets with color 0, then,
        // when img is given, draws it at the top and bottom of the play area.
        fillRect(gr, 0, 0, GameHost.offsetX, GameHost.screenHeight, 17, 0);
        fillRect(gr, GameHost.screenWidth, 0, GameHost.offsetX, GameHost.screenHeight, 33, 0);
        fillRect(gr, 0, 0, GameHost.screenWidth, GameHost.offsetY, 17, 0);
        fillRect(gr, 0, GameHost.screenHeight, GameHost.screenWidth, GameHost.offsetY + 1, 18, 0);
        if (img != null) {
            drawImage(gr, img, GameHost.offsetX, GameHost.offsetY, 18, 0);
            drawImage(gr, img, GameHost.offsetX, GameHost.screenHeight - GameHost.offsetY, 17, 0);
        }
    }

    public void init(String[] files, int[] groups, int[] priorities, int[] loops) {
        try {
            // The player is created before setSoundEnabled(false), which calls stopSound on it;
            // sound starts disabled with every key empty. Any failure goes to
            // GameHost.reportError.
            this.player = new SoundPlayer();
            if (this.player == null) {
                GameHost.reportError(null);
                return;
            }
            this.player.load(files, groups, priorities, loops, null);
            // countSounds is called once per file, and its results are not used here.
            for (int i = 0; i < files.length; i++) {
                countSounds();
            }
            setSoundEnabled(false);
            this.pendingKey = -1;
            this.heldKey = -1;
            this.savedKey = -1;
        } catch (Exception e) {
            GameHost.reportError(null);
        }
    }

    public final int countSounds() {
        int playerStatus = 0;
        try {
            playerStatus = this.player.countSounds();
        } catch (Exception e) {
            GameHost.reportError(null);
        }
        return playerStatus;
    }

    // a key whose priority (bits 8-11) is not higher replaces the pending one
    public void playSound(int key) {
        // Bits 8 to 11 hold the priority, and a lower or equal number wins: with 0x0203 pending,
        // 0x0105 replaces it and 0x0305 is dropped.
        if (this.pendingKey == -1) {
            this.pendingKey = key;
        } else if (((key & 3840) >> 8) <= ((this.pendingKey & 3840) >> 8)) {
            this.pendingKey = key;
        }
    }

    public void clearQueue() {
        this.pendingKey = -1;
    }

    // drops the sound waiting on the channel
    public void stopChannel(int channel) {
        clearQueue();
    }

    public void playQueuedSound() {
        // When sound is inactive, the pending key is simply discarded. Key 0x1007 plays sound 7,
        // and because bit 12 is set, heldKey stays -1 so the sound is not resumed.
        if (isActive() && this.pendingKey != -1) {
            int key = this.pendingKey;
            // low byte selects the sound; bit 12 set means it is not kept for resume
            int code = (key & 255) >> 0;
            int notKept = (key & 0x1000) >> 12;
            stopSound();
            this.player.play(code, true);
            this.heldKey = -1;
            if (notKept == 0) {
                this.heldKey = key;
            }
        }
        this.pendingKey = -1;
    }

    public void stopSound() {
        this.player.stopAll();
        this.pendingKey = -1;
        this.heldKey = -1;
    }

    public void pauseSound() {
        // Only a kept key is saved; when nothing is held, an earlier saved key survives.
        if (this.heldKey >= 0) {
            this.savedKey = this.heldKey;
        }
        this.pendingKey = -1;
        this.player.stopAll();
    }

    public void resumeSound() {
        if (this.savedKey >= 0) {
            // The saved key goes back through playSound, so it waits for playQueuedSound and may
            // lose to a higher-priority key.
            playSound(this.savedKey);
            this.savedKey = -1;
        }
    }

    public void setSoundEnabled(boolean state) {
        this.active = state;
        // Disabling also stops playback and forgets the pending and held keys; the player's mute
        // flag follows the new state.
        if (!this.active) {
            stopSound();
        }
        this.player.setMuted(!state, null);
    }

    public final boolean isActive() {
        return this.active;
    }

    public int scale(int value) {
        // Multiplies before dividing and truncates: with scale 3/2, 10 maps to 15 and 5 maps to 7.
        return value * this.scaleNum / this.scaleDen;
    }
}
