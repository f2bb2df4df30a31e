/*
 * Abstract base for the screens GameCanvas switches between: the canvas calls onEnter and onExit
 * when swapping screens, update each frame, render from paint and the key methods from its queue,
 * and finished makes it drop queued keys.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen implements Lifecycle {
    public boolean paused = false;
    public boolean finished = false;
    // two flag bytes packed into one int
    private int flags = 0;
    
    protected abstract void onKeyPressed(int k);
    
    protected abstract int getEnterState();
    
    protected abstract void render(Graphics g);
    
    protected abstract void onEnter(int state);

    protected abstract void onExit();
    
    public void setPaused(boolean state) {
        paused = state;     
    }
    
    protected abstract void update(long time);

    protected abstract void onKeyRepeated(int k);

    
    
    // n selects the flag byte (0 or 1)
    protected final int getFlag(int n)
    {
        int i = 0;
        switch(n)
        {
        case 0:
            i = flags & 0xff;
            break;

        case 1:
            i = (flags >> 8) & 0xff;
            break;
        }
        return i;
    }

    // n selects the flag byte; -1 clears all flags
    protected final void setFlag(int n, int i)
    {
        switch(n)
        {
        case -1: 
            flags = 0;
            break;

        case 0:
            // Setting byte 0 replaces the whole int, clearing byte 1 too, so byte 1 must be set
            // afterwards; e.g. setFlag(0, 5) then setFlag(1, 2) leaves 517, with getFlag(1)
            // returning 2.
            flags = 0;
            flags |= i;
            break;

        case 1:
            flags &= 0xff;
            flags |= i << 8;
            break;
        }
    }
}
