/*
 * Unit tests that check which sounds SoundPlayer starts, stops or ignores for given groups,
 * priorities and mute state. Each test builds a TestSoundPlayer through sounds(), which loads one
 * name per group entry. The test then calls play, stopAll or countSounds and inspects the
 * FakePlayer objects that openPlayer recorded per sound id. A null slot means no player was ever
 * opened for that id. A STARTED or PREFETCHED state shows what SoundPlayer did to an opened
 * player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundPlayerTest {
    /** Tracks the state changes SoundPlayer makes; stands in for a MIDI player. */
    static class FakePlayer implements Player {
        int state = UNREALIZED, loopCount;
        /**
         * Starts at -1 so that a value of 0 proves setMediaTime(0) was called, which is how the
         * tests detect a rewind.
         */
        long mediaTime = -1;
        public void start() { state = STARTED; }
        /**
         * Only a started player drops back to PREFETCHED; a player that was opened but never
         * started keeps UNREALIZED, which the muted test relies on.
         */
        public void stop() { if (state == STARTED) state = PREFETCHED; }
        public void close() { state = CLOSED; }
        public int getState() { return state; }
        public void setLoopCount(int count) { loopCount = count; }
        public long setMediaTime(long time) { return mediaTime = time; }
        public void realize() {}
        public void prefetch() {}
        public void deallocate() {}
        public long getMediaTime() { return mediaTime; }
        public long getDuration() { return TIME_UNKNOWN; }
        public String getContentType() { return "audio/midi"; }
        public void addPlayerListener(PlayerListener listener) {}
        public void removePlayerListener(PlayerListener listener) {}
        public Control[] getControls() { return new Control[0]; }
        public Control getControl(String type) { return null; }
    }

    /** Opens fake players; players[id] is the last one opened for sound id. */
    static class TestSoundPlayer extends SoundPlayer {
        /**
         * Four slots cover the largest test, which loads four sounds (ids 0 to 3); a higher sound
         * id would throw ArrayIndexOutOfBoundsException.
         */
        final FakePlayer[] players = new FakePlayer[4];
        @Override protected boolean openPlayer(int soundIndex, SoundNode sn) {
            // Records the new player under its sound id so tests can find it, and always reports
            // success.
            sn.player = players[soundIndex] = new FakePlayer();
            sn.soundIndex = soundIndex;
            return true;
        }
    }

    private static TestSoundPlayer sounds(int[] groups, int[] priorities) {
        TestSoundPlayer sounds = new TestSoundPlayer();
        // With null groups three sounds are loaded; otherwise there is one name per group entry,
        // so priorities must match that length.
        String[] names = new String[groups == null ? 3 : groups.length];
        for (int i = 0; i < names.length; i++) names[i] = "/sound" + i + ".mid";
        sounds.load(names, groups, priorities, null, null);
        return sounds;
    }

    private static void assertPlaying(FakePlayer player) {
        assertNotNull(player);
        assertEquals(Player.STARTED, player.getState());
    }

    @Test public void oneVoiceGroupStopsTheOldSoundForAnEqualPriority() {
        TestSoundPlayer sounds = sounds(new int[] { 0, 0 }, new int[] { 5, 5 });
        sounds.play(0, true);
        sounds.play(1, true);
        // The equal-priority newcomer is expected to stop the old sound and rewind it to time 0.
        assertEquals(Player.PREFETCHED, sounds.players[0].getState());
        assertEquals(0, sounds.players[0].getMediaTime());
        assertPlaying(sounds.players[1]);
    }

    @Test public void oneVoiceGroupIgnoresALowerPriority() {
        TestSoundPlayer sounds = sounds(new int[] { 0, 0 }, new int[] { 5, 2 });
        sounds.play(0, true);
        sounds.play(1, true);
        assertPlaying(sounds.players[0]);
        assertNull(sounds.players[1]);
    }

    @Test public void sharedGroupPlaysMaxVoicesThenIgnoresALowerPriority() {
        // Group -1 is shared. Priorities 5 and 3 are expected to take the two voices, and the
        // third sound, with priority 1, is expected never to be opened.
        TestSoundPlayer sounds = sounds(new int[] { -1, -1, -1 }, new int[] { 5, 3, 1 });
        sounds.play(0, true);
        sounds.play(1, true);
        sounds.play(2, true);
        assertPlaying(sounds.players[0]);
        assertPlaying(sounds.players[1]);
        assertNull(sounds.players[2]);
    }

    @Test public void sharedGroupStopsNothingWhileAVoiceIsFree() {
        TestSoundPlayer sounds = sounds(new int[] { -1, -1 }, new int[] { 5, 5 });
        sounds.play(0, true);
        sounds.play(1, true);
        assertPlaying(sounds.players[0]);
        assertPlaying(sounds.players[1]);
    }

    @Test public void aSoundIsIgnoredWhenAllThreeVoicesPlayOtherGroups() {
        // Four different groups and no priorities: the first three are expected to play and the
        // fourth to be refused a player.
        TestSoundPlayer sounds = sounds(new int[] { 0, 1, 2, 3 }, null);
        for (int id = 0; id < 4; id++) sounds.play(id, true);
        for (int id = 0; id < 3; id++) assertPlaying(sounds.players[id]);
        assertNull(sounds.players[3]);
    }

    @Test public void groupMinusTwoNeverPlays() {
        // A sound in group -2 is expected never to get a player at all.
        TestSoundPlayer sounds = sounds(new int[] { -2 }, null);
        sounds.play(0, true);
        assertNull(sounds.players[0]);
    }

    @Test public void aMutedSoundDoesNotStart() {
        TestSoundPlayer sounds = sounds(new int[] { 0 }, null);
        // While muted, play still opens a player but must not start it.
        sounds.setMuted(true, null);
        sounds.play(0, true);
        FakePlayer player = sounds.players[0];
        assertEquals(Player.UNREALIZED, player.getState());
        sounds.setMuted(false, null);
        sounds.play(0, true);
        // After unmuting, play is expected to reuse the player already opened, not open a new one.
        assertSame(player, sounds.players[0]);
        assertPlaying(player);
    }

    @Test public void stopAllStopsAndRewindsEveryNode() {
        TestSoundPlayer sounds = sounds(new int[] { 0, 1 }, null);
        sounds.play(0, true);
        sounds.play(1, true);
        sounds.stopAll();
        for (FakePlayer player : new FakePlayer[] { sounds.players[0], sounds.players[1] }) {
            assertEquals(Player.PREFETCHED, player.getState());
            assertEquals(0, player.getMediaTime());
        }
    }

    @Test public void countSoundsGivesTheCountOnce() {
        // The first call is expected to return the number of loaded sounds and every later call 0.
        TestSoundPlayer sounds = sounds(new int[] { 0, 0, 1 }, null);
        assertEquals(3, sounds.countSounds());
        assertEquals(0, sounds.countSounds());
    }

    @Test(expected = IllegalArgumentException.class)
    public void loadRejectsArraysOfAnotherLength() {
        // Two names but a one-element priorities array must be rejected.
        new TestSoundPlayer().load(new String[] { "/a.mid", "/b.mid" }, null, new int[] { 1 }, null, null);
    }
}
