/*
 * Defines the lifecycle scenes implement for MainCanvas: entering with a state, update and render
 * each frame, key callbacks and exit, plus suspended and exitRequested flags that the canvas sets
 * or reads.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene implements Tables {
    public boolean suspended = false;
    public boolean exitRequested = false;
    private int stateBits = 0;

    protected abstract void onKeyPressed(int keyCode);

    protected abstract void onKeyRepeated(int keyCode);

    protected abstract int getEnterState();

    protected abstract void render(Graphics graphics);

    protected abstract void enter(int state);

    protected abstract void exit();

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    protected abstract void update();

    /**
     * Reads byte 0 or byte 1 of stateBits; any other index gives 0.
     */
    protected final int getPackedByte(int index) {
        int value = 0;
        switch(index) {
            case 0:
                value = this.stateBits & 255;
                break;
            case 1:
                value = this.stateBits >> 8 & 255;
        }

        return value;
    }

    /**
     * Index -1 clears all bits, 0 replaces all bits with value, and 1 keeps byte 0 and puts value
     * above it: (0, 5) then (1, 3) gives 0x305. value is not masked, so values above 255 spill
     * into higher bits.
     */
    protected final void setPackedValue(int index, int value) {
        switch(index) {
            case -1:
                this.stateBits = 0;
                break;
            case 0:
                this.stateBits = 0;
                this.stateBits |= value;
                break;
            case 1:
                this.stateBits &= 255;
                this.stateBits |= value << 8;
        }

    }
}
