import java.util.Random;

public abstract class GameBase implements GameListener {

	static GameHost host;

	static Random random;
	public static int screenWidth;
	public static int screenHeight;

	static boolean updated;
	static int firstLeftKey;
	static int firstRightKey;
	private static int nextLeftKey;
	private static int nextRightKey;

	private static int leftKey;
	private static int rightKey;

	// Frames left until the new soft key labels are shown
	private static int pendingFrames;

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
		firstLeftKey = 0;
		firstRightKey = 0;
		nextLeftKey = firstLeftKey;
		nextRightKey = firstRightKey;
		leftKey = firstLeftKey;
		rightKey = firstRightKey;
		pendingFrames = 0;
		updated = true;
	}

	/**
	 * Sets the soft key labels; they are shown after the next call to advance().
	 * @param left - the label id of the left soft key
	 * @param right - the label id of the right soft key
	 */
	public final void setSoftKeys(int left, int right) {
		setRightSoftKey(right);
		setLeftSoftKey(left);
	}

	/**
	 * Sets the label of the left soft key.
	 * @param left - the label id of the left soft key
	 */
	public final void setLeftSoftKey(int left) {
		if (nextLeftKey != left) {
			pendingFrames = 1;
			nextLeftKey = left;
		}
	}

	/**
	 * Sets the label of the right soft key.
	 * @param right - the label id of the right soft key
	 */
	public final void setRightSoftKey(int right) {
		if (nextRightKey != right) {
			pendingFrames = 1;
			nextRightKey = right;
		}
	}

	/**
	 * Counts down a pending change and shows the new soft key labels once it is due.
	 */
	public final void advance() {
		if (pendingFrames > 0) {
			pendingFrames--;
			if (pendingFrames == 0) {
				leftKey = nextLeftKey;
				rightKey = nextRightKey;
				updated = true;
			}
		}
	}

	public final boolean isUpdated() {
		return updated;
	}

	public final int leftSoftKey() {
		return leftKey;
	}

	public final int rightSoftKey() {
		return rightKey;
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
				if (pendingFrames != 0) {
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
	public final static int alignX(int x, int width, int anchor) {
		if ((anchor & 0x20) != 0) {
			x -= width;
		}
		if ((anchor & 0x40) != 0) {
			x -= width / 2;
		}
		return x;
	}

	/**
	 * Moves a coordinate back by the full size when flag 2 is set,
	 * and by half the size when flag 4 is set.
	 */
	public final static int alignY(int y, int height, int anchor) {
		if ((anchor & 2) != 0) {
			y -= height;
		}
		if ((anchor & 4) != 0) {
			y -= height / 2;
		}
		return y;
	}

	public final void collectGarbage() {
		System.gc();
	}

}
