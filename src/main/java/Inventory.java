/*
 * Tracks which numbered items are owned, with their level and color state. It also keeps three
 * wear values for items 8, 17 and 26 that climb back toward 100 over time, and four slots of
 * consumable items. It draws these along with a short use animation, a roaming sprite and rising
 * particles. Each entry of flags packs a color code in its low four bits, where zero means not
 * owned, and a level in its high four bits; each slot word packs an item id in bits 0 to 7, a
 * count in bits 8 to 15 and a further bit at 16. activate, renew and updateWear change flags and
 * wear, select and stop drive the use animation and pass ids to the game screen through
 * setDeferred, and update and draw run per frame. save and restore must write and read the fields
 * in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Inventory implements Actor
{
  /**
   * slots is static so drawBar can read it without an instance; each new Inventory replaces the
   * array, so the most recently built one owns the shared slots.
   */
  private static int[] slots;
  private byte[] flags;
  /**
   * Indices 0, 1 and 2 belong to items 8, 17 and 26, as getWear maps them; 100 means fully
   * recovered.
   */
  public int[] wear;
  /**
   * Row 0 holds, per wear index, the elapsed-seconds mark of the last wear update, and row 1 the
   * seconds accumulated but not yet turned into wear.
   */
  private long[][] timers;
  private boolean active;
  private int currentSlot;
  private int frame;
  private int tick;
  private int posX;
  private int posY;
  /**
   * Each particle row holds x, y, a live flag, a sprite type from 0 to 2 and a spawn countdown, in
   * that order.
   */
  private int[][] particles;
  public Mover mover;
  
  public Inventory()
  {
    particles = new int[10][5];
    flags = new byte[27];
    
    wear = new int[3];
    timers = new long[2][3];
    slots = new int[4];
    
    reset();
  }

  public void reset()
  {
    for(int i=0; i<27; i++)
      flags[i] = 0;

    // 20 is 0x14: color RED in the low bits and level 1 in the high bits, so items 8, 17 and 26
    // start owned at level 1.
    flags[26] = 20;
    flags[17] = 20;
    flags[8] = 20;
    for(int i=0; i<3; i++)
    {
      wear[i] = 100;
      timers[0][i] = 0;
      timers[1][i] = 0;
    }
    
    for(int i=0; i<4; i++)
      slots[i] = 0x00;

    // Item 26 goes to slot 0 and item 50 to slot 3, each with a count of 1.
    setItem(26);
    setItem(50);
    active = false;
    
    // particles
    for(int i=0; i<particles.length; i++)
      particles[i][4] = i<<4;
  }

  /**
   * For items 8, 17 and 26 the case fall-through turns the id into tier 1, 2 or 3, resets that
   * wear index to 100 with cleared timers, and rewrites the flag as RED with a level one below the
   * current one but not under 1, so level 3 becomes 2 and level 1 stays 1. Any other owned item
   * except 50 loses its flag and is no longer owned.
   */
  public void renew(int itemId)
  {
    if(itemId == 50)
      return;
    
    if(isOwned(itemId))
    {
      int tier = 1;
      
      switch(itemId)
      {
        case 26:
          tier++;
        case 17:
          tier++;
        case 8:
          wear[tier-1] = 100;
          
          // Clear timers
          timers[0][tier-1] = 0;
          timers[1][tier-1] = 0;
          
          // tier is reused here to hold the new level.
          tier = getLevel(itemId) - 1;
          if(tier <= 0) tier = 1;
          flags[itemId] = Inventory.RED;
          flags[itemId] |= tier<<4;
          break;
        
        default:
          flags[itemId] = 0;
      }
    }
  }
  
  /**
   * Color codes stored in a flag's low four bits; colorCode also returns 1, so every code it gives
   * is non-zero and marks the item owned.
   */
  private static final byte RED = 4;
  
  private static final byte YELLOW = 3;
  
  private static final byte GREEN = 2;
  
  /**
   * The layout is 27 flag bytes, then for each wear index an int and two longs, then four slot
   * ints; restore reads the same sequence.
   */
  public void save(DataOutputStream dos) throws Exception
  {
    for(int i=0; i<27; i++)
      dos.writeByte(flags[i]);
    
    for(int i=0; i<3; i++)
    {
      dos.writeInt(wear[i]);
      dos.writeLong(timers[0][i]);
      dos.writeLong(timers[1][i]);
    }
       
   for(int i=0; i<4; i++)
      dos.writeInt(slots[i]);
  }
  
  public void restore(DataInputStream dis) throws Exception
  {
    for(int i=0; i<27; i++)
      flags[i] = dis.readByte();
    
    for(int i=0; i<3; i++)
    {
      wear[i] = dis.readInt();
      timers[0][i] = dis.readLong();
      timers[1][i] = dis.readLong();
    }

    // The roaming sprite is rebuilt here because it is not saved; its position is 16.16 fixed
    // point, so the random x of 0 to 189 and y of 37 to 222 pixels are shifted left by 16.
    if(isOwned(12) && mover == null)
    {
      SaveGame rng = ObrFT.app.canvas.gameScreen.rng;
      mover = new Mover(rng);
      mover.setBounds(rng.nextInt(190)<<16, 
                      (37+rng.nextInt(186))<<16,
                      1638400, 
                      1277952,
                      20000,
                      6380);
    }

    for(int i=0; i<4; i++)
      slots[i] = dis.readInt();
  }
  
  /**
   * Marks the item owned with the code from colorCode, which is never 0, and keeps its existing
   * level or uses level 1 if it was not owned. Items 8, 17 and 26 also drop their wear to 1 and
   * start recovering; item 12 creates the roaming sprite if it is missing.
   */
  public void activate(int itemId)
  {
    int index=0;
    int itemLevel=1;
    // colorCode is computed before this item's flag changes, so it reflects only the other items
    // in its group.
    byte color=colorCode(itemId);

    if(isOwned(itemId)) {
        
        itemLevel=getLevel(itemId);
    }

    
    switch(itemId)
    {
      case 26: index++;
      case 17: index++;
      case 8:  wear[index] = 1;
               // The start mark is back-dated by 61 times the difficulty delay, so the first
               // updateWear already sees just over one recovery period; with a delay of 1 that is
               // 61 seconds, giving 2 wear and 1 second left over.
               timers[0][index] = SaveGame.elapsedSeconds() - (61 * SaveGame.difficultyDelay());
               timers[1][index] = 0;
               break;
    
      case 12: if(mover == null)
               {
                 SaveGame rng = ObrFT.app.canvas.gameScreen.rng;
                 mover = new Mover(rng);
                 mover.setBounds(rng.nextInt(190)<<16, 
                                 (37+rng.nextInt(186))<<16,
                                 1638400, 
                                 1277952,
                                 20000,
                                 6380);
               }
               break;
                         
      default: break;
    }
    flags[itemId] = color;
    flags[itemId] |= itemLevel<<4;

  }
  
  /**
   * Turns elapsed seconds into wear for each index strictly between 0 and 100. Every 60 times the
   * difficulty delay seconds add 2 wear, and only the consumed time is subtracted, so remainders
   * carry over to the next call.
   */
  public void updateWear()
  {
    long half;
    int index;
    int dd = SaveGame.difficultyDelay();

    for(int i=0; i<3; i++)
    {
      if(wear[i] > 0 && wear[i] < 100)
      {
            
            // If the clock has not moved past the last mark, or went back, the mark is pulled to
            // now so the added time is zero rather than negative.
            if(SaveGame.elapsedSeconds() <= timers[0][i])
                timers[0][i] = SaveGame.elapsedSeconds();
         
            timers[1][i] += SaveGame.elapsedSeconds() - timers[0][i];
            
            // A delay of 10000 discards the accumulated time on every call, so wear does not rise
            // at that setting.
            if(dd == 10000 || timers[1][i] < 0)
                timers[1][i] = 0;
            
            timers[0][i] = SaveGame.elapsedSeconds();

        // With delay 2, 122 accumulated seconds give 122/60/2*2 = 2 wear, and 2*60*2/2 = 120
        // seconds are removed, leaving 2.
        half = timers[1][i]/60/dd*2;
        wear[i] += half; 
        timers[1][i] -= (half*60*dd)/2;
        
        if(timers[1][i] < 0)
            timers[1][i] = 0;
        

        // Wear can land above 100, for example 99 + 2 = 101; once it is 100 or more the range
        // check above skips this index, so the unlock and level rise happen once per activation.
        if(wear[i] >= 100)
        {
          switch(i)
          {
            case 0:
              GameScreen.enqueueUnlock(45);
              
              index=getLevel(8)+1;
              
              flags[8] = (byte)(Inventory.RED | index<<4); 
             
              // getLevel(8) now reads the raised level, so the divisor is 7 at level 2, 10 at
              // level 3 and 1 otherwise; each of the 21 by 21 board cells grows by cell/divisor,
              // so 70 becomes 80 at level 2, and a cell doubles at divisor 1.
              half=1;
              
                 if (getLevel(8)==2)
                 {
                     half=7;
                    }
                 else if(getLevel(8)==3)
                 {
                  half=10;    
                 }  
                
                for(int r=0; r<21; r++)
                    for (int c = 0; c < 21; c++) {
                        Board.cells[r][c]+=(Board.cells[r][c]/half);
                    }
              
                break;
            
            case 1:
              GameScreen.enqueueUnlock(44);
              
              index=getLevel(17)+1;

              flags[17] = (byte)(Inventory.RED | index<<4);

              break;
            
            case 2:
              GameScreen.enqueueUnlock(43);
              
              index=getLevel(26)+1;
              
              flags[26] = (byte)(Inventory.RED | index<<4);
              break;
          }
        }
      }
    }
  }

  
  public int getWear(int itemId)
  {
    switch(itemId)
    {
      case 8:  return wear[0];
      case 17: return wear[1];
      case 26: return wear[2];   
      default: return 0;
    }
  }
  
  public boolean isOwned(int itemId)
  {

    if(((flags[itemId] & 0x0f) >> 0) == 0)
        return false;
    
    return true;
    
  }
  
  /**
   * Maps color codes 0 to 4 onto -1 to 3; codes above 4 are returned unchanged.
   */
  public int getTier(int itemId)
  {
      int t = ((flags[itemId] & 0x0f) >> 0);
      switch(t)
      { // adjust color result
          case 0:return -1;
          case 1:return 0;
          case 2:return 1;
          case 3:return 2;
          case 4:return 3;
      }
      return t;
      
  }
  
  /**
   * Owning item 24 makes every item ready. Items 18 to 20 form one group and 21 to 23 another; a
   * member is not ready only when both other members of its group are owned, and ids outside these
   * groups are always ready.
   */
  public boolean isReady(int itemId)
  {
    if(isOwned(24))
      return true;
    
    int id1;
    int id2;
    
    switch(itemId)
    {
      case 18:  id1 = 20;
                id2 = 19;
                break;
      case 19:  id1 = 20;
                id2 = 18;
                break;
      case 20:  id1 = 19;
                id2 = 18;
                break;
      case 21:  id1 = 22;
                id2 = 23;
                break;
      case 22:  id1 = 21;
                id2 = 23;
                break;
      case 23:  id1 = 22;
                id2 = 21;
                break;
      default:
                return true;
    }
    
    if((isOwned(id1)) && (isOwned(id2)))
      return false;
    
    return true;
  }
  
  /**
   * Item 12 gets 1 and ids outside the two groups get RED. A group member gets GREEN when both
   * others are owned, 1 when neither is, and YELLOW when exactly one is.
   */
  public byte colorCode(int itemId)
  {
    int id1;
    int id2;
    
    switch(itemId)
    { 
        
        case 12: return 1;
        
        case 18: id1 = 20;
                 id2 = 19;
                 break;
        case 19: id1 = 20;
                 id2 = 18;
                 break;
        case 20: id1 = 19;
                 id2 = 18;
                 break;
        case 21: id1 = 22;
                 id2 = 23;
                 break;
        case 22: id1 = 21;
                 id2 = 23;
                 break;
        case 23: id1 = 22;
                 id2 = 21;
                 break;
        default: return Inventory.RED;
    }
    
    
    
    if((isOwned(id1)) && (isOwned(id2)))
      return Inventory.GREEN;
    
    if(!isOwned(id1) && !isOwned(id2))
      return 1;
        
    return Inventory.YELLOW;
  }
  public int getLevel(int itemId)
  {
      return (flags[itemId] & 0xf0) >> 4;
  }
  /**
   * Slot 0 is used without consuming a count, while other slots need at least one.
   */
  public void select(int slot)
  { 
    int quantity = (slots[slot] & 0x00FF00) >> 8;
    
    // A running animation is stopped first, so the game screen receives the previous id through
    // setDeferred before this one starts.
    if(active)
      stop();

    GameScreen gs;

    currentSlot = slot;
    tick = 0;
    gs = ObrFT.app.canvas.gameScreen;
    
    if(slot == 0)
    {
      frame = 0;
      active = true;
      // The animation starts centered over the slot: for slot 2, if frameOffset[4] were 10, x
      // would be 75 + 46 + 11 - 5 = 127.
      posX = 75 + ((slot) * 23) + 11
              - (SaveGame.frameOffset[4] >> 1);
      posY = 37;
      // Slot 0 passes its item id to setDeferred right away and 11 when the animation stops; other
      // slots pass their id only when it stops.
      gs.setDeferred(((slots[slot] & 0x0000FF) >> 0));
    }
    else if(quantity >= 1)
    {
      frame = 0;
      active = true;
      posX = 75 + ((slot) * 23) + 11
              - (SaveGame.frameOffset[4] >> 1);
      posY = 37;
      
      // A count of 3 becomes 2; when it reaches 0 the item is renewed and bits 16 to 23 are
      // cleared, while the id stays in the low byte.
      quantity -= 1;
      slots[slot] &= ~0xFF00;
      slots[slot] |= (quantity << 8);
      
      if(quantity == 0)
      {
    	renew((slots[slot] & 0x0000FF) >> 0);
        slots[slot] &= ~0xFF0000;
      }
    }
  }
  
  // inventory slots
  
  public int slotOf(int itemId)
  {
    // Ids up to 1, negatives included, map to slot 1, 2 to 4 to slot 2, 5 to 7 and 50 to slot 3,
    // 26 to 28 to slot 0, and all others to -1.
    int slot = -1;
    
    if(itemId <= 1)
      slot = 1;
    else if(itemId <= 4)
      slot = 2;
    else if(itemId <= 7 || itemId == 50)
      slot = 3;
    else if(itemId >= 26 && itemId <= 28)
      slot = 0;
    
    return slot;
  }

  public boolean hasCount(int itemId)
  {
    int slot = slotOf(itemId);
    
    if(slot == -1)
      return false;
 
    return (((slots[slot] & 0x00FF00) >> 8) >= 1);
  }
  
  /**
   * Returns the id currently held in the slot the argument maps to, which may differ from the
   * argument; getItemId(0) returns 1 if slot 1 holds item 1.
   */
  public int getItemId(int itemId)
  {
    int id;
    int slot = slotOf(itemId);
    
    if(slot == -1)
      return -1;
    
    slot = slots[slot];
    id = ((slot & 0x0000FF) >> 0);
    
    return id;
  }
  
  /**
   * Replaces the whole slot word with the id, bit 16 and a count of 3 for ids 0 to 3 or 1
   * otherwise; setItem(2) gives 0x10302.
   */
  public void setItem(int itemId)
  {
    int slot = slotOf(itemId);

    if(slot == -1)
      return;
    
    slots[slot] = itemId;
    slots[slot] |= 0x10000;
    switch(itemId)
    {
      case 0:
      case 1:
      case 2:
      case 3:
        slots[slot] |= 0x300;
        break;
      default:
        slots[slot] |= 0x100;
        break;
    }
  }
  
  /**
   * The item id is mapped to its slot like the other slot methods.
   */
  public void clearItem(int itemId)
  {
    int slot = slotOf(itemId);
    
    if(slot == -1)
      return;
    
    slots[slot] = 0;
  }
  
  // <<< end - inventory slots
  
  public void draw(Graphics g, boolean showMover)
  {
    if(active)
    {
      GameCanvas.supplySheet.drawRegion(g, 
              SaveGame.frameIndex[frame], 
              SaveGame.slotIndex[currentSlot],
              posX,
              posY, 
              SaveGame.frameOffset[frame],
              SaveGame.slotSpeed[currentSlot]);
    }
    
    // The sprite is drawn only while item 12 is owned, the condition under which activate and
    // restore create mover; its 16.16 position is shifted to pixels and the source column moves
    // from 0 to 21 when it heads left.
    if(isOwned(12) && showMover)
    {
        int tx = 0;
        int ty = 75;
        if(mover.velX < 0)
        {
            tx = 21;
            ty = 75;
        }
        GameCanvas.bigSuppliesSheet.drawRegion(  g, 
                                        tx,
                                        ty, 
                                        (mover.posX>>16),
                                        (mover.posY>>16), 
                                        21,
                                        47);
    }
    
    if(isOwned(9))
    {
      // draw the active particles
      for(int i=0; i<particles.length; i++)
      {
        // Only particles with the live flag set are drawn; update sets it on first spawn and never
        // clears it.
        if(particles[i][2] > 0)
        {
          int type = particles[i][3];
          GameCanvas.bigSuppliesSheet.drawRegion(  g, 
                                          Actor.srcX[type],
                                          Actor.srcY[type], 
                                          particles[i][0],
                                          particles[i][1], 
                                          Actor.width[type],
                                          Actor.height[type]);
        }
      }
    }
    
  }
 
  public void drawSlots(Graphics g, int firstSlot, int secondSlot, boolean redrawAll)
  {
    // draws the items of slots 1 to 3 whose count is at least 1
    
    for(int i=1; i<4; i++) 
    {
      // Slots 1 to 3 sit 23 pixels apart from x 75 and each item is centered in a 22 by 30 cell,
      // so a 10-pixel-wide item in slot 1 lands at x 98 + 6 = 104.
      int posX = 75 + i * 23;
      int count = (slots[i] & 0x00FF00) >> 8;
      if(count >= 1)
      {
        int id = (slots[i] & 0x0000FF) >> 0;
        
        // item 50 uses the image of item 5
        if(id == 50)
          id = 5;
        if(redrawAll || i == firstSlot || i == secondSlot)
        {
          // draw with offset and source box
          GameCanvas.storeSheet.drawRegion(  g, 
                                    SaveGame.itemSrcX[id],
                                    SaveGame.itemSrcY[id],
                                    posX + ((22-SaveGame.itemWidth[id])>>1),
                                    ((30-SaveGame.itemHeight[id])>>1)+1,
                                    SaveGame.itemWidth[id],
                                    SaveGame.itemHeight[id]);
      
        }
       }
     }
    
    // Slot 0 is shown as a fixed font region, not its item image, and only on a full redraw or
    // when it is one of the two named slots.
    if(redrawAll || 0 == firstSlot || 0 == secondSlot)
      GameCanvas.fontImage.drawRegion( g,
                            116,
                            194,
                            80, 8, 
                            11,
                            16);
  }
  
  /**
   * x is 131 + (i+1)*8 + i*17 plus centering in 17 pixels, so slot 1 starts at 164.
   */
  public static void drawBar(Graphics g, int y)
  {
      
      for(int i=1; i<4; i++)
      {
          int count = (slots[i] & 0x00FF00) >> 8;
          if(count >= 1)
          {
              int id = (slots[i] & 0x0000FF) >> 0;

              // item 50 uses the image of item 5
              if(id == 50)
                  id = 5;
              
              GameCanvas.storeSheet.drawRegion(  g,
                      SaveGame.itemSrcX[id],
                      SaveGame.itemSrcY[id],
                      (131 + ((i+1)*8) + (i*17) + ((17-SaveGame.itemWidth[id])>>1)),
                      y + ((19-SaveGame.itemHeight[id])>>1),
                      SaveGame.itemWidth[id],
                      SaveGame.itemHeight[id]);
          }
      }

    GameCanvas.fontImage.drawRegion( g,
                            116,
                            194,
                            142, y + 5 - 3,
                            11,
                            16);
  }
  
  public void update()
  {
      
    if(active)
    {
      // Each frame lasts 7 ticks; after 6 frames, 42 ticks, the animation stops, and until then
      // the image moves down by half the slot speed per frame.
      tick++;
      if((tick % 7) == 0)
      {
        frame++;
        if(frame == 6)
          stop();
        else posY += SaveGame.slotSpeed[currentSlot]>>1;
      }
    }
    
    if(isOwned(9))
    {
      // particle system is updated right here
      for(int i=0; i<particles.length; i++)
      {
        // A live particle rises one pixel per call until y 38; then its countdown runs, and below
        // zero it respawns at y 222 with x from 1 to 10 and a random type. The countdown is not
        // reset on respawn, so after the staggered first spawn each particle respawns as soon as
        // it reaches the top.
        if(particles[i][2] > 0 && particles[i][1]-1 > 37)
          particles[i][1]--;
        else
        {
          particles[i][4]--;
          if(particles[i][4] < 0)
          {
            particles[i][1] = 222;
            particles[i][2] = 1;
            SaveGame rng = ObrFT.app.canvas.gameScreen.rng;
            int k = rng.nextInt(10);
            particles[i][0] = 10-k;
            particles[i][3] = rng.nextInt(3);
          }
        }
      }
    }
    
  }
  
  /**
   * Acts only while active, passing 11 for slot 0, or otherwise the slot's current item id, to
   * setDeferred.
   */
  public void stop()
  {
    if(active)
    {
      active = false;
      if(currentSlot == 0)
        ObrFT.app.canvas.gameScreen.setDeferred(11);
      else
        ObrFT.app.canvas.gameScreen.setDeferred(((slots[currentSlot] & 0x0000FF) >> 0));
    }
  }
}
