/*
 * Plays sounds listed by resource name through a small pool of MIDP Players. load() stores
 * per-sound groups, priorities and loop counts in arrays indexed by sound id, and puts three empty
 * SoundNodes on the free list; it must run before play, setMuted or stopAll. play() scans the
 * playing list for same-group competitors and for a node already holding the sound. It then reuses
 * that node or opens a player through openPlayer, which picks the MIME type from the file
 * extension, and moves the node to the front of the playing list. A node goes back to the free
 * list only when opening a player fails.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The base Sound storage and playback class. The class handles playback
 * of all sounds loaded into it, using a pool of three players.
 *
 * Each sound id is assigned a group:
 * -2 - The sound never plays.
 * -1 - Up to maxVoices sounds of this group may play at once.
 * other - Only one sound of the group plays at a time.
 *
 * When a group is full, a playing sound whose priority is not higher than
 * the new sound's priority is stopped; else the new play() call is ignored.
 */
public class SoundPlayer
{
    /**
     * maxVoices caps how many group -1 sounds play together; the other arrays run parallel to
     * sourceNames.
     */
    protected int maxVoices = 2, priorities[], loopCounts[], groups[];
    private boolean loaded[];
    private String sourceNames[];

    protected boolean muted[];
    protected boolean ready = false;

    protected SoundList playingList, freeList;

    // Variable Controlling Loading
    public void load(Object soundSource, int[] groupIds, int[] priorities, int[] loopCounts, int[] totalTime) throws IllegalArgumentException
    {
        // set sound list
        if(!(soundSource instanceof String[]))
            throw new IllegalArgumentException("soundSource is not String array");
        // Only a String[] is accepted; any other type throws before anything is stored.
        this.sourceNames = (String[])soundSource;

        this.groups = groupIds;
        this.priorities = priorities;

        // verify lengths is ok
        if((groupIds != null && this.sourceNames.length != groupIds.length) ||
            (priorities != null && this.sourceNames.length != priorities.length) ||
            (loopCounts != null && this.sourceNames.length != loopCounts.length))
        {
            // Each array given must have one entry per name; null arrays are filled with defaults
            // below.
            throw new IllegalArgumentException("loadSoundsByName: lengths of arrays do not match");
        }

        // fill in if priorities is null
        if(priorities == null)
        {
            // Missing priorities default to 0 for every sound.
            this.priorities = new int[this.sourceNames.length];
        }

        // fill in if group is null
        if(groupIds == null)
        {
            // Missing groups put every sound in group -1, so all sounds share maxVoices voices.
            this.groups = new int[this.sourceNames.length];
            for(int i = this.groups.length-1; i >=0 ; i--)
                this.groups[i] = -1;
        }

        // fill in if loopcounts are null
        this.loopCounts = loopCounts;
        if(loopCounts == null)
        {
            // Missing loop counts default to 1, a single play.
            this.loopCounts = new int[this.sourceNames.length];
            for(int i =this.loopCounts.length-1; i >=0 ; i--)
                this.loopCounts[i] = 1;
        }

        // allocate muted array
        this.muted = new boolean[this.sourceNames.length];

        // create lists
        this.playingList = new SoundList()
            {
                // Head is the most recently prepended node, so first() is the newest play and
                // last() is the oldest.
                private SoundNode tail = null, head = null;

                public void append(SoundNode sn)
                {
                    sn.prev = this.tail;
                    sn.next = null;
                    if(this.tail != null) this.tail.next = sn;
                    this.tail = sn;
                    if(this.head == null) head = sn;
                }

                public void prepend(SoundNode sn)
                {
                    sn.prev = null;
                    sn.next = this.head;
                    if(head != null) head.prev = sn;
                    this.head = sn;
                    if(this.tail == null) this.tail = sn;
                }

                // Fixes the neighbour links and head/tail, then detaches the node; unlink(null)
                // returns null and changes nothing.
                public SoundNode unlink(SoundNode sn)
                {
                    if(sn == null) return null;

                    if(sn.prev != null) sn.prev.next = sn.next;
                    if(sn.next != null) sn.next.prev = sn.prev;
                    if(this.tail == sn) this.tail = sn.prev;
                    if(this.head == sn) this.head = sn.next;
                    sn.next = null;
                    sn.prev = null;

                    return sn;
                }

                public SoundNode first() {return this.head;}

                public SoundNode removeFirst() {return this.unlink(this.head);}

                public SoundNode last() {return this.tail;}
            };

        // Same list type as playingList; play() takes nodes from its head.
        freeList = new SoundList()
            {
                private SoundNode tail = null, head = null;

                public void append(SoundNode sn)
                {
                    sn.prev = this.tail;
                    sn.next = null;
                    if(this.tail != null) this.tail.next = sn;
                    this.tail = sn;
                    if(this.head == null) head = sn;
                }

                public void prepend(SoundNode sn)
                {
                    sn.prev = null;
                    sn.next = this.head;
                    if(head != null) head.prev = sn;
                    this.head = sn;
                    if(this.tail == null) this.tail = sn;
                }

                public SoundNode unlink(SoundNode sn)
                {
                    if(sn == null) return null;

                    if(sn.prev != null) sn.prev.next = sn.next;
                    if(sn.next != null) sn.next.prev = sn.prev;
                    if(this.tail == sn) this.tail = sn.prev;
                    if(this.head == sn) this.head = sn.next;
                    sn.next = null;
                    sn.prev = null;

                    return sn;
                }

                public SoundNode first() {return this.head;}

                public SoundNode removeFirst() {return this.unlink(this.head);}

                public SoundNode last() {return this.tail;}
            };

        // fill up free list
        SoundNode sn = null;
        // Three nodes, so at most three players are open at once.
        for(int i = 2 ; i >= 0 ; i--)
        {
            sn = new SoundNode();

            this.freeList.append(sn);
        }

        this.loaded = new boolean[this.sourceNames.length];
    }

    boolean counted = false;
    /**
     * Returns the name count on the first call only, and 0 afterwards.
     */
    public int countSounds()
    {
        if(!counted)
        {
            counted = true;
            return this.sourceNames.length;
        }
        else
        {
            return 0;
        }
    }


    protected boolean openPlayer(int soundIndex, SoundNode sn)
    {
        String sourceName = this.sourceNames[soundIndex];
        // Takes everything from the last dot and lowercases it, so Theme.MID is treated as .mid.
        String extension = sourceName.substring(sourceName.lastIndexOf('.')).toLowerCase();
        String soundType = null;
        if(extension.equals(".mid"))
            soundType = "audio/midi";
        else if(extension.equals(".mp3"))
            soundType = "audio/mpeg";
        else if(extension.equals(".amr"))
            soundType = "audio/amr";
        else if(extension.equals(".wav"))
            soundType = "audio/wav";
        else
            throw new IllegalArgumentException("Unsupported sound type: " + extension);

        try
        {
            sn.player = Manager.createPlayer(getClass().getResourceAsStream(sourceName), soundType);

            sn.soundIndex = soundIndex;
            // A loop count of 0 becomes -1, which MIDP treats as looping until stopped.
            if(this.loopCounts[soundIndex] != 0)
                sn.player.setLoopCount(this.loopCounts[soundIndex]);
            else
                sn.player.setLoopCount(-1);
        }
        catch(IllegalArgumentException ie)
        {
            // A rejected sound loses its name, so play() ignores it from then on.
            this.sourceNames[soundIndex] = null;
        }
        catch(Exception e){
        }


        // Other exceptions are swallowed; success is judged only by whether the node now holds a
        // player.
        return sn.player != null;
    }


    public void play(int soundIndex, boolean startOver)
    {
        // Group -2 sounds, and sounds whose name was cleared by openPlayer, are never played.
        if(this.groups[soundIndex] == -2 || this.sourceNames[soundIndex] == null) return;

        SoundNode oldNode = null;
        SoundNode sn = null;
        // Free voices for this group: maxVoices for group -1, otherwise one.
        int numSame = this.groups[soundIndex] == -1 ? maxVoices : 1;

        // iterate through playing sounds
        for(SoundNode checkNode = this.playingList.first(); checkNode != null ; checkNode = checkNode.next)
        {
            // count started sounds of the same group
            if(this.groups[checkNode.soundIndex] == this.groups[soundIndex] && checkNode.player.getState() == Player.STARTED)
            {
            // determine max voices
                numSame--;
                // The last started competitor whose priority is not above the new sound's becomes
                // the one to stop if the group is full; list order makes it the oldest such node.
                if(this.priorities[checkNode.soundIndex] <= this.priorities[soundIndex])
                    oldNode = checkNode;
                // Bails out once the group is full and no replaceable competitor has been seen.
                // Example: one-voice group 3 is playing a priority 5 sound and a new priority 2
                // sound arrives. numSame drops to 0 and 5 <= 2 fails, so the call is ignored.
                if(oldNode == null && numSame <=0)
                    return;
            }

            // look for redundant play command
            if(checkNode.soundIndex == soundIndex)
            {
                // A node already holding this sound is reused rather than opening a second player.
                sn = checkNode;
            }

            // stop looking once the sound's own started node is found; else count every competitor
            if(sn != null && oldNode == sn)
                break;
        }

        if(sn != null)
        {
            // Unlinked now and prepended again at the end, so replaying moves the node to the
            // front.
            playingList.unlink(sn);
        }


        if(sn == null)
        {
            sn = this.freeList.removeFirst();
            // no free node: reuse a playing one
            if(sn == null)
            {
                // With no free node, the oldest playing node that is not started is recycled
                // first.
                for(SoundNode psn = this.playingList.last(); psn != null ; psn = psn.prev)
                {
                    if(psn.player.getState() == Player.STARTED) continue;

                    sn = this.playingList.unlink(psn);
                    break;
                }

                if(sn == null)
                {
                    // Otherwise the competitor itself is recycled. oldNode is cleared so that node
                    // is not stopped below after being reopened. With no competitor every voice is
                    // busy, and the call is ignored.
                    sn = this.playingList.unlink(oldNode);
                    oldNode = null;
                    if(sn == null) return;
                }

                // The old player is closed before the node gets a new one.
                sn.player.close();
                sn.player = null;
            }

            // open up new node with new sound id
            if(!this.openPlayer(soundIndex, sn))
            {
                // A node whose player failed to open goes back to the free list.
                this.freeList.append(sn);
                return;
            }
        }

        // stop the overridden sound (if we didnt open new node, only on startOver)
        if(oldNode != null && (oldNode != sn ? numSame <= 0 : startOver))
        {
            try
            {
                // A different competitor is stopped only when the group is full; the same node is
                // stopped only when startOver is set. setMediaTime(0) rewinds it for the next start.
                oldNode.player.stop();
                oldNode.player.setMediaTime(0);
            }
            catch(Exception e)
            {}
        }

        if(sn.player.getState() == Player.STARTED)
        {
            // Still playing and not restarted, so the node only moves to the front of the list.
            this.playingList.prepend(sn);
            return;
        }

        sn.active = false;
        if(!this.muted[soundIndex])
        {
            try
            {
                sn.player.start();
            }
            catch(Exception e)
            {}
        }


        this.playingList.prepend(sn);
    }

    public void setMuted(boolean mute, int[] soundIds)
    {
        // set the flag for all sounds
        if(soundIds == null)
        {
            // A null id array applies the flag to every sound.
            for(int i = this.muted.length-1; i >= 0 ; i--)
                this.muted[i] = mute;
        }
        // only set the flag for the given sounds
        else
        {
            // Ids out of range, or whose name was cleared, are skipped silently.
            for(int i = soundIds.length-1; i >= 0 ; i--)
                if(soundIds[i] >= 0 && soundIds[i] < this.sourceNames.length
                    && this.sourceNames[soundIds[i]] != null)
                    this.muted[soundIds[i]] = mute;
        }
    }

    public void stopAll()
    {
        // stop all sounds
        for(SoundNode sn = this.playingList.first(); sn != null ; sn = sn.next)
        {
            try
            {
                // Each node is stopped and rewound on its own, so one failing player does not keep
                // the rest playing. Nodes stay in the playing list.
                sn.player.stop();
                sn.player.setMediaTime(0);
                sn.active = false;
            }
            catch(Exception e)
            {
            }
        }
    }

    // doubly linked list of sound nodes
    protected interface SoundList
    {
        void append(SoundNode sn);
        void prepend(SoundNode sn);
        SoundNode unlink(SoundNode sn);
        SoundNode first();
        SoundNode removeFirst();
        SoundNode last();
    }

    // one player slot
    protected class SoundNode
    {
        /**
         * -1 until openPlayer assigns a sound.
         */
        public int soundIndex = -1;
        public Player player;
        public boolean active;
        public SoundNode next, prev;
    }
}
