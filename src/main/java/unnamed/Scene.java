/*
 * Holds one stage's actor slots, quests and hud, filled by load from a byte record plus three
 * lines of Level.textBuffer. load reads entries tagged 'x', 't' and 'p', then links parents,
 * builds the quest text and sizes the progress bar. update steps the hud and slots only while
 * canvas.state is 4, then calls checkState. onCollision and onSpriteRemoved mark quests finished
 * or set canvas state 32, and draw paints the slots, hud, a shrinking bar and the weapon and score
 * counters.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Scene {
	public String title;
	public Controller hud;
	
	public String headerText;
	public String message;
	public String footerText;
	public String fullText;
	
	public Level game;
	
	public Vector sprites;
	public Vector tasks;
	
	public boolean complete;
	public boolean canSkip;
	
	private int lastScroll = 0;
	private int scrollStep;
	private int panelWidth = 30;
	private int panelX = 0;
	private int textX;
	private int barY;
	private int barTop;

	
	public Scene(Level owner) {
		this.scrollStep = 0;
		this.game = owner;
		this.sprites = new Vector();
		this.tasks = new Vector();
		this.hud = new Controller(this.game.canvas, this);
		this.message = "";
		this.canSkip = false;
		this.complete = false;
		this.game.canvas.state = 1;
		this.game.canvas.resetTimers();
		this.footerText = "";
		this.headerText = "";
		this.title = "";

		this.barTop = GameCanvas.screenHeight - 3;
		this.barY = GameCanvas.screenHeight - 8;
		this.textX = GameCanvas.screenWidth / 2 - 12;		
	}
	
	/**
	 * Returns 0 while any quest is unfinished, and 1 when all are done but complete is set and
	 * canSkip is false. Otherwise it sets canvas state 8 and returns 2, which is also the result
	 * when there are no quests and complete is false.
	 */
	public int checkState(){		
		
		for(int i = tasks.size() - 1; i >= 0; i--)
			if(!(((Quest)tasks.elementAt(i)).finished))
				return 0;
		
		if(complete && !canSkip)
			return 1;

		game.canvas.state = 8;
		
		return 2;
	}
	
	/**
	 * Quests are listed in reverse order under their index plus one, so two quests give "2."
	 * before "1.". Only texts longer than five characters are listed, and each listed text is
	 * cleared so a second call does not repeat it.
	 */
	private void buildText(){
		fullText = message + "\n\n";

		if(tasks.size() > 0){
			for(int i = tasks.size() - 1; i >= 0; i--){
				if(((Quest)tasks.elementAt(i)).text.length() > 5){
					fullText += String.valueOf(i + 1) + "." + ((Quest)tasks.elementAt(i)).text + "\n\n";
					((Quest)tasks.elementAt(i)).text = "";
				}
			}
		}
	}
	
	public void draw(Graphics g){		
		
		// For a variant 4 (flying) actor the hud is painted over the sprites; otherwise the sprites are drawn
		// over it.
		if(hud.actor.variant == 4){			
			for(int i = sprites.size() - 1; i >= 0; i--)
				((ActorSlot)sprites.elementAt(i)).draw(g);
				
			hud.paint(g);
		} else {
			hud.paint(g);
			
			for(int i = sprites.size() - 1; i >= 0; i--)
				((ActorSlot)sprites.elementAt(i)).draw(g);
		}

		
		// The bar loses one pixel once hud.limit has dropped more than scrollStep since the last
		// shrink. For example, with limit 300 and width 30, scrollStep is 10, so the width becomes
		// 29 when limit reaches 289.
		if((lastScroll - hud.limit) > this.scrollStep){
			panelWidth--;
			lastScroll = hud.limit;
			this.panelX = GameCanvas.screenWidth - panelWidth;
		}
			
		g.setClip(this.panelX, this.barTop, this.panelWidth, 3);
		g.drawImage(this.game.canvas.images.cImage, this.panelX - 30, this.barTop, Graphics.TOP|Graphics.LEFT);

		switch (hud.weapon){
		case 1:
			GameUtils.drawNumber(99, 2, g, 1, barY);
			g.setClip(15, barY + 2, 5, 5);
			g.drawImage(this.game.canvas.images.xImage, 15, barY + 2, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			GameUtils.drawNumber(hud.missiles, 2, g, 1, barY);
			g.setClip(15, barY, 13, 13);
			g.drawImage(this.game.canvas.images.zImage, 15, barY - 26 - 3, Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			GameUtils.drawNumber(hud.bombs, 2, g, 1, barY);
			g.setClip(15, barY, 13, 13);
			g.drawImage(this.game.canvas.images.zImage, 15, barY - 3, Graphics.TOP | Graphics.LEFT);
		}
		
		
		GameUtils.drawNumber(game.canvas.score, 5, g, textX, barY); 
	}
		
	public int load(byte[] data, int i){
		// The record starts with a two-byte length, low byte first, counted from the original i.
		// For example, i 10 with bytes 20, 0 gives recordEnd 27, and the loop starts at 12.
		int recordEnd = i + (GameUtils.toUnsigned(data[i++]) + GameUtils.toUnsigned(data[i++]) * 256) - 3;
		char prop;

		headerText = GameUtils.nextBufferLine();
		message = GameUtils.nextBufferLine();
		footerText = GameUtils.nextBufferLine();
	
		
		while(i < recordEnd){
			prop = (char)data[i++];
			if(prop == 'x'){
				ActorSlot slot = new ActorSlot(this.game.canvas);
				i = slot.load(data, i);
				
				// Slots are kept only while GameCanvas.pendingLoad is positive, but i advances
				// either way. draw walks the vector backwards, so slots appended at the end are
				// painted first.
				if(GameCanvas.pendingLoad > 0)
					if((slot.sprite.variant & 3) > 0)
						sprites.insertElementAt(slot, sprites.size()); // drawn first, below the others
					else
						sprites.insertElementAt(slot, 0);
					
			} else if(prop == 't'){
				Quest quest = new Quest(this);
				i = quest.parse(data, i);
				tasks.addElement(quest);				
			} else if(prop == 'p')
				i = hud.readState(data, i);
		}
		
		this.linkSprites();
		this.buildText();
		this.message = "";
		
		// A limit below panelWidth gives scrollStep 0, so the bar then shrinks on any drop in
		// limit.
		scrollStep = hud.limit / panelWidth;
		lastScroll = hud.limit;
		this.panelX  = GameCanvas.screenWidth - panelWidth;
		
		return i;
	}

	public void linkSprites(){
		ActorSlot slot, slot2;
		
		for(int i = sprites.size() - 1; i >= 0; i--){
			slot = ((ActorSlot)sprites.elementAt(i));

			// A flags value of exactly 512 sets complete, which makes checkState return 1 until
			// canSkip is set.
			if(slot.sprite.flags == 512){
					complete = true;
			}
			
			if(slot.parentId != 0){
				for(int j = sprites.size() - 1; j >= 0; j--){
					slot2 = ((ActorSlot)sprites.elementAt(j));					
					if(slot.parentId == slot2.id)
						slot.parent = slot2.sprite; // sprite of the slot with the parent id
				}
			}
		}
	}
	
	public void onCollision(Actor first, Actor second){
		Quest quest;
		
		for(int i = tasks.size() - 1; i >= 0; i--){
			quest = (Quest)tasks.elementAt(i);
			
			// The mask 0x18 selects kinds 8 and 16, and both colliding actors' slots must be
			// targets. Kind 8 finishes the quest; kind 16 sets state 32.
			if((quest.kind & 0x18) > 0){
				if(quest.targets.contains(first.link) && quest.targets.contains(second.link)){
					if(quest.kind == 8)
						quest.finished = true;
					else
						game.canvas.state = 32;
				}
			}
		}
	}
	
	public void onSpriteRemoved(ActorSlot slot){
		Quest quest;
		
		
		for(int i = tasks.size() - 1; i >= 0; i--){
			quest = (Quest)tasks.elementAt(i);
			
			if(quest.targets.contains(slot)){									
				switch(quest.kind){
				case 1:
				case 2:
					quest.targets.removeElement(slot);
					if(quest.targets.size() == 0)
						quest.finished = true;
					break;
				case 4:
				case 8:
					game.canvas.state = 32;
					break;
				case 16:
					quest.finished = true;
					break;
				}
			}
		}
	}
	
	public void update(){

		switch(this.game.canvas.state){
		case 4:
			hud.update();
			for(int i = sprites.size() - 1; i >= 0; i--)
				((ActorSlot)sprites.elementAt(i)).update();

			checkState();
			break;
		}
	}
}
