import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class SlotManager implements Tables
{
	private static int[] slotStates;
	private byte[] itemBytes;
	public int[] progress;
	private long[][] timers;
	boolean active;
	private int currentSlot;
	private int frame;
	private int tick;
	private int drawX;
	private int drawY;
	
	private int[][] particles = new int[10][5];
	
	public Mover mover;
	
	public SlotManager()
	{
		this.itemBytes = new byte[27];
		this.progress = new int[3];
		this.timers = new long[2][3];
		
		slotStates = new int[4];
		
		this.reset();
		
	}
	
	public final void reset()
	{
		for (int fat = 0; fat<27; fat++)
		{
			this.itemBytes[fat] = (byte)0;
		}
		
		//Agregamos por defecto los ítems 8, 17 y 26:
		this.itemBytes[26] = (byte)20;
		this.itemBytes[17] = (byte)20;
		this.itemBytes[8] = (byte)20;
		
		for (int fat = 0; fat<3; fat++)
		{
			this.progress[fat] = 100;
			this.timers[0][fat] = 0;
			this.timers[1][fat] = 0;
		}
		
		for (int fat = 0; fat<4; fat++)
		{
			slotStates[fat] = 0;
		}
		
		//Ponemos los ítems por defecto
		this.setItem(26);
		this.setItem(50);
		
		this.active = false;
		
		//Organizamos las partículas:
		for (int fat = 0; fat<this.particles.length; fat++)
		{
			this.particles[fat][4] = fat<<4;
		}
	}
	
	public final void restock(int itemId)
	{
		int aux = 0;
		int aux2;
		
		if (itemId==50)
		{
			return;
		}
		
		if (this.hasItem(itemId))
		{
			//Reseteamos los contadores.
			aux2 = this.getLevel(itemId);
			
			//Ahora obtenemos el índice de substock, e identificación del ítem.
		
			switch(itemId)
			{
				case 26:
					aux++;
				case 17:
					aux++;
				case 8:
					//Reseteamos al ítem
					this.progress[aux] = 100;
					this.timers[0][aux] = 0;
					this.timers[1][aux] = 0;
					aux2--;
					
					//Sin embargo, nos aseguramos de que siempre haya al menos 1 ítem:
					if (aux2<=0)
					{
						aux2 = 1;
					}
				
					//Asignamos el contador:
					this.itemBytes[itemId] = 4;
					this.itemBytes[itemId] |= aux2<<4;
					
					//Salimos de la función
					return;
			}
			
			//Descargamos el ítem:
			this.itemBytes[itemId] = 0;
		}
	}
	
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
			if (this.mover == null)
			{
				GameSave aux = MainMidlet.instance.screen.menuScene.clock;
				this.mover = new Mover(aux);
				
				this.mover.setState(aux.nextInt(173) << 16, (28 + aux.nextInt(112)) << 16, 0x00118000, 0x000F0000, 20000, 6380);
			}
		}
		
		for (int i = 0; i<4; i++)
		{
			slotStates[i] = dis.readInt();
		}
	}
	
	public final void activate(int itemId)
	{
		int aux2 = 1;
		byte aux = this.computeState(itemId);
		if (this.hasItem(itemId))
		{
			aux2 = this.getLevel(itemId);
		}
		int cache = 0;
		//Ahora obtenemos el índice de substock, e identificación del ítem.
		
		switch(itemId)
		{
			case 26:
				cache++;
			case 17:
				cache++;
			case 8:
				this.progress[cache] = 1;
				this.timers[0][cache] = GameSave.elapsedSeconds() - 61*GameSave.speedFactor();
				this.timers[1][cache] = 0;
				break;
			case 12:
				if (this.mover == null)
				{
					GameSave clock = MainMidlet.instance.screen.menuScene.clock;
					
					this.mover = new Mover(clock);
					
					this.mover.setState(clock.nextInt(173) << 16, (28 + clock.nextInt(112)) << 16, 0x00118000, 0x000F0000, 20000, 6380);
				}
				break;
		}
		
		this.itemBytes[itemId] = aux;
		this.itemBytes[itemId] |= aux2<<4;
		
	}
	
	public final void advanceProgress()
	{
		int trails = 0;
		long aux;
		int speed = GameSave.speedFactor();
		
		for (int base = 0; base<3; base++)
		{
			if (this.progress[base] > 0 && this.progress[base]<100)
			{
				if (GameSave.elapsedSeconds()<=this.timers[0][base])
				{
					//El reloj del teléfono fue alterado, tenemos que gestionar el error.
					this.timers[0][base] = GameSave.elapsedSeconds();
				}
				
				this.timers[1][base] += GameSave.elapsedSeconds() - this.timers[0][base];
				
				if (speed==10000 || this.timers[1][base]<0)
				{
					this.timers[1][base] = 0;
				}
				
				this.timers[0][base] = GameSave.elapsedSeconds();
				
				//Calculamos el avance acumulado:
				
				aux = (this.timers[1][base]/60)/(speed)*2;
		
				this.progress[base] += aux;
				this.timers[1][base] -= (aux*60L*speed)/2;
				
				if (this.timers[1][base]<0)
				{
					this.timers[1][base] = 0;
				}
				
				//Al completarse el progreso, el ítem sube de nivel:
				
				if (this.progress[base]>=100)
				{					
					switch(base)
					{
						case 0:
							//Enviamos el evento:
							MainScreen.pushHistory(45);
							
							//Ahora que terminamos, ponemos el contador al siguiente nivel:
							aux = this.getLevel(8) + 1;
							
							this.itemBytes[8] = (byte)4;
							
							this.itemBytes[8] |= (byte)( aux<<4);
							
							//Ponemos el bono:
							aux = 1;
							if (this.getLevel(8)==2)
							{
								aux = 7;
							}
							else if (this.getLevel(8)==3)
							{
								aux = 10;
							}
							
							for (int ia = 0; ia<21; ia++)
							{
								for (int jf = 0; jf<21; jf++)
								{
									//Le damos el bono al usuario
									CropSimulator.cap[ia][jf] += CropSimulator.cap[ia][jf]/aux;
								}
							}
							break;
						case 1:
							MainScreen.pushHistory(44);
							aux = this.getLevel(17) + 1;
							
							this.itemBytes[17] = (byte)4;
							
							this.itemBytes[17] |= (byte)(aux<<4);
							break;
						case 2:
							//Enviamos el evento
							MainScreen.pushHistory(43);
							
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
	
	public final boolean hasItem(int itemId)
	{
		if(((this.itemBytes[itemId]&0x0000000F)>>0)==0)
		{
			return false;
		}
		return true;
	}
	
	public final int getState(int itemId)
	{
		int fio = (this.itemBytes[itemId]&0x0000000F)>>0;
		if (fio==0) return -1;//No existe.
		if (fio==1) return 0;
		if (fio==2) return 1;
		if (fio==3) return 2;
		if (fio==4) return 3;
		return fio;
	}
	
	public final boolean isAvailable(int itemId)
	{
		if (this.hasItem(24))
		{
			return true;
		}
		
		int aux;
		int aux2 = 0;
		
		//Cada ítem depende de otros dos ítems:
		switch (itemId)
		{
			case 18:
				aux = 20;
				aux2 = 19;
				break;
			case 19:
				aux = 20;
				aux2 = 18;
				break;
			case 20:
				aux = 19;
				aux2 = 18;
				break;
			case 21:
				aux = 22;
				aux2 = 23;
				break;
			case 22:
				aux = 21;
				aux2 = 23;
				break;
			case 23:
				aux = 22;
				aux2 = 21;
				break;
			default:
				return true;
		}
		if (this.hasItem(aux) && this.hasItem(aux2))
		{
			return false;
		}
		return true;
	}
	
	private final byte computeState(int itemId)
	{
		//Procedemos a ver qué tipo de estado es: primero, comprobamos los que dependen de otro ítem existente.
		int aux;
		int aux2 = 0;
		
		switch (itemId)
		{
			case 12:
				//El Caminador.
				return 1;
			case 18:
				aux = 20;
				aux2 = 19;
				break;
			case 19:
				aux = 20;
				aux2 = 18;
				break;
			case 20:
				aux = 19;
				aux2 = 18;
				break;
			case 21:
				aux = 22;
				aux2 = 23;
				break;
			case 22:
				aux = 21;
				aux2 = 23;
				break;
			case 23:
				aux = 22;
				aux2 = 21;
				break;
			default:
				return 4;
		}
		if (this.hasItem(aux) && this.hasItem(aux2))
		{
			return 2;
		}
		else if (!this.hasItem(aux) && !this.hasItem(aux2))
		{
			return 1;
		}
		return 3;
	}
	
	public final int getLevel(int itemId)
	{
		return (this.itemBytes[itemId]&0x000000F0)>>4;
	}
	
	public final void select(int pos)
	{
		int aux = (slotStates[pos]&0x0000FF00)>>8;
		
		if (this.active)
		{
			this.finish();
		}
		
		//Guardamos el slot seleccionado.
		this.currentSlot = pos;
		this.tick = 0;
		
		MainScreen aux2 = MainMidlet.instance.screen.menuScene;
		
		if (pos==0)
		{
			//Este índice es el cuadro que se dibuja.
			this.frame = 0;
			
			//Tenemos que activar la animación:
			this.active = true;
			
			//Antes de eso, preparemos las coordenadas:
			this.drawX = 68 + pos*18 + 8 - (GameSave.sizesA[4]>>1);
			this.drawY = 28;
			
			aux2.requestAction((slotStates[pos]&0x000000FF)>>0);
			
			return;
		}
		
		if (aux>=1)
		{
			//Este índice es el cuadro que se dibuja.
			this.frame = 0;
			
			//Tenemos que activar la animación:
			this.active = true;
			
			//Antes de eso, preparemos las coordenadas:
			this.drawX = 68 + pos*18 + 8 - (GameSave.sizesA[4]>>1);
			this.drawY = 28;
			
			//Continuamos.
			aux--;
			slotStates[pos] = slotStates[pos]&0xFFFF00FF;
			slotStates[pos] |= aux<<8;
			
			if (aux==0)
			{
				this.restock((slotStates[pos]&0x000000FF)>>0);
				slotStates[pos] = slotStates[pos]&0xFF00FFFF;
			}
		}
	}
	
	public static int slotFor(int itemId)
	{
		int aux = -1;

		if (itemId<=1)
		{
			aux = 1;
		}
		else if (itemId<=4)
		{
			aux = 2;
		}
		else if (itemId<=7 || itemId == 50)
		{
			aux = 3;
		}
		else if (itemId>=26 && itemId<=28)
		{
			aux = 0;
		}
		
		return aux;
	}
	
	public final boolean hasCharges(int itemId)
	{
		int aux = SlotManager.slotFor(itemId);
		
		if (aux==-1)
		{
			return false;
		}
		if (((slotStates[aux]&0x0000FF00)>>8)>=1)
		{
			return true;
		}
		return false;
	}
	
	public final int getItemId(int slotId)
	{
		int aux = SlotManager.slotFor(slotId)	;
		
		if (aux==-1)
		{
			return -1;
		}
		
		return (slotStates[aux]&0x000000FF)>>0;
	}
	
	public final void setItem(int itemId)
	{	
		int aux = SlotManager.slotFor(itemId);
		
		if (aux==-1)
		{
			return;
		}
		
		slotStates[aux] = itemId;
		
		slotStates[aux] |= 1<<16;

		//Ahora el número de usos:
		switch (itemId)
		{
			case 0:
			case 1:
			case 2:
			case 3:
				//Tres usos.
				slotStates[aux] |= 3<<8;
				return;
			default:
				//Un uso.
				slotStates[aux] |= 1<<8;
				return;
		}
	}
	
	public final void clearItem(int itemId)
	{	
		int aux = SlotManager.slotFor(itemId);
		
		if (aux==-1)
		{
			return;
		}

		slotStates[aux] = 0;
	}
	
	public final void draw(Graphics g, boolean moverFlag)
	{
		if (this.active)
		{
			MainCanvas.supplyAnimSheet.drawFrame(g, GameSave.colStarts[this.frame], GameSave.rowStarts[this.currentSlot], this.drawX, this.drawY, GameSave.sizesA[this.frame], GameSave.spriteE[this.currentSlot]);
		}
		
		if (this.hasItem(12) && moverFlag)
		{
			//Comprobamos la mirada del Caminador.
			int affaire = 0;
			int va = 0;
			
			if (mover.velocityX<0)
			{
				affaire = 21;
			}
			
			MainCanvas.suppliesSheet.drawFrame(g, affaire, 75, this.mover.posX>>16, this.mover.posY>>16, 21, 47);
		}
		
		//Dibujamos las partículas:
		if (this.hasItem(9))
		{
			int aux;
			
			for (int i = 0; i < this.particles.length; i++)
			{
				//Solo las partículas activas:
				if (particles[i][2]>0)
				{
					aux = particles[i][3];
					
					MainCanvas.suppliesSheet.drawFrame(g, Tables.bandA[aux], Tables.bandB[aux], particles[i][0], particles[i][1], Tables.bandC[aux], Tables.bandD[aux]);
				}
			}	
		}
	}
	
	public static void drawInventory(Graphics g, int stateA, int stateB, boolean show)
	{
		int coord;
		int cA;
		int aux;
		
		for (int slot = 1; slot<4; slot++)
		{
			coord = 68 + slot*18;
			if (((slotStates[slot]&0x0000FF00)>>8)>=1)
			{
				cA = (slotStates[slot]&0x000000FF)>>0;
				
				if (cA==50)
				{
					//Manejamos el caso especial del ítem 50.
					cA = 5;
				}
				if (show || slot==stateA || slot==stateB)
				{
					MainCanvas.storeSheet.drawFrame(g, GameSave.spriteA[cA], GameSave.spriteB[cA], (17-GameSave.spriteC[cA]>>1) + coord, 1 + (24-GameSave.spriteD[cA]>>1), GameSave.spriteC[cA], GameSave.spriteD[cA]);
				}
			}
		}
		
		if (show || 0==stateA || 0==stateB)
		{
			aux = 5;
			MainCanvas.assetsSheet.drawFrame(g, 105, 67, 71, aux, 11, 16);
		}
	}
	
	public static void drawHud(Graphics g, int heightPos)
	{
		int cA;
		
		for (int slot = 1; slot<4; slot++)
		{
			if (((slotStates[slot]&0x0000FF00)>>8)>=1)
			{
				cA = (slotStates[slot]&0x000000FF)>>0;
				
				if (cA==50)
				{
					//Manejamos el caso especial del ítem 50.
					cA = 5;
				}
				
				MainCanvas.storeSheet.drawFrame(g, GameSave.spriteA[cA], GameSave.spriteB[cA], 113  + 2*(slot + 1)  + (17 - GameSave.spriteC[cA]>>1) + slot*17, heightPos + (19 - GameSave.spriteD[cA]>>1), GameSave.spriteC[cA], GameSave.spriteD[cA]);
			}
		}
		
		MainCanvas.assetsSheet.drawFrame(g, 105, 67, 113 + 5, heightPos + 2, 11, 16);
	}
	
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
					this.drawY += GameSave.spriteE[this.currentSlot]>>1;
				}
			}
		}
		
		if (this.hasItem(9))
		{	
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
					
					GameSave fds = MainMidlet.instance.screen.menuScene.clock;
					
					//Inyección en X, con valores entre 1 y 10:
					int aux = fds.nextInt(10); 
					this.particles[i][0] = 10 - aux;
					
					//Ahora el índice de imagen.
					this.particles[i][3] = fds.nextInt(3);
				}
			}
		}
	}
	
	public final void finish()
	{
		if (this.active)
		{
			this.active = false;
			if (this.currentSlot == 0)
			{	
				MainMidlet.instance.screen.menuScene.requestAction(11);
				return;
			}
			
			MainMidlet.instance.screen.menuScene.requestAction((slotStates[this.currentSlot]&0x000000FF)>>0);
		}
	}
}
