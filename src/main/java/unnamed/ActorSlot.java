package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One unit of a stage: its sprite, the ids that quests and parents match on, the quest kinds
 * added to slotFlags, its waypoint queue and its current target.
 */
public class ActorSlot {
	public Actor sprite;
	public int id = -1;
	public int parentId = 0;
	public Actor parent;
	public int slotFlags = 0;
	public Vector waypoints;
	public Actor target;

	private GameCanvas game;

	public ActorSlot(GameCanvas game) {
		this.game = game;
	}

	public ActorSlot(GameCanvas game, int id, Enemy sprite) {
		this.game = game;
		this.id = id;
		this.sprite = sprite;
		sprite.link = this;
	}

	/**
	 * Reads an 'x' record: flags (16 bits), variant, team, mode, hp (16 bits), x and y (16 bits
	 * each), width, height, image key, max speed, heading (16 bits), aggressive, id, parent id, a
	 * waypoint count and one x, y pair (16 bits each) per waypoint. 16-bit values are low byte
	 * first. Returns the offset past the record.
	 */
	public int load(byte[] data, int i) {
		int flags = word(data, i); i += 2;
		int variant = GameUtils.toUnsigned(data[i++]);
		int team = GameUtils.toUnsigned(data[i++]);
		int mode = GameUtils.toUnsigned(data[i++]);
		int hp = word(data, i); i += 2;
		int x = word(data, i); i += 2;
		int y = word(data, i); i += 2;
		int w = GameUtils.toUnsigned(data[i++]);
		int h = GameUtils.toUnsigned(data[i++]);
		String key = String.valueOf((char) GameUtils.toUnsigned(data[i++]));
		int maxSpeed = GameUtils.toUnsigned(data[i++]);
		int heading = word(data, i); i += 2;
		boolean aggressive = data[i++] != 0;
		id = GameUtils.toUnsigned(data[i++]);
		parentId = GameUtils.toUnsigned(data[i++]);
		int count = GameUtils.toUnsigned(data[i++]);
		waypoints = new Vector(count);
		for (int j = 0; j < count; j++, i += 4)
			waypoints.addElement(new Waypoint(word(data, i), word(data, i + 2)));

		sprite = new Enemy(game, flags, variant, team, mode, hp, x, y, w, h, key, maxSpeed, heading, aggressive);
		sprite.link = this;
		return i;
	}

	private static int word(byte[] data, int i) {
		return GameUtils.toUnsigned(data[i]) + GameUtils.toUnsigned(data[i + 1]) * 256;
	}

	public void update() {
		sprite.update();
	}

	public void draw(Graphics g) {
		sprite.draw(g);
	}
}
