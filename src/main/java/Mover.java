/**
 * Positions and velocities are 16.16 fixed point, and pixels are taken with >> 16.
 */
public class Mover implements Actor
{
  public int stepX;
  public int stepY;
  
  public int posX;
  public int posY;
  
  public int velX;
  public int velY;
  public int timer;
  public int frameCount;
  public byte steps = 0;
  public boolean moving = false;
  public int dirX;
  public int dirY;
  public SaveGame rng;
  
  public Mover(SaveGame rndr)
  {
    rng = rndr;
    frameCount = 0;
    // The countdown to the next random velocity change is 75 to 324 frames.
    timer = 75 + rng.nextInt(250);
  }
  
  public void setBounds(int sx, int sy, int pw, int ph, int vx, int vy)
  {
    stepX = pw;
    stepY = ph;
    velX = vx;
    velY = vy;
    posX = sx;
    posY = sy;
  }
  
  public void step(int mult)
  {
    if(moving)
    {
        posX += dirX;
        posY += dirY;
        
        steps--;
        if(steps <= 0)
            moving = false;
    }
    else
    {
        posX += SaveGame.fixedMultiply(velX,mult);
        posY += SaveGame.fixedMultiply(velY,mult);
    }
  }
  
    public void moveTo(int x, int y, int countDown)
    {
        // This is the per-step delta needed to arrive after countDown steps. steps is a byte, so
        // counts above 127 wrap.
        dirX = SaveGame.fixedDivide(((x<<16) - posX), (countDown<<16));
        dirY = SaveGame.fixedDivide(((y<<16) - posY), (countDown<<16));
        
        // The velocity sign is flipped to match the travel direction so the sprite faces the right
        // way.
        if((dirX < 0 && velX >= 0) || (dirX >= 0 && velX < 0))
            velX *= -1;
        
        if((dirY < 0 && velY > 0) || (dirY > 0 && velY < 0))
            velY *= -1;

        moving = true;
        steps = (byte)countDown;
    }
    
  public void move(int xlim, int ylim, int yinc, int xinc, int margin, int ybound, boolean rd)
  {
    frameCount++;
    int m = 0x10000;
    
    // Every 25 frames the speed grows by the increment while it is under the limit, keeping its
    // sign.
    if(rd && frameCount % 25 == 0)
    {
      if(velX < xlim && velX > -xlim)
        velX = (velX < 0)?(velX-xinc):(velX+xinc);
      if(velY < ylim && velY > -ylim)
        velY = (velY < 0)?(velY-yinc):(velY+yinc);
      frameCount = 0;
    }
    
    timer--;
    if(rd && timer == 0)
    {
      velX = (((velX < 0)?(-1):(1)) * rng.nextInt(xlim));
      // Below row 4 (posY/22 > 4) the new vertical speed points up. Its magnitude is ylim to
      // 3·ylim-1.
      velY = ((((posY>>16) / 22 > 4)?(-1):(1)) * (rng.nextInt(ylim) + (2*ylim)));
      timer = 75 + rng.nextInt(250);
    }

    // A one-frame lookahead keeps x inside -25 to 240. With 1 in 4 odds it bounces, otherwise it
    // stops or creeps left and halves velY.
    if((velX > 0 && (posX + (SaveGame.fixedMultiply(velX,m)))>>16 > 240) ||
       (velX < 0 && (posX + (SaveGame.fixedMultiply(velX,m)))>>16 < (-25)))
    {
      if(rng.nextInt(4) == 0)
        velX = -velX;
      else
        if(velX < 0)
        {
            velX = -1;
            velY >>= 1;
        }
        else
        {
            velX = 0;
            velY >>= 1;
        }
    }
    else if((rd && timer % 25 == 0) || (!rd && rng.nextInt(30) == 0))
    {
      velX *= ((rng.nextInt(3) == 0)?(-1):(1));
    }
    
    // The vertical bounds are margin to ybound in pixels, checked one frame ahead.
    if((velY > 0 && (posY + (SaveGame.fixedMultiply(velY,m)))>>16 > ybound) ||
       (velY < 0 && (posY + (SaveGame.fixedMultiply(velY,m)))>>16 < margin))
    {
      velY = -velY;
    }
    else if((rd && timer % 25 == 0) || (!rd && rng.nextInt(30) == 0))
    {
      velY *= ((rng.nextInt(3) == 0)?(-1):(1));
    }
  }

}
