/**
 * Walks a stack of at most five nested scripts held as ShortReaders, each level with its own
 * script id and read offset. All state is static, so every instance shares it. The constructor and
 * setScripts empty the stack, and start starts a script at offset 0. arg and next work on the
 * top level, and returnFromScript reports whether the stack is now empty.
 */
public class ScriptReader
{
    private static ShortReader scripts[] = null;

    private static int ids[] = new int[5];
    private static int offsets[] = new int[5];
    private static int depth = 0;

    public ScriptReader()
    {
        for(int i =0 ; i < 5; i++)
        {
            ids[i] = -1;
            offsets[i] = 0;
        }

        scripts = null;
        depth = -1;
    }

    public void setScripts(ShortReader[] scripts)
    {
        this.scripts = scripts;
        depth = -1;
    }

    public void start(int scriptId)
    {
        depth++;
        ids[depth] = scriptId;
        offsets[depth] = 0;
    }

    public boolean returnFromScript()
    {
        ids[depth] = -1;
        offsets[depth] = 0;
        depth--;
        return isFinished();
    }

    public boolean isFinished()
    {
        if(depth < 0)
            return true;
        else
            return false;
    }

    public int currentScript(){return ids[depth];}
    public short arg(int offset)
    {

        return scripts[ids[depth]].readShort(offsets[depth] + offset);
    }

    // advances past the current entry; its length is the first value modulo 100, plus one
    public void next()
    {
        // For example, an entry whose first value is 203 advances the offset by 4.
        offsets[depth] += scripts[ids[depth]].readShort(offsets[depth]) % 100 + 1;
    }

    public void jump(int offset){offsets[depth] = offset;}
}
