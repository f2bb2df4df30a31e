/*
 * Wraps one image loaded from a resource and draws rectangular regions of it unrotated, anchored
 * top-left. Drawing exceptions are caught and ignored, so a bad region draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{	
	private Image image;
	
	public SpriteSheet(String resourceName) throws Exception
	{
		this.image = Image.createImage(resourceName);
	}
	
	public final void drawFrame(Graphics g, int tX, int tY, int x, int y, int sW, int sH)
	{
		try
		{
			g.drawRegion(this.image, tX, tY, sW, sH, 0, x, y, Graphics.TOP|Graphics.LEFT);
		}
		catch (Exception e)
		{
			//Se ignoran los errores de dibujo.
		}		
	}
}
