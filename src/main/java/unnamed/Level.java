/*
 * Loads a level from a byte buffer, scrolls the view within the map, and paints either the world
 * or a scaled minimap while paused. loadLevel gets the bytes and the title, then hands them to
 * load. load reads the header and the static objects into objects, then the scenes. The last scene
 * it reads becomes stage, which paint, paintMinimap and update all use, so a level must be loaded
 * before it is drawn or updated. dispose drops the stage and empties and releases objects.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Level {
	public Vector objects;
	public String mapName;
	public int mapWidth;
	public int mapHeight;
	public int scrollY = 0;
	public int scrollX = 0;
	public int backgroundColor;
	public static String textBuffer = "";
	public GameCanvas canvas;
	public Scene stage;

	public Vector entities;
	public int jitterX = 0;
	public int jitterY = 0;

	public Level(GameCanvas canvas) {
		this.canvas = canvas;
		mapName = "";

		objects = new Vector();
		entities = new Vector();
	}

	public int scrollHorizontal(int scrollLength) {
		if (!GameUtils.wrapMode) {
			// Outside wrap mode the scroll is clamped to the session map bounds. scrollX 10
			// scrolled by -20 moves only -10.
			if (scrollX + scrollLength <= 0) {
				scrollLength = -scrollX;
			} else if (scrollX + canvas.screenWidth + scrollLength > canvas.session.mapWidth) {
				scrollLength = canvas.session.mapWidth - scrollX - canvas.screenWidth;
			}
		}
		scrollX += scrollLength;
		jitterX -= scrollLength;
		// The jitter offset moves against the scroll and is wrapped by 16 once per call. For
		// example, -16 scrolled by 4 becomes -20, which wraps to -4.
		if (jitterX > 0) jitterX -= 16;
		else if (jitterX < -16) jitterX += 16;
		return scrollLength;
	}

	public int scrollVertical(int scrollLength) {
		if (!GameUtils.wrapMode) {
			if (scrollY + scrollLength <= 0) {
				scrollLength = -scrollY;
			} else if (scrollY + canvas.screenHeight + scrollLength > canvas.session.mapHeight) {
				scrollLength = canvas.session.mapHeight - scrollY - canvas.screenHeight;
			}
		}
		scrollY += scrollLength;
		jitterY -= scrollLength;
		if (jitterY > 0) jitterY -= 16;
		else if (jitterY < -16) jitterY += 16;
		return scrollLength;
	}

	public void dispose() {
		stage = null;
		objects.removeAllElements();
		objects = null;
	}

	public void paint(Graphics g) {
		if (!GameUtils.paused) {
			for (int i = objects.size() - 1; i >= 0; i--) ((Sprite) objects.elementAt(i)).draw(g);
			stage.draw(g);
		} else paintMinimap(g);
	}

	private void paintMinimap(Graphics g) {
		// Each scale is the whole-number factor that makes the map fit the screen, and x and y are
		// the margins that centre it. For example, a 500 wide map on a 176 wide screen gives scale
		// 3 and x (528-500)/6 = 4.
		int scale = mapWidth / canvas.screenWidth + 1, scale2 = mapHeight / canvas.screenHeight + 1;
		int x = (scale * canvas.screenWidth - mapWidth) / (scale * 2);
		int y = (scale2 * canvas.screenHeight - mapHeight) / (scale2 * 2);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, x, canvas.screenHeight);
		g.fillRect(canvas.screenWidth - x, 0, x, canvas.screenHeight);
		g.fillRect(0, 0, canvas.screenWidth, y);
		g.fillRect(0, canvas.screenHeight - y, canvas.screenWidth, y);

		g.setColor(150, 100, 100);
		// paint sprites
		for (int i = objects.size() - 1; i >= 0; i--) {
			Sprite sprite = (Sprite) objects.elementAt(i);
			g.fillRect(sprite.originX / scale + x, sprite.originY / scale2 + y, sprite.width / scale, sprite.height / scale2);
		}

		// paint sprites
		for (int i = stage.sprites.size() - 1; i >= 0; i--) {
			ActorSlot slot = (ActorSlot) stage.sprites.elementAt(i);
			// Sprites with any of the 0xe0 flag bits are left off the minimap.
			if ((slot.sprite.flags & 0xe0) > 0) continue;

			switch (slot.sprite.team) {
				case 1: g.setColor(255, 0, 0); break;
				case 2: g.setColor(50, 255, 50); break;
				default: g.setColor(0, 0, 255);
			}
			g.fillRect(slot.sprite.originX / scale + x, slot.sprite.originY / scale2 + y, slot.sprite.width / scale, slot.sprite.height / scale2);
		}

		// paint player
		g.setColor(0, 255, 0);
		g.fillRect(stage.hud.actor.originX / scale + x, stage.hud.actor.originY / scale2 + y, stage.hud.actor.width / scale, stage.hud.actor.height / scale2);
	}

	public String load(String title, byte bytes[], int stageCount) {
		textBuffer = title;
		String output = "";
		int offset = 0;
		// The header is three 16-bit little-endian values followed by three colour bytes.
		// sectionCount is the absolute offset where the static-object section ends, so bytes 0x10,
		// 0x01 stop that section at offset 272.
		int sectionCount = GameUtils.toUnsigned(bytes[offset++]) + GameUtils.toUnsigned(bytes[offset++]) * 256;
		mapWidth = GameUtils.toUnsigned(bytes[offset++]) + GameUtils.toUnsigned(bytes[offset++]) * 256;
		mapHeight = GameUtils.toUnsigned(bytes[offset++]) + GameUtils.toUnsigned(bytes[offset++]) * 256;
		// The background colour is 24-bit RGB with the high byte first.
		backgroundColor = GameUtils.toUnsigned(bytes[offset++]) * 256 * 256 + GameUtils.toUnsigned(bytes[offset++]) * 256 + GameUtils.toUnsigned(bytes[offset++]);
		mapName = GameUtils.nextBufferLine();
		// load non-mobile sprites
		while (offset < sectionCount) {
			// Tag bytes other than 'o' are skipped one byte at a time.
			switch (bytes[offset++]) {
				case 'o':
					Sprite newSprite = new Sprite(canvas);
					offset = newSprite.readFrom(bytes, offset);
					objects.addElement(newSprite);
					break;
			}
		}
		output += mapName;
		int i = 0;
		// load stages for this level, up to stageCount
		while (offset < bytes.length - 1) {
			switch (bytes[offset++]) {
				case 'm':
					i++;
					Scene scene = new Scene(this);
					offset = scene.load(bytes, offset);
					output += "|" + scene.headerText;
					stage = scene;
					if (i == stageCount) {
						// The break only leaves the switch, so the -1 marker is checked after it
						// to end the loop.
						i = -1;// prevent loading of next section
						break;
					}
			}
			if (i == -1) break;
		}
		// prepare Jitter offset
		jitterX = -scrollX % 32 - 16;
		jitterY = -scrollY % 32 - 16;
		bytes = null;
		return output;
	}

	public String loadLevel(int level, int stage) {
		byte bytes[] = null;
		String title = "";
		if (level > 0) {
			// For level 3 the title comes from "3.gtf" and the data from "3.glf".
			String filename = level + ".glf";
			// read level title from the matching .gtf file
			title = GameUtils.bytesToString(GameUtils.readResource(filename.substring(0, filename.indexOf(".glf")) + ".gtf", canvas.midlet));
			bytes = GameUtils.readResource(filename, canvas.midlet);
		} else {
			// Level 0 or below reads record -level. Its first two bytes are a little-endian title
			// length, followed by the title and then the level data, which is copied into its own
			// array.
			bytes = GameUtils.readRecord(-level);
			int namelen = GameUtils.toUnsigned(bytes[0]) + GameUtils.toUnsigned(bytes[1]) * 256;
			byte[] name = new byte[namelen];
			System.arraycopy(bytes, 2, name, 0, namelen);
			title = GameUtils.bytesToString(name);
			byte[] temp = bytes;
			bytes = new byte[temp.length - namelen - 2];
			System.arraycopy(temp, 2 + namelen, bytes, 0, temp.length - namelen - 2);
			temp = null;
		}
		return load(title, bytes, stage);
	}

	public void update() {
		stage.update();
	}
}
