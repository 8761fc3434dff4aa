package unnamed;

import java.util.Vector;

public class Quest {
	public boolean finished;
	public String text;
	
	private Scene owner;
	
	public Vector targets;
	public int kind;
	
	public Quest(Scene owner){
		this.owner = owner;
		text = "";
		finished = false;
	}
	
	/**
	 * Reads from data a length byte (not used), the kind, a target count and one id byte per
	 * target. The quest text comes from Level.textBuffer, not from data. Returns the index after the
	 * last id.
	 */
	public int parse(byte[] data, int i){
		int index = i,length, id;
		
		length = GameUtils.toUnsigned(data[index++]) - 2;
		kind = GameUtils.toUnsigned(data[index++]);
		text = GameUtils.nextBufferLine(); //comes in several lines
		
		length = GameUtils.toUnsigned(data[index++]);
		targets = new Vector(length);
		
		for(int j = 0; j < length; j++){
			id = GameUtils.toUnsigned(data[index++]);
			for(int n = owner.sprites.size() - 1; n >= 0; n--){
				ActorSlot slot = ((ActorSlot)owner.sprites.elementAt(n));
				// Slots with id -1 never match. Each matching slot gets kind added to its flags.
				if(slot.id != -1 && slot.id == id){
					slot.slotFlags += kind;
					targets.addElement(slot);
				}
			}
		}
		
		switch(kind){
		case 1:
		case 2:
		case 8:
		case 16:
			finished = false;
			break;
		case 4:
			finished = true;
			break;
		}
		return index;
	}
}
