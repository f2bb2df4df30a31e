/**
 * Moves a sprite whose position and velocity are 16.16 fixed-point values, either by velocity
 * scaled by a multiplier or by a fixed number of glide steps toward a target. move adjusts only
 * the velocity: it speeds up at intervals, re-rolls speed when pauseTimer reaches zero while
 * roaming, looks one frame ahead to keep x inside -25 to 208 and y inside margin and ybound, and
 * otherwise flips direction at random. advance then applies the result to the position, and rng
 * supplies every random choice.
 */
public class Mover implements Tables
{
  public int halfWidth;
  public int halfHeight;
  
  public int posX;
  public int posY;
  
  public int velocityX;
  public int velocityY;
  public int pauseTimer;
  public int moveTicks;
  public byte steps = 0;
  public boolean gliding = false;
  public int hitFlash;
  public int glideStepX;
  public int glideStepY;
  public GameSave rng;
  
  public Mover(GameSave random)
  {
    rng = random;
    moveTicks = 0;
    // The pause countdown starts between 75 and 324 calls of move.
    pauseTimer = 75 + rng.nextInt(250);
  }
  
  public void setState(int sx, int sy, int pw, int ph, int vx, int vy)
  {
    halfWidth = pw;
    halfHeight = ph;
    velocityX = vx;
    velocityY = vy;
    posX = sx;
    posY = sy;
  }
  
  public void advance(int mult)
  {
    // While gliding, velocity is ignored and each call adds one precomputed step until steps
    // reaches 0.
    if(gliding)
    {
        posX += glideStepX;
        posY += glideStepY;
        
        steps--;
        if(steps <= 0)
            gliding = false;
    }
    else
    {
        posX += GameSave.mulFixed(velocityX,mult);
        posY += GameSave.mulFixed(velocityY,mult);
    }
  }
  
    public void glideTo(int x, int y, int countDown)
    {
        // Each step is the fixed-point distance to the target divided by countDown; a target 20
        // pixels right over 10 steps gives 2 pixels, 0x20000.
        glideStepX = GameSave.divFixed(((x<<16) - posX), (countDown<<16));
        glideStepY = GameSave.divFixed(((y<<16) - posY), (countDown<<16));
        
        // Velocity signs are turned to match the glide direction so motion continues the same way
        // once the glide ends.
        if((glideStepX < 0 && velocityX >= 0) || (glideStepX >= 0 && velocityX < 0))
            velocityX *= -1;
        
        if((glideStepY < 0 && velocityY > 0) || (glideStepY > 0 && velocityY < 0))
            velocityY *= -1;

        gliding = true;
        steps = (byte)countDown;
    }
    
  public void move(int xlim, int ylim, int yinc, int xinc, int margin, int ybound, boolean roaming)
  {
    moveTicks++;
    // m is 1.0 in 16.16, so the lookahead below uses one full frame of velocity.
    int m = 0x10000;
    
    // When roaming, every 25 calls each axis still below its limit gains its increment away from
    // zero.
    if(roaming && moveTicks % 25 == 0)
    {
      if(velocityX < xlim && velocityX > -xlim)
        velocityX = (velocityX < 0)?(velocityX-xinc):(velocityX+xinc);
      if(velocityY < ylim && velocityY > -ylim)
        velocityY = (velocityY < 0)?(velocityY-yinc):(velocityY+yinc);
      moveTicks = 0;
    }
    
    pauseTimer--;
    if(roaming && pauseTimer == 0)
    {
      // The new x speed keeps its sign with a magnitude below xlim; the y speed has magnitude
      // 2*ylim to 3*ylim - 1 and is negative once the sprite is at y 110 or more, that is past row
      // 4 of 22-pixel rows.
      velocityX = (((velocityX < 0)?(-1):(1)) * rng.nextInt(xlim));
      velocityY = ((((posY>>16) / 22 > 4)?(-1):(1)) * (rng.nextInt(ylim) + (2*ylim)));
      pauseTimer = 75 + rng.nextInt(250);
    }

    // A one-frame lookahead keeps x inside -25 to 208. With 1 in 4 odds it bounces, otherwise it
    // stops or creeps left and halves velocityY.
    if((velocityX > 0 && (posX + (GameSave.mulFixed(velocityX,m)))>>16 > 208) ||
       (velocityX < 0 && (posX + (GameSave.mulFixed(velocityX,m)))>>16 < (-25)))
    {
      if(rng.nextInt(4) == 0)
        velocityX = -velocityX;
      else
        if(velocityX < 0)
        {
            velocityX = -1;
            velocityY >>= 1;
        }
        else
        {
            velocityX = 0;
            velocityY >>= 1;
        }
    }
    else if((roaming && pauseTimer % 25 == 0) || (!roaming && rng.nextInt(30) == 0))
    {
      velocityX *= ((rng.nextInt(3) == 0)?(-1):(1));
    }
    
    // y bounces off margin above and ybound below, checked one frame ahead like x, with the same
    // random flip otherwise.
    if((velocityY > 0 && (posY + (GameSave.mulFixed(velocityY,m)))>>16 > ybound) ||
       (velocityY < 0 && (posY + (GameSave.mulFixed(velocityY,m)))>>16 < margin))
    {
      velocityY = -velocityY;
    }
    else if((roaming && pauseTimer % 25 == 0) || (!roaming && rng.nextInt(30) == 0))
    {
      velocityY *= ((rng.nextInt(3) == 0)?(-1):(1));
    }
  }

}
