/**
 * Holds an int that every setValue and add pushes into [min, max]. configure stores the bounds and
 * the start value, then resets, so configure(5, 0, 3) yields 3.
 */
public class ClampedCounter
{
	private int max = 0, min = 0, initial = 0, value = 0;
	private int clamp()
	{
		if(value > max) value = max;
		if(value < min) value = min;
		return value;
	}
	public void configure(int initial, int min, int max)
	{
		this.max = max;
		this.min = min;
		this.initial = initial;
		reset();
	}
	public void reset(){setValue(initial);}
	public int setValue(int val){value = val; clamp(); return value;}
	public int getValue(){return value;}
	public int add(int change){setValue(value+change); return value;}
}
