import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClippedImage
{
  private Image image;

  public ClippedImage(String resourceName)
    throws Exception
  {
    this.image = Image.createImage(resourceName);
  }
  /**
   * Draws the image so its point (srcX, srcY) lands at (clipX, clipY), showing a clipW by clipH area
   * clipped against the current clip, which is restored afterwards.
   */
  public final void drawClipped(Graphics g,int srcX, int srcY,int clipX, int clipY, int clipW, int clipH) {
    try {
      int ox = g.getClipX();
      int oy = g.getClipY();
      int ow = g.getClipWidth();
      int oh = g.getClipHeight();
      int cx = clipX;
      int cw= clipW;
      int cy = clipY;
      int ch = clipH;
      if (clipX < ox) {
	cx = ox;
	cw = clipX + clipW - ox;
      }
      if (cx + cw > ox + ow) {
	cw = ox + ow - cx;
      }
      if (clipY < oy) {
	cy = oy;
	ch = clipY + clipH - cy;
      }
      if (cy + ch > oy + oh) {
	ch = oy + oh - cy;
      }
      g.setClip(cx, cy, cw, ch);
      g.drawImage(this.image, clipX - srcX, clipY - srcY, Graphics.TOP | Graphics.LEFT);
      g.setClip(ox, oy, ow, oh);
    }
    catch (Exception e) {
    
    }
  }

}
