import java.util.Random;

public abstract class GameBase implements GameListener {

	static GameHost host;

	static Random random;
	public static int screenWidth;
	public static int screenHeight;

	static boolean updated;
	static int fromX;
	static int fromY;
	private static int toX;
	private static int toY;

	private static int currentX;
	private static int currentY;

	// Frames left until the target position is applied
	private static int pendingMoves;

	static int keyState;

	private static int heldKey = 0;
	private int keyDelay = 0;

	static int keyEvent;

	public GameBase() {
		random = new Random(System.currentTimeMillis());
	}

	public final void attachHost(GameHost owner) {
		host = owner;
		screenWidth = host.screenWidth;
		screenHeight = host.screenHeight;
	}

	public final static int randomInt() {
		return random.nextInt();
	}

	public final static int randomBelow(int limit) {
		return (random.nextInt() >>> 1) % limit;
	}

	public void reset() {
		fromX = 0;
		fromY = 0;
		toX = fromX;
		toY = fromY;
		currentX = fromX;
		currentY = fromY;
		pendingMoves = 0;
		updated = true;
	}

	/**
	 * Sets the target cursor position; it is applied by the next call to advance().
	 * @param x - the target x coordinate
	 * @param y - the target y coordinate
	 */
	public final void setSoftKeys(int x, int y) {
		setCursorY(y);
		setCursorX(x);
	}

	/**
	 * Sets the target x coordinate of the cursor.
	 * @param x - the target x coordinate
	 */
	public final void setCursorX(int x) {
		if (toX != x) {
			pendingMoves = 1;
			toX = x;
		}
	}

	/**
	 * Sets the target y coordinate of the cursor.
	 * @param y - the target y coordinate
	 */
	public final void setCursorY(int y) {
		if (toY != y) {
			pendingMoves = 1;
			toY = y;
		}
	}

	/**
	 * Counts down a pending move and applies the target position once it is due.
	 */
	public final void advance() {
		if (pendingMoves > 0) {
			pendingMoves--;
			if (pendingMoves == 0) {
				currentX = toX;
				currentY = toY;
				updated = true;
			}
		}
	}

	public final boolean isUpdated() {
		return updated;
	}

	public final int leftSoftKey() {
		return currentX;
	}

	public final int rightSoftKey() {
		return currentY;
	}

	public final void clearInput() {
		host.resetInput();
		keyEvent = -1;
		keyState = 0;
	}

	public final void readInput() {
		keyState = host.getHeldKeys();
		keyEvent = host.pollKey();
		switch (keyEvent) {
			case 21:
			case 22:
				if (pendingMoves != 0) {
					keyEvent = -1;
				}
				break;
			default:
				break;
		}
		heldKey = keyState;
		if (keyDelay > 0) {
			keyDelay--;
			clearInput();
		}
	}

	public final void sendCommand(int command) {
		host.sendKey(command);
	}

	/**
	 * Moves a coordinate back by the full size when flag 0x20 is set,
	 * and by half the size when flag 0x40 is set.
	 */
	public final static int alignX(int y, int height, int anchor) {
		if ((anchor & 0x20) != 0) {
			y -= height;
		}
		if ((anchor & 0x40) != 0) {
			y -= height / 2;
		}
		return y;
	}

	/**
	 * Moves a coordinate back by the full size when flag 2 is set,
	 * and by half the size when flag 4 is set.
	 */
	public final static int alignY(int x, int width, int anchor) {
		if ((anchor & 2) != 0) {
			x -= width;
		}
		if ((anchor & 4) != 0) {
			x -= width / 2;
		}
		return x;
	}

	public final void collectGarbage() {
		System.gc();
	}

}
