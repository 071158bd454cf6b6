/**
 * Walks a stack of at most five nested scripts held as ShortReaders, each level with its own
 * script id and read offset. All state is static, so every instance shares it. The constructor and
 * setScripts empty the stack, and push starts a script at offset 0. readShort and step work on the
 * top level, and pop reports whether the stack is now empty.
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

    public void push(int scriptId)
    {
        depth++;
        ids[depth] = scriptId;
        offsets[depth] = 0;
    }

    public boolean pop()
    {
        ids[depth] = -1;
        offsets[depth] = 0;
        depth--;
        return isEmpty();
    }

    public boolean isEmpty()
    {
        if(depth < 0)
            return true;
        else
            return false;
    }

    public int currentId(){return ids[depth];}
    public short readShort(int offset)
    {

        return scripts[ids[depth]].readShort(offsets[depth] + offset);
    }

    // advances past the current entry; its length is the first value modulo 100, plus one
    public void step()
    {
        // For example, an entry whose first value is 203 advances the offset by 4.
        offsets[depth] += scripts[ids[depth]].readShort(offsets[depth]) % 100 + 1;
    }

    public void setOffset(int offset){offsets[depth] = offset;}
}
