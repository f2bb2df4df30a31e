import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  private Image image;

  // Load a sprite from an image resource.
  public Sprite(String path) throws Exception
  {
    // Create the sprite image.
    this.image = Image.createImage(path);
  }

  // Draw a region of the sprite to the screen.
  public final void drawFrame(Graphics graphics, int srcX, int srcY, int destX, int destY, int width, int height)
  { 
    try
    {
      // Transform 0 means no transform. A region outside the image
      // throws, and the error is swallowed, so nothing is drawn.
      graphics.drawRegion(image, srcX, srcY, width, height, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
    }
    catch (Exception ex) {}
  }
}
