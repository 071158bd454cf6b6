/*
 * Plays one animation from a byte script for a TextRenderer host. init or setAnimation picks an
 * animation, update advances frames by counting down each frame's delay, and paint draws the
 * current frame's sprite parts. The script starts with two-byte little-endian offsets, one per
 * animation. Each frame is a 3-byte header (delay or command, part count, sound index) followed by
 * 8 bytes per part. Flag bits 4 and 8 halt updating (bit 8 is set when an animation ends), and
 * bits 2 and 0x20 hide the sprite or make it flash in paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator implements ScreenRects, FrameTable {

  private int flags;
  private int frame;
  private int frameCount;
  private int frameDelay;
  private int repeatCount;
  private int offsetX;
  private int offsetY;
  private int initialX;
  private int initialY;
  private int cycleCount;
  private int anchor;
  private int[] variables = new int[10];
  private int animId;
  private boolean playing;
  private byte[] script = null;
  private TextRenderer host;

  public SpriteAnimator() {
	this.playing = false;
	this.animId = -1;
  }

  private boolean inView(int x, int y, int width, int height) {
	// Aligns by anchor first, then tests overlap with the screen; touching an edge counts as in
	// view.
	x = this.host.alignX(x, width, this.anchor);
	y = this.host.alignY(y, height, this.anchor);
	if (x + width >= 0 && x <= this.host.screenWidth) {
		return y + height >= 0 && y <= this.host.screenHeight;
	}
	return false;
  }

  /* Passes the current frame's entry from ScreenRects.soundIds to the host, if the frame has one. */
  private void playFrameSound() {
	int offset = this.frameOffset();
	byte sound = this.script[offset + 2];
	// A negative sound index means the frame plays no sound.
	if (sound >= 0) {
		this.host.playSound(ScreenRects.soundIds[sound]);
	}
  }

  private int frameOffset() {
	int anim = this.animId * 2;
	int offset = (this.script[anim + 1] & 0xFF) << 8 | this.script[anim + 0] & 0xFF;
	int frameOffset = offset;
	// Walks forward from the animation's first frame, so the cost grows with the frame index:
	// frame 2, after frames of 1 and 2 parts, lies at offset + 11 + 19.
	for (int i = 0; i < this.frame; i++) {
		frameOffset += this.script[frameOffset + 1] * 8 + 3;
	}
	return frameOffset;
  }

  public void stop() {
	this.animId = -1;
	this.playing = false;
  }

  public boolean isPlaying() {
	return this.playing;
  }
  
  public boolean isDone() {
	  if ((this.flags & 8) != 0) { // stopped
		  return true;
	  }
	  return false;
  }

  public void init(TextRenderer context, byte[] script, int animId, int x, int y, int anchor) {
	if (script == null) {
		return;
	}
	this.host = context;
	this.script = script;
	this.animId = animId;
	this.frame = 0;
	this.frameCount = 0;
	// The first frame's header byte is its delay.
	this.frameDelay = this.script[this.frameOffset()];
	this.initialX = this.offsetX = x;
	this.initialY = this.offsetY = y;
	this.repeatCount = 0;
	this.cycleCount = 0;
	this.anchor = anchor;
	this.flags = 0;
	this.playing = true;
	this.playFrameSound();
  }

  public void freeze() {
	this.flags |= 4;
  }

  public void resetOffset() {
	this.offsetX = this.initialX;
	this.offsetY = this.initialY;
  }

  public void setPosition(int x, int y) {
	this.offsetX = x;
	this.offsetY = y;
  }

  public int getX() {
	return this.offsetX;
  }

  public int getY() {
	return this.offsetY;
  }

  public void setImageBase(int type, int value) {
	if (type >= 0 && type <= 9) {
		this.variables[type] = value;
	}
  }

  public void setAnimation(int animId) {
	this.frame = 0;
	this.frameCount = 0;
	this.repeatCount = 0;
	this.animId = animId;
	this.frameDelay = this.script[this.frameOffset()];
	this.flags = 0;
	this.playFrameSound();
  }

  public int currentFrame() {
	return this.frame;
  }

  public int lastFrame() {
	return this.frameCount;
  }

  public void update() {
	if (this.isPlaying()) {
		if ((this.flags & 4) != 0) {
			return;
		}
		if ((this.flags & 8) != 0) { // stopped
			return;
		}
		if (this.frameDelay > 0) {
			this.frameDelay--;
		}
		// When the delay reaches 0, the header of the next frame decides what happens.
		if (this.frameDelay == 0) {
			this.frame++;
			this.frameCount++;
			int offset = this.frameOffset();
			byte command = this.script[offset];
			// A positive byte is a delay; -2 holds the previous frame and stops; -3 loops back;
			// any other value stops playback.
			if (command > 0) {
				this.frameDelay = command;
				this.playFrameSound();
			} else if (command == -2) {
				// Steps back so that the held frame is the last drawable one and not the command
				// entry.
				this.frame--;
				this.frameCount--;
				this.flags |= 8;
			} else if (command == -3) {
				this.repeatCount++;
				// Byte 2 is the repeat limit and byte 1 the loop target: with a limit of 3 the
				// animation jumps back twice and stops on the third pass. repeatCount is not reset
				// on a jump, and frameCount keeps counting across loops.
				if (this.repeatCount == this.script[offset + 2]) {
					this.frame--;
					this.frameCount--;
					this.flags |= 8;
				} else {
					this.frame = this.script[offset + 1];
					this.frameDelay = this.script[this.frameOffset()];
					this.playFrameSound();
				}
			} else {
				this.stop();
			}
		}
	}
  }

public void paint(Graphics graphics, Image[] images) {
	if (this.isPlaying()) {
		if ((this.flags & 2) != 0) { // hidden
			return;
		}
		// Flashing draws nothing while the remaining delay is odd.
		if ((this.flags & 0x20) != 0 && this.frameDelay % 2 != 0) { // flashing: skip odd frames
			return;
		}
		int offset = this.frameOffset();
		// Command entries have a non-positive first byte and draw nothing.
		if (this.script[offset] > 0) {
			byte region = this.script[offset + 1];
			offset += 3;
			for (int i = 0; i < region; i++) {
				int id = offset + i * 8;
				// Each part holds a 2-byte sprite id, x and y (little-endian), a flag byte at 6
				// and a variable slot at 7.
				short sprite = (short) ((this.script[id + 0 + 1] & 0xFF) << 8 | this.script[id + 0 + 0] & 0xFF);
				short relativeX = (short) ((this.script[id + 2 + 1] & 0xFF) << 8 | this.script[id + 2 + 0] & 0xFF);
				short relativeY = (short) ((this.script[id + 4 + 1] & 0xFF) << 8 | this.script[id + 4 + 0] & 0xFF);
				int transform = 0;
				// Flag bits 2 and 1 together give transform 3, bit 2 alone gives 1, bit 1 alone
				// gives 2, and neither gives 0.
				if ((this.script[id + 6] & 2) != 0) {
					if ((this.script[id + 6] & 1) != 0) {
						transform = 3;
					} else {
						transform = 1;
					}
				} else if ((this.script[id + 6] & 1) != 0) {
					transform = 2;
					if (this.script[id] == 46) {
						return;
					}
				}
				if (this.script[id + 7] >= 0 && this.script[id + 7] <= 9) {
					int group = this.variables[this.script[id + 7]]; // Base frame index taken from a variable slot.
					if (group >= 78 && group < 378) {
						// Each block of 25 frames from 78 on is looked up in its own 43-entry block of the remap table.
						int mapIndex = (((group - 78) / 25) * 43);
						int newGroup = FrameTable.remap[mapIndex + sprite];
						sprite = (short) ((newGroup >> 0) & 0xFF);
						short mirrored = (short) ((newGroup >> 8) & 0xFF);
						if (mirrored != 0) { // A set high byte swaps the transform.
							// Pairs 1 with 3 and 0 with 2.
							if (transform == 3) transform = 1;
							else if (transform == 1) transform = 3;
							else if (transform == 2) transform = 0;
							else transform = 2;
						}
					}
					// The slot value is a base index into images, added after any remapping.
					sprite += group;
				}
				// Part offsets are scaled by the host and then added to the animator's position.
				int x = this.host.scale(relativeX) + this.offsetX;
				int y = this.host.scale(relativeY) + this.offsetY;
				int width = images[sprite].getWidth();
				int height = images[sprite].getHeight();
				if (this.inView(x, y, width, height)) {
					// Sprites 10 and 11 are never drawn, even when they are in view.
					if (sprite == 10 || sprite == 11) {
						continue;
					}
					this.host.drawTransformed(graphics,
						images[sprite],
						0,
						0,
						width,
						height,
						transform,
						x,
						y,
						this.anchor,
						1);
				}
			}
		}
	}
}

}
