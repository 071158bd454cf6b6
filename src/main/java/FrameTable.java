/**
 * Counter ranges, difficulty values and the pet's frame tables.
 * stateDefaults: initial, min, max for each of the 49 counters.
 * difficultyTable: 10 values a level (applyDifficulty).
 * remap: 43 a level; low byte the image (0..24) of a frame, a non-zero high byte swaps the mirror.
 * frameCounts: frames in each frame set; frameImages: 43 a level, the image of each frame (-1 none).
 * eventImages: for each of the 61 scripts the event pictures (51..69) it uses, ended by -1.
 */
public interface FrameTable
{
public static final int[] stateDefaults =
{
	0, 0, 1,                                    // 0 save initialised
	1, 0, 1,                                    // 1 new pet wanted (1 = script 7 runs next)
	0, 0, 1,                                    // 2 sound on
	0, 0, 1,                                    // 3 cleared by initSaveData (unused)
	1, 0, 1,                                    // 4 icon labels shown
	0, 0, 1,                                    // 5 language chosen (first run done)
	0, 0, 4,                                    // 6 language
	0, 0, 3,                                    // 7 colour variant
	0, Integer.MIN_VALUE, Integer.MAX_VALUE,    // 8 clock offset in seconds
	0, Integer.MIN_VALUE, Integer.MAX_VALUE,    // 9 stored clock, high half
	0, Integer.MIN_VALUE, Integer.MAX_VALUE,    // 10 stored clock, low half
	0, 0, 0,                                    // 11 level (only level 0 has data)
	0, 0, 99,                                   // 12 age, status page 0
	2, 0, 4,                                    // 13 hunger gauge, status page 1
	4, 0, 8,                                    // 14 happy gauge, status page 2
	8, 0, 8,                                    // 15 happy cap (difficulty [4])
	5, 0, 99,                                   // 16 weight, status page 3 (x5)
	5, 0, 99,                                   // 17 weight floor (difficulty [6])
	0, 0, 4,                                    // 18 mess (toilet)
	0, 0, 1,                                    // 19 sick (god)
	0, 0, 8,                                    // 20 count for animations 15/17 (unused)
	0, 0, 10,                                   // 21 discipline (hand)
	0, 0, 10,                                   // 22 timer 16 factor (unused)
	0, 0, 10,                                   // 23 timer 14 factor (unused)
	0, 0, 9999,                                 // 24 unused
	0, 0, 1,                                    // 25 icon mark with timer 19 (unused)
	8, 0, 23,                                   // 26 hour for timer 6 (difficulty [0])
	20, 0, 23,                                  // 27 hour for timer 7 (difficulty [1])
	0, 0, 9999,                                 // 28 difficulty value (unused)
	0, 0, 9999,                                 // 29 difficulty value (unused)
	0, 0, 9999,                                 // 30 difficulty value (unused)
	0, 0, 9999,                                 // 31 difficulty value (unused)
	0, 0, 9999,                                 // 32 difficulty value (unused)
	0, 0, 9999,                                 // 33 difficulty value (unused)
	1, 0, 1,                                    // 34 icon menu enabled
	0, 0, 2,                                    // 35 mode: 0 normal, 1 asleep (any key runs script 9), 2 status keys
	0, 0, 9999,                                 // 36 unused (difficulty or spare)
	0, 0, 9999,                                 // 37 unused (difficulty or spare)
	0, 0, 9999,                                 // 38 unused (difficulty or spare)
	0, -1, 1,                                   // 39 choice of 4302/4400 (-1 back or time-out)
	43, 0, 377,                                 // 40 picture of the yes/no panel (sprite id)
	-1, -1, 2,                                  // 41 image base of animation variable 1 (-1 unused)
	0, 0, 9,                                    // 42 game: rounds won
	0, 0, 9,                                    // 43 game: rounds played
	0, 0, 1,                                    // 44 game: the side the pet picked
	0, 0, 9999,                                 // 45 unused (difficulty or spare)
	0, 0, 9999,                                 // 46 unused (difficulty or spare)
	0, 0, 9999,                                 // 47 unused (difficulty or spare)
	0, 0, 1                                     // 48 clock shown
};
public static final int[] difficultyTable =
{
	8, 20, 0, 0, 8, 0, 5, 0, 0, 0
};
public static final short[] remap =
{
	0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
	11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
	22, 23, 24, 0x100, 0x101, 0x102, 0x103, 0x104, 0x105, 0x106, 0x107,
	0x108, 0x109, 0x10A, 0x10B, 0x10C, 0x10D, 0x10E, 0x10F, 0x110, 0x111
};
public static final byte[] frameCounts = { 43 };
public static final byte[] frameImages =
{
	0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
	11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
	22, 23, 24, 0, 1, 2, 3, 4, 5, 6, 7,
	8, 9, 10, 11, 12, 13, 14, 15, 16, 17
};
public static final short[][] eventImages =
{
	{ -1 },         // 0 status panel (GMeter)
	{ -1 },         // 1 feed (GEat)
	{ -1 },         // 2 game (GGame)
	{ -1 },         // 3 clean (GToilet)
	{ 51, -1 },     // 4 visitor picture (GGod)
	{ -1 },         // 5 scold (GHand)
	{ -1 },         // 6 light (GLight)
	{ -1 },         // 7 new pet
	{ -1 },         // 8 nothing
	{ -1 },         // 9 wake up (any key while counter 35 is 1)
	{ -1 },         // 10 back to the pet screen
	{ -1 },         // 11 nothing
	{ -1 },         // 12 nothing
	{ -1 },         // 13 nothing
	{ -1 },         // 14 nothing
	{ -1 },         // 15 nothing
	{ -1 },         // 16 nothing
	{ -1 },         // 17 nothing
	{ -1 },         // 18 nothing
	{ -1 },         // 19 nothing
	{ -1 },         // 20 nothing
	{ -1 },         // 21 nothing
	{ -1 },         // 22 nothing
	{ -1 },         // 23 nothing
	{ -1 },         // 24 nothing
	{ -1 },         // 25 nothing
	{ -1 },         // 26 nothing
	{ -1 },         // 27 nothing
	{ -1 },         // 28 nothing
	{ -1 },         // 29 clock went back
	{ -1 },         // 30 event of timer 2: hunger
	{ -1 },         // 31 event of timer 3: happy
	{ -1 },         // 32 nothing
	{ -1 },         // 33 nothing
	{ -1 },         // 34 nothing
	{ -1 },         // 35 nothing
	{ -1 },         // 36 nothing
	{ -1 },         // 37 nothing
	{ -1 },         // 38 nothing
	{ -1 },         // 39 nothing
	{ -1 },         // 40 nothing
	{ -1 },         // 41 nothing
	{ -1 },         // 42 nothing
	{ -1 },         // 43 nothing
	{ -1 },         // 44 nothing
	{ -1 },         // 45 nothing
	{ -1 },         // 46 nothing
	{ -1 },         // 47 nothing
	{ -1 },         // 48 nothing
	{ -1 },         // 49 nothing
	{ -1 },         // 50 nothing
	{ -1 },         // 51 nothing
	{ -1 },         // 52 nothing
	{ -1 },         // 53 nothing
	{ -1 },         // 54 nothing
	{ -1 },         // 55 nothing
	{ -1 },         // 56 nothing
	{ -1 },         // 57 nothing
	{ -1 },         // 58 nothing
	{ -1 },         // 59 nothing
	{ -1 }          // 60 nothing
};
}
