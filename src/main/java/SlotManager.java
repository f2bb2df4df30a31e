/*
 * Tracks the owned supply items and the four quick-use slots, saves and restores both, and
 * animates their use. Each of 27 item bytes packs a state code in its low nibble and a level in
 * its high nibble. The three upgradeable items 8, 17 and 26 also keep a progress value and two
 * timers, which advanceProgress turns into progress as time passes. The slot array is static, so
 * the static draw methods read whatever the last constructed manager filled in. select starts a
 * use animation, tick advances it, and finish reports the chosen item to the game screen through
 * requestAction.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class SlotManager implements Tables
{
	/**
	 * For each slot, bits 0-7 hold the item id, bits 8-15 the remaining charges and bit 16 a flag
	 * set by setItem; select uses slot 0 without spending charges.
	 */
	private static int[] slotStates;
	/**
	 * Indexed by item id: a low nibble of 0 means not owned, 1-4 is a state code, and the high
	 * nibble is the level.
	 */
	private byte[] itemBytes;
	/**
	 * Progress of items 8, 17 and 26 at indices 0, 1 and 2; 100 or more means idle, 1-99 means
	 * still advancing.
	 */
	public int[] progress;
	/**
	 * Row 0 is the elapsedSeconds value at the last update; row 1 holds seconds accumulated but
	 * not yet converted to progress.
	 */
	private long[][] timers;
	boolean active;
	private int currentSlot;
	private int frame;
	private int tick;
	private int drawX;
	private int drawY;
	
	/**
	 * Each row is x, y, an active flag, an image type and a countdown that must fall below zero
	 * before the particle spawns.
	 */
	private int[][] particles = new int[10][5];
	
	/**
	 * Created when item 12 is activated, or is loaded as owned; positions are 16.16 fixed point,
	 * since draw shifts them right by 16.
	 */
	public Mover mover;
	
	public SlotManager()
	{
		this.itemBytes = new byte[27];
		this.progress = new int[3];
		this.timers = new long[2][3];
		
		// Replaces the shared static array, so a new manager discards the slots of any earlier
		// one.
		slotStates = new int[4];
		
		this.reset();
		
	}
	
	public final void reset()
	{
		for (int i = 0; i<27; i++)
		{
			this.itemBytes[i] = (byte)0;
		}
		
		//Agregamos por defecto los ítems 8, 17 y 26:
		this.itemBytes[26] = (byte)20;
		// 20 is 0x14, which gives state code 4 and level 1 to each of the three upgradeable items.
		this.itemBytes[17] = (byte)20;
		this.itemBytes[8] = (byte)20;
		
		for (int i = 0; i<3; i++)
		{
			this.progress[i] = 100;
			this.timers[0][i] = 0;
			this.timers[1][i] = 0;
		}
		
		for (int i = 0; i<4; i++)
		{
			slotStates[i] = 0;
		}
		
		//Ponemos los ítems por defecto
		this.setItem(26);
		// Item 26 goes to slot 0 and item 50 to slot 3, each with one charge; this must come after
		// the slot clear above.
		this.setItem(50);
		
		this.active = false;
		
		//Organizamos las partículas:
		for (int i = 0; i<this.particles.length; i++)
		{
			// Spawn delays of 0, 16, 32 ... 144 ticks stagger the particles so they don't rise
			// together.
			this.particles[i][4] = i<<4;
		}
	}
	
	/**
	 * Runs when a slot's last charge is spent. Item 50 is left alone. An owned upgradeable item
	 * drops one level (never below 1) and goes back to idle with full progress; any other owned
	 * item is removed. Example: item 17 at level 3 becomes 4 | 2<<4 = 0x24.
	 */
	public final void restock(int itemId)
	{
		int index = 0;
		int level;
		
		if (itemId==50)
		{
			return;
		}
		
		if (this.hasItem(itemId))
		{
			//Reseteamos los contadores.
			level = this.getLevel(itemId);
			
			//Ahora obtenemos el índice de substock, e identificación del ítem.
		
			switch(itemId)
			{
				// The fall-through maps 26 to index 2, 17 to 1 and 8 to 0, matching progress and
				// timers.
				case 26:
					index++;
				case 17:
					index++;
				case 8:
					//Reseteamos al ítem
					this.progress[index] = 100;
					this.timers[0][index] = 0;
					this.timers[1][index] = 0;
					level--;
					
					//Sin embargo, nos aseguramos de que siempre haya al menos 1 ítem:
					if (level<=0)
					{
						level = 1;
					}
				
					//Asignamos el contador:
					this.itemBytes[itemId] = 4;
					this.itemBytes[itemId] |= level<<4;
					
					//Salimos de la función
					return;
			}
			
			//Descargamos el ítem:
			this.itemBytes[itemId] = 0;
		}
	}
	
	/**
	 * Writes 27 item bytes, then an int and two longs per upgradeable item, then the four slot
	 * ints; load must read them in exactly this order.
	 */
	public final void save(DataOutputStream dos) throws Exception
	{
		for (int i = 0; i<27; i++)
		{
			dos.writeByte(this.itemBytes[i]);
		}
		
		for (int i = 0; i<3; i++)
		{
			dos.writeInt(this.progress[i]);
			dos.writeLong(this.timers[0][i]);
			dos.writeLong(this.timers[1][i]);
		}
		
		for (int i = 0; i<4; i++)
		{
			dos.writeInt(slotStates[i]);
		}
	}
	
	public final void load(DataInputStream dis) throws Exception
	{
		for (int i = 0; i<27; i++)
		{
			this.itemBytes[i] = dis.readByte();
		}
		
		for (int i = 0; i<3; i++)
		{
			this.progress[i] = dis.readInt();
			this.timers[0][i] = dis.readLong();
			this.timers[1][i] = dis.readLong();
		}
		
		//Tenemos que verificar que el Caminador no se añada dos veces:
		if (this.hasItem(12))
		{
			// The random coordinates are pixel values shifted into 16.16 fixed point.
			if (this.mover == null)
			{
				GameSave random = MainMidlet.instance.screen.gameScreen.random;
				this.mover = new Mover(random);
				
				this.mover.setState(random.nextInt(173) << 16, (28 + random.nextInt(112)) << 16, 0x00118000, 0x000F0000, 20000, 6380);
			}
		}
		
		for (int i = 0; i<4; i++)
		{
			slotStates[i] = dis.readInt();
		}
	}
	
	/**
	 * The state is computed from the item's group before the byte is rewritten. An already owned
	 * item keeps its level; a new one starts at 1. For 8, 17 and 26, progress restarts at 1 and
	 * the reference time is set 61*speedFactor seconds back, so the next advanceProgress already
	 * credits progress. With speed 1: (61/60)/1*2 = 2 points, leaving 1 second.
	 */
	public final void activate(int itemId)
	{
		int level = 1;
		byte state = this.computeState(itemId);
		if (this.hasItem(itemId))
		{
			level = this.getLevel(itemId);
		}
		int index = 0;
		//Ahora obtenemos el índice de substock, e identificación del ítem.
		
		switch(itemId)
		{
			// Same index mapping as in restock.
			case 26:
				index++;
			case 17:
				index++;
			case 8:
				this.progress[index] = 1;
				this.timers[0][index] = GameSave.elapsedSeconds() - 61*GameSave.speedFactor();
				this.timers[1][index] = 0;
				break;
			case 12:
				if (this.mover == null)
				{
					GameSave random = MainMidlet.instance.screen.gameScreen.random;
					
					this.mover = new Mover(random);
					
					this.mover.setState(random.nextInt(173) << 16, (28 + random.nextInt(112)) << 16, 0x00118000, 0x000F0000, 20000, 6380);
				}
				break;
		}
		
		this.itemBytes[itemId] = state;
		this.itemBytes[itemId] |= level<<4;
		
	}
	
	/**
	 * For each upgradeable item still in progress, adds the seconds since its last update and
	 * turns whole units into progress, 2 points per 60*speed seconds. Example with speed 1 and 150
	 * seconds: 150/60 = 2, times 2 gives 4 points, and 4*60/2 = 120 seconds are removed, leaving
	 * 30.
	 */
	public final void advanceProgress()
	{
		long aux;
		int speed = GameSave.speedFactor();
		
		for (int base = 0; base<3; base++)
		{
			if (this.progress[base] > 0 && this.progress[base]<100)
			{
				// A clock that stood still or went back only resets the reference, so no negative
				// span is added.
				if (GameSave.elapsedSeconds()<=this.timers[0][base])
				{
					//El reloj del teléfono fue alterado, tenemos que gestionar el error.
					this.timers[0][base] = GameSave.elapsedSeconds();
				}
				
				this.timers[1][base] += GameSave.elapsedSeconds() - this.timers[0][base];
				
				// At speed 10000 all accumulated time is discarded, so progress does not advance.
				if (speed==10000 || this.timers[1][base]<0)
				{
					this.timers[1][base] = 0;
				}
				
				this.timers[0][base] = GameSave.elapsedSeconds();
				
				//Calculamos el avance acumulado:
				
				aux = (this.timers[1][base]/60)/(speed)*2;
		
				// Progress is not clamped and can end above 100; the check above then stops
				// further updates.
				this.progress[base] += aux;
				this.timers[1][base] -= (aux*60L*speed)/2;
				
				if (this.timers[1][base]<0)
				{
					this.timers[1][base] = 0;
				}
				
				//Al completarse el progreso, el ítem sube de nivel:
				
				if (this.progress[base]>=100)
				{					
					// Completion raises the item one level, sets it back to state 4 and queues a
					// hint that differs per item.
					switch(base)
					{
						case 0:
							//Enviamos el evento:
							MainScreen.queueHint(45);
							
							//Ahora que terminamos, ponemos el contador al siguiente nivel:
							aux = this.getLevel(8) + 1;
							
							this.itemBytes[8] = (byte)4;
							
							this.itemBytes[8] |= (byte)( aux<<4);
							
							//Ponemos el bono:
							aux = 1;
							// The divisor follows the level just reached. Level 2 adds a seventh
							// to every market value, level 3 a tenth, and any other level doubles
							// them; for example, 70 becomes 80 at level 2.
							if (this.getLevel(8)==2)
							{
								aux = 7;
							}
							else if (this.getLevel(8)==3)
							{
								aux = 10;
							}
							
							for (int i = 0; i<21; i++)
							{
								for (int j = 0; j<21; j++)
								{
									//Le damos el bono al usuario
									CropSimulator.marketValues[i][j] += CropSimulator.marketValues[i][j]/aux;
								}
							}
							break;
						case 1:
							MainScreen.queueHint(44);
							aux = this.getLevel(17) + 1;
							
							this.itemBytes[17] = (byte)4;
							
							this.itemBytes[17] |= (byte)(aux<<4);
							break;
						case 2:
							//Enviamos el evento
							MainScreen.queueHint(43);
							
							//Ahora que terminamos, ponemos el contador al siguiente nivel:
							aux = this.getLevel(26) + 1;
							
							this.itemBytes[26] = (byte)4;
							
							this.itemBytes[26] |= (byte)(aux<<4);
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public final int getProgress(int itemId)
	{
		switch(itemId)
		{
			case 26:
				return this.progress[2];
			case 8:
				return this.progress[0];
			case 17:
				return this.progress[1];
		}
		return 0;
	}
	
	/**
	 * Ownership is a nonzero low nibble; the level bits are ignored.
	 */
	public final boolean hasItem(int itemId)
	{
		if(((this.itemBytes[itemId]&0x0000000F)>>0)==0)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Maps codes 1-4 to 0-3 and unowned to -1; codes 5-15 are returned unchanged.
	 */
	public final int getState(int itemId)
	{
		int code = (this.itemBytes[itemId]&0x0000000F)>>0;
		if (code==0) return -1;//No existe.
		if (code==1) return 0;
		if (code==2) return 1;
		if (code==3) return 2;
		if (code==4) return 3;
		return code;
	}
	
	/**
	 * Owning item 24 makes everything available. Otherwise items 18-20 and 21-23 form two groups,
	 * and an item becomes unavailable once both others of its group are owned; items outside both
	 * groups are available.
	 */
	public final boolean isAvailable(int itemId)
	{
		if (this.hasItem(24))
		{
			return true;
		}
		
		int firstOther;
		int secondOther = 0;
		
		//Cada ítem depende de otros dos ítems:
		switch (itemId)
		{
			case 18:
				firstOther = 20;
				secondOther = 19;
				break;
			case 19:
				firstOther = 20;
				secondOther = 18;
				break;
			case 20:
				firstOther = 19;
				secondOther = 18;
				break;
			case 21:
				firstOther = 22;
				secondOther = 23;
				break;
			case 22:
				firstOther = 21;
				secondOther = 23;
				break;
			case 23:
				firstOther = 22;
				secondOther = 21;
				break;
			default:
				return true;
		}
		if (this.hasItem(firstOther) && this.hasItem(secondOther))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Item 12 gets code 1, and items outside the two groups get 4. A grouped item gets 2 when both
	 * others of its group are owned, 1 when neither is, and 3 when exactly one is.
	 */
	private final byte computeState(int itemId)
	{
		//Procedemos a ver qué tipo de estado es: primero, comprobamos los que dependen de otro ítem existente.
		int firstOther;
		int secondOther = 0;
		
		switch (itemId)
		{
			case 12:
				//El Caminador.
				return 1;
			case 18:
				firstOther = 20;
				secondOther = 19;
				break;
			case 19:
				firstOther = 20;
				secondOther = 18;
				break;
			case 20:
				firstOther = 19;
				secondOther = 18;
				break;
			case 21:
				firstOther = 22;
				secondOther = 23;
				break;
			case 22:
				firstOther = 21;
				secondOther = 23;
				break;
			case 23:
				firstOther = 22;
				secondOther = 21;
				break;
			default:
				return 4;
		}
		if (this.hasItem(firstOther) && this.hasItem(secondOther))
		{
			return 2;
		}
		else if (!this.hasItem(firstOther) && !this.hasItem(secondOther))
		{
			return 1;
		}
		return 3;
	}
	
	/**
	 * Masking with 0xF0 before shifting keeps the result in 0-15 even when the byte is negative.
	 */
	public final int getLevel(int itemId)
	{
		return (this.itemBytes[itemId]&0x000000F0)>>4;
	}
	
	/**
	 * A running animation is finished first, which reports its own slot. Slot 0 animates and
	 * requests its action at once without spending charges. Other slots need a charge, and they
	 * request their action only when the animation finishes. Spending the last charge restocks the
	 * item and clears bits 16-23 but keeps the id, so finish can still report it. With no charges
	 * nothing animates, though currentSlot and tick are still reset.
	 */
	public final void select(int pos)
	{
		int charges = (slotStates[pos]&0x0000FF00)>>8;
		
		if (this.active)
		{
			this.finish();
		}
		
		//Guardamos el slot seleccionado.
		this.currentSlot = pos;
		this.tick = 0;
		
		MainScreen gameScreen = MainMidlet.instance.screen.gameScreen;
		
		if (pos==0)
		{
			//Este índice es el cuadro que se dibuja.
			this.frame = 0;
			
			//Tenemos que activar la animación:
			this.active = true;
			
			//Antes de eso, preparemos las coordenadas:
			this.drawX = 68 + pos*18 + 8 - (GameSave.colWidths[4]>>1);
			// The x above centers the animation on the slot: 68 + pos*18 + 8 is the cell center,
			// 76 for slot 0, less half the width of frame column 4.
			this.drawY = 28;
			
			gameScreen.requestAction((slotStates[pos]&0x000000FF)>>0);
			
			return;
		}
		
		if (charges>=1)
		{
			//Este índice es el cuadro que se dibuja.
			this.frame = 0;
			
			//Tenemos que activar la animación:
			this.active = true;
			
			//Antes de eso, preparemos las coordenadas:
			this.drawX = 68 + pos*18 + 8 - (GameSave.colWidths[4]>>1);
			this.drawY = 28;
			
			//Continuamos.
			charges--;
			slotStates[pos] = slotStates[pos]&0xFFFF00FF;
			slotStates[pos] |= charges<<8;
			
			if (charges==0)
			{
				this.restock((slotStates[pos]&0x000000FF)>>0);
				slotStates[pos] = slotStates[pos]&0xFF00FFFF;
			}
		}
	}
	
	/**
	 * Ids of 1 or below go to slot 1, 2-4 to slot 2, 5-7 and 50 to slot 3, and 26-28 to slot 0;
	 * 8-25, 29-49 and ids above 50 give -1.
	 */
	public static int slotFor(int itemId)
	{
		int slot = -1;

		if (itemId<=1)
		{
			slot = 1;
		}
		else if (itemId<=4)
		{
			slot = 2;
		}
		else if (itemId<=7 || itemId == 50)
		{
			slot = 3;
		}
		else if (itemId>=26 && itemId<=28)
		{
			slot = 0;
		}
		
		return slot;
	}
	
	/**
	 * False for items without a slot; otherwise true when that slot has a charge, whichever item
	 * it holds.
	 */
	public final boolean hasCharges(int itemId)
	{
		int slot = SlotManager.slotFor(itemId);
		
		if (slot==-1)
		{
			return false;
		}
		if (((slotStates[slot]&0x0000FF00)>>8)>=1)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the id stored in the slot the given item maps to, which may be another item of that
	 * slot, or -1 when there is no slot.
	 */
	public final int getItemId(int itemId)
	{
		int slot = SlotManager.slotFor(itemId)	;
		
		if (slot==-1)
		{
			return -1;
		}
		
		return (slotStates[slot]&0x000000FF)>>0;
	}
	
	/**
	 * Overwrites the whole slot with the id, the bit 16 flag and the charges: three for ids 0-3,
	 * one otherwise.
	 */
	public final void setItem(int itemId)
	{	
		int slot = SlotManager.slotFor(itemId);
		
		if (slot==-1)
		{
			return;
		}
		
		slotStates[slot] = itemId;
		
		slotStates[slot] |= 1<<16;

		//Ahora el número de usos:
		switch (itemId)
		{
			case 0:
			case 1:
			case 2:
			case 3:
				//Tres usos.
				slotStates[slot] |= 3<<8;
				return;
			default:
				//Un uso.
				slotStates[slot] |= 1<<8;
				return;
		}
	}
	
	public final void clearItem(int itemId)
	{	
		int slot = SlotManager.slotFor(itemId);
		
		if (slot==-1)
		{
			return;
		}

		slotStates[slot] = 0;
	}
	
	/**
	 * Draws the use animation, then the mover when item 12 is owned and moverFlag is set, then the
	 * active particles when item 9 is owned.
	 */
	public final void draw(Graphics g, boolean moverFlag)
	{
		if (this.active)
		{
			MainCanvas.supplyAnimSheet.drawFrame(g, GameSave.colStarts[this.frame], GameSave.rowStarts[this.currentSlot], this.drawX, this.drawY, GameSave.colWidths[this.frame], GameSave.rowHeights[this.currentSlot]);
		}
		
		if (this.hasItem(12) && moverFlag)
		{
			//Comprobamos la mirada del Caminador.
			int srcX = 0;
			
			// A negative horizontal velocity picks the second 21-pixel-wide frame, matching the
			// mover's direction of travel.
			if (mover.velocityX<0)
			{
				srcX = 21;
			}
			
			MainCanvas.suppliesSheet.drawFrame(g, srcX, 75, this.mover.posX>>16, this.mover.posY>>16, 21, 47);
		}
		
		//Dibujamos las partículas:
		if (this.hasItem(9))
		{
			int type;
			
			for (int i = 0; i < this.particles.length; i++)
			{
				//Solo las partículas activas:
				if (particles[i][2]>0)
				{
					type = particles[i][3];
					
					MainCanvas.suppliesSheet.drawFrame(g, Tables.particleX[type], Tables.particleY[type], particles[i][0], particles[i][1], Tables.particleWidths[type], Tables.particleHeights[type]);
				}
			}	
		}
	}
	
	/**
	 * Draws icons for slots 1-3 that have charges, at 18-pixel steps from x 86, each centered in a
	 * 17x24 cell; (17-w>>1) parses as (17-w)>>1. Unless show is set, only firstSlot and secondSlot
	 * are drawn. Slot 0 gets one fixed icon rather than its item's.
	 */
	public static void drawInventory(Graphics g, int firstSlot, int secondSlot, boolean show)
	{
		int coord;
		int itemId;
		
		for (int slot = 1; slot<4; slot++)
		{
			coord = 68 + slot*18;
			if (((slotStates[slot]&0x0000FF00)>>8)>=1)
			{
				itemId = (slotStates[slot]&0x000000FF)>>0;
				
				if (itemId==50)
				{
					//Manejamos el caso especial del ítem 50.
					itemId = 5;
				}
				if (show || slot==firstSlot || slot==secondSlot)
				{
					MainCanvas.storeSheet.drawFrame(g, GameSave.itemIconX[itemId], GameSave.itemIconY[itemId], (17-GameSave.itemIconWidths[itemId]>>1) + coord, 1 + (24-GameSave.itemIconHeights[itemId]>>1), GameSave.itemIconWidths[itemId], GameSave.itemIconHeights[itemId]);
				}
			}
		}
		
		if (show || 0==firstSlot || 0==secondSlot)
		{
			MainCanvas.assetsSheet.drawFrame(g, 105, 67, 71, 5, 11, 16);
		}
	}
	
	/**
	 * Draws the same icons in a HUD row: slot 1 starts at 113 + 4 + 17 = 134 before centering in a
	 * 17x19 cell. The fixed slot 0 icon sits at 118 regardless of charges.
	 */
	public static void drawHud(Graphics g, int heightPos)
	{
		int itemId;
		
		for (int slot = 1; slot<4; slot++)
		{
			if (((slotStates[slot]&0x0000FF00)>>8)>=1)
			{
				itemId = (slotStates[slot]&0x000000FF)>>0;
				
				if (itemId==50)
				{
					//Manejamos el caso especial del ítem 50.
					itemId = 5;
				}
				
				MainCanvas.storeSheet.drawFrame(g, GameSave.itemIconX[itemId], GameSave.itemIconY[itemId], 113  + 2*(slot + 1)  + (17 - GameSave.itemIconWidths[itemId]>>1) + slot*17, heightPos + (19 - GameSave.itemIconHeights[itemId]>>1), GameSave.itemIconWidths[itemId], GameSave.itemIconHeights[itemId]);
			}
		}
		
		MainCanvas.assetsSheet.drawFrame(g, 105, 67, 113 + 5, heightPos + 2, 11, 16);
	}
	
	/**
	 * The animation steps one frame every 7 ticks and ends when it reaches frame 6, 42 ticks in.
	 * Each earlier step moves it down by half the slot's row height.
	 */
	public final void tick()
	{
		if (this.active)
		{
			this.tick++;
			if (this.tick%7==0)
			{
				this.frame++;
				if (this.frame==6)
				{
					this.finish();
				}
				else
				{
					this.drawY += GameSave.rowHeights[this.currentSlot]>>1;
				}
			}
		}
		
		if (this.hasItem(9))
		{	
			// An active particle rises one pixel per tick while y is above 29. At the top its
			// countdown is already negative, so it respawns at y 139 on the next tick. Inactive
			// particles first wait out their initial delay.
			for (int i = 0; i < this.particles.length; i++)
			{
				//Si la partícula está activa, flotará.
				if (particles[i][2]>0 && particles[i][1] - 1 > 28)
				{
					this.particles[i][1]--;
				}
				
				//Con el control de inyección, podemos inyectar y sellar partículas.
				else if (--particles[i][4]<0)
				{
					//Inyección en Y:
					this.particles[i][1] = 139;
					
					//Está activa.
					this.particles[i][2] = 1;
					
					GameSave random = MainMidlet.instance.screen.gameScreen.random;
					
					//Inyección en X, con valores entre 1 y 10:
					this.particles[i][0] = 10 - random.nextInt(10);
					
					//Ahora el índice de imagen.
					this.particles[i][3] = random.nextInt(3);
				}
			}
		}
	}
	
	/**
	 * Does nothing when no animation runs. Slot 0 sends action 11 rather than its item id; other
	 * slots send their stored item id.
	 */
	public final void finish()
	{
		if (this.active)
		{
			this.active = false;
			if (this.currentSlot == 0)
			{	
				MainMidlet.instance.screen.gameScreen.requestAction(11);
				return;
			}
			
			MainMidlet.instance.screen.gameScreen.requestAction((slotStates[this.currentSlot]&0x000000FF)>>0);
		}
	}
}
