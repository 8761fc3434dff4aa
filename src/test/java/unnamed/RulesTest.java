/*
 * Exercises the game's rules for level loading, collision, enemy steering, quests, stage end and
 * campaign order by calling the game classes directly on the canvas of the running MIDlet, which
 * is reached through the Emulator helpers. Most tests get that canvas through game() or scene(),
 * and their assertions then read state the game code changed: the canvas state, Level.textBuffer
 * and GameUtils.wrapMode. Every byte array is built by hand, with two-byte numbers written low
 * byte first.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The rules the jobs rest on, run on the game's own classes inside the started MIDlet. */
public class RulesTest {
	/**
	 * Returns the canvas after toMenu(), with GameCanvas.pendingLoad set to 1 first; the rule
	 * tests start from here.
	 */
	static GameCanvas game() {
		toMenu();
		GameCanvas.pendingLoad = 1;
		return canvas();
	}

	/** A map 400x300 with no objects, the given number of stages and a last byte that reads as 'm'. */
	static byte[] stages(int count) {
		// The length is the 9-byte header, 15 bytes per stage and one closing byte, so three
		// stages give 9 + 45 + 1 = 55 bytes.
		byte[] b = new byte[9 + count * 15 + 1];
		// The header pairs are low byte first: 144 + 1*256 = 400 wide and 44 + 256 = 300 high,
		// then 1, 2, 3 become the background colour 0x010203.
		System.arraycopy(new byte[] { 9, 0, (byte) 144, 1, 44, 1, 1, 2, 3 }, 0, b, 0, 9);
		for (int s = 0; s < count; s++)
			System.arraycopy(new byte[] { 'm', 15, 0, 'p', 2, (byte) 200, 0, (byte) 150, 0, 100, 0, (byte) (s + 1), 1, 5, 0 }, 0, b, 9 + s * 15, 15);
		b[b.length - 1] = 'm';
		return b;
	}

	@Test
	public void levelLoadReadsHeaderAndStopsAtTheRequestedOrLastStage() {
		Level level = new Level(game());
		String title = "Map\r\nH1\r\nB1\r\nF1\r\nH2\r\nB2\r\nF2\r\nH3\r\nB3\r\nF3";
		// The title text comes in groups of three lines per stage after the map name, and only the
		// first line of each group is returned; asking for stage 2 stops after H2.
		assertEquals("Map|H1|H2", level.load(title, stages(3), 2));
		assertEquals(400, level.mapWidth);
		assertEquals(300, level.mapHeight);
		assertEquals(0x010203, level.backgroundColor);
		assertEquals("H2", level.stage.headerText);
		assertEquals(2 + 256, level.stage.hud.limit);
		level = new Level(canvas());
		// Requesting stage 5 of a three-stage map ends at the last stage, H3.
		assertEquals("Map|H1|H2|H3", level.load(title, stages(3), 5));
		assertEquals("H3", level.stage.headerText);
	}

	@Test
	public void shippedLevelHoldsObjectsUnitsWaypointsAndQuests() {
		Level level = new Level(game());
		assertEquals("Desert Flats|Stage 1: Air patrol|Stage 2: Ground strike", level.loadLevel(1, 2));
		assertEquals(4, level.objects.size());
		assertEquals(64, ((Sprite) level.objects.elementAt(0)).width);
		assertEquals(32, ((Sprite) level.objects.elementAt(1)).width);
		Scene s = level.stage;
		assertEquals(3, s.sprites.size());
		assertEquals(2, s.tasks.size());
		assertEquals(0x04, s.hud.actor.flags);
		ActorSlot truck = null;
		// The truck is looked up by id 2 because the test does not assume the slot order.
		for (int i = 0; i < 3; i++)
			if (((ActorSlot) s.sprites.elementAt(i)).id == 2) truck = (ActorSlot) s.sprites.elementAt(i);
		assertEquals(16, truck.slotFlags);
		// The slot and its sprite point at each other through link.
		assertSame(truck, truck.sprite.link);
		assertEquals(2, truck.waypoints.size());
		assertEquals(420, ((Waypoint) truck.waypoints.elementAt(0)).x);
		assertEquals(300, ((Waypoint) truck.waypoints.elementAt(0)).y);
	}

	@Test
	public void collidesComparesSquareBoxesRaisedByAltitude() {
		GameCanvas c = game();
		// b differs from a only by 115 against 100 in one position argument, a gap of 15 between
		// 20-wide actors.
		Actor a = new Actor(c, 1, 4, 1, 2, 100, 100, 100, 20, 20, "a", 0);
		Actor b = new Actor(c, 1, 4, 2, 2, 100, 115, 100, 20, 20, "a", 0);
		assertTrue(GameUtils.collides(a, b));
		assertTrue(GameUtils.collides(b, a));
		// A gap of 16 separates them, and collides gives the same answer in either argument order.
		b.originX = 116;
		b.x = 116;
		assertFalse(GameUtils.collides(a, b));
		assertFalse(GameUtils.collides(b, a));
		b.x = 100;
		// With b back on a's position, a jumpTimer of 15 still overlaps and 16 does not, the same
		// bound as the horizontal gap.
		b.jumpTimer = 15;
		assertTrue(GameUtils.collides(a, b));
		b.jumpTimer = 16;
		assertFalse(GameUtils.collides(a, b));
	}

	@Test
	public void enemiesTurnTheShortWayTowardAWaypointStraightAboveOrBelow() {
		GameCanvas c = game();
		c.session = new Level(c);
		c.session.mapWidth = c.session.mapHeight = 480;
		// heading, waypoint offset on Y, heading after one step
		int[][] turns = { { 135, 60, 180 }, { 180, 60, 225 }, { 225, 60, 270 }, { 45, 60, 0 }, { 180, -60, 135 } };
		for (int i = 0; i < turns.length; i++) {
			Enemy e = new Enemy(c, 4, 2, 1, 2, 100, 100, 100, 23, 23, "b", 1, turns[i][0], true);
			// The new slot becomes e.link, which the next line reads.
			new ActorSlot(c, 1, e).waypoints = new java.util.Vector();
			e.link.waypoints.addElement(new Waypoint(e.originX, e.originY + turns[i][1]));
			e.updateAI();
			assertEquals("from " + turns[i][0], turns[i][2], e.heading);
		}
	}

	static Scene scene(int kind) {
		GameCanvas c = game();
		Scene s = new Scene(new Level(c));
		for (int id = 1; id < 4; id++)
			s.sprites.addElement(new ActorSlot(c, id, new Enemy(c, 4, 2, 1, 2, 100, 0, 0, 23, 23, "b", 1, 0, false)));
		Level.textBuffer = "Quest text";
		Quest q = new Quest(s);
		// The bytes after the quest kind, 2, 1, 2, mark the slots with ids 1 and 2 as targets and
		// leave id 3 alone; parse returns the next offset, 5.
		assertEquals(5, q.parse(new byte[] { 5, (byte) kind, 2, 1, 2 }, 0));
		s.tasks.addElement(q);
		// State 4 is the value the quest tests expect to stay unchanged unless a quest fails or
		// the stage ends.
		c.state = 4;
		return s;
	}

	static ActorSlot at(Scene s, int i) {
		return (ActorSlot) s.sprites.elementAt(i);
	}

	@Test
	public void checkStateWaitsForQuestsThenTheExitThenEndsTheStage() {
		Scene s = scene(1);
		// An unfinished quest keeps checkState at 0.
		assertEquals(0, s.checkState());
		((Quest) s.tasks.elementAt(0)).finished = true;
		s.complete = true;
		// With the quests done and complete set, the result is 1 while canSkip is false and the
		// state stays 4; with canSkip it is 2 and the state becomes 8.
		assertEquals(1, s.checkState());
		assertEquals(4, canvas().state);
		s.canSkip = true;
		assertEquals(2, s.checkState());
		assertEquals(8, canvas().state);
		s.tasks.removeAllElements();
		s.complete = false;
		canvas().state = 4;
		// No quests and complete false also gives 2.
		assertEquals(2, s.checkState());
	}

	@Test
	public void destroyQuestsFinishWhenTheirLastTargetIsRemoved() {
		for (int kind = 1; kind <= 2; kind++) {
			Scene s = scene(kind);
			Quest q = (Quest) s.tasks.elementAt(0);
			// parse copied the kind into the targets' slotFlags; the third slot is not a target.
			assertEquals(kind, at(s, 0).slotFlags);
			assertEquals(0, at(s, 2).slotFlags);
			s.onSpriteRemoved(at(s, 0));
			assertFalse(q.finished);
			s.onSpriteRemoved(at(s, 2));
			assertFalse(q.finished);
			// Only removing the last remaining target finishes the quest, and the state stays 4.
			s.onSpriteRemoved(at(s, 1));
			assertTrue(q.finished);
			assertEquals(4, canvas().state);
		}
	}

	@Test
	public void protectAndEscortQuestsFailWhenATargetIsLost() {
		Scene s = scene(4);
		// Kind 4 counts as finished from the start; a collision between its targets changes
		// nothing, but removing one sets state 32, and so does losing a kind 8 target.
		assertTrue(((Quest) s.tasks.elementAt(0)).finished);
		s.onCollision(at(s, 0).sprite, at(s, 1).sprite);
		assertEquals(4, canvas().state);
		s.onSpriteRemoved(at(s, 1));
		assertEquals(32, canvas().state);
		s = scene(8);
		s.onSpriteRemoved(at(s, 0));
		assertEquals(32, canvas().state);
	}

	@Test
	public void meetingQuestsFinishOrFailWhenBothTargetsCollide() {
		Scene s = scene(8);
		Quest q = (Quest) s.tasks.elementAt(0);
		assertFalse(q.finished);
		// Kind 8 finishes only when its two targets collide, not when a target meets the third
		// slot.
		s.onCollision(at(s, 0).sprite, at(s, 2).sprite);
		assertFalse(q.finished);
		s.onCollision(at(s, 0).sprite, at(s, 1).sprite);
		assertTrue(q.finished);
		s = scene(16);
		q = (Quest) s.tasks.elementAt(0);
		// For kind 16 the same collision sets state 32, while removing a target finishes the
		// quest.
		s.onCollision(at(s, 1).sprite, at(s, 0).sprite);
		assertEquals(32, canvas().state);
		s = scene(16);
		q = (Quest) s.tasks.elementAt(0);
		s.onSpriteRemoved(at(s, 0));
		assertTrue(q.finished);
	}

	@Test
	public void readStateClampsTheViewToTheMapExceptForTheWrappingType() {
		Level level = new Level(game());
		level.mapWidth = level.mapHeight = 480;
		Scene s = new Scene(level);
		int cx = GameCanvas.screenWidth / 2 - 12, cy = GameCanvas.screenHeight / 2 - 12;
		// The 11 bytes are the type, x and y low byte first, two more pairs, then missiles and
		// bombs; type 3 at 10,10 clamps the scroll to 0.
		assertEquals(11, s.hud.readState(new byte[] { 3, 10, 0, 10, 0, 100, 0, 100, 0, 1, 2 }, 0));
		assertEquals(0, level.scrollX);
		assertEquals(0, level.scrollY);
		assertFalse(GameUtils.wrapMode);
		assertEquals(1, s.hud.missiles);
		assertEquals(2, s.hud.bombs);
		// x = 214 + 256 = 470 clamps to the far edge, 480 minus the screen size.
		s.hud.readState(new byte[] { 3, (byte) 214, 1, (byte) 214, 1, 100, 0, 100, 0, 1, 2 }, 0);
		assertEquals(480 - GameCanvas.screenWidth, level.scrollX);
		assertEquals(480 - GameCanvas.screenHeight, level.scrollY);
		// At 200 the view centres on the point, less the 12 folded into cx.
		s.hud.readState(new byte[] { 3, (byte) 200, 0, (byte) 200, 0, 100, 0, 100, 0, 1, 2 }, 0);
		assertEquals(200 - cx, level.scrollX);
		// Type 1 sets wrapMode and skips clamping, so 10 - cx is kept as it is.
		s.hud.readState(new byte[] { 1, 10, 0, 10, 0, 100, 0, 100, 0, 1, 2 }, 0);
		assertEquals(10 - cx, level.scrollX);
		assertEquals(10 - cy, level.scrollY);
		assertTrue(GameUtils.wrapMode);
	}

	@Test
	public void nextStageAndLevelFollowTheCampaignToItsEnd() {
		MenuScreen menu = (MenuScreen) toMenu();
		// Level 1 stage 1 leads to level 1 stage 2, level 1 stage 2 leads to level 2 stage 1, and
		// level 2 stage 1 returns 0 for both, the end of the campaign.
		assertEquals(1, menu.nextLevel(1, 1));
		assertEquals(2, menu.nextStage(1, 1));
		assertEquals(2, menu.nextLevel(1, 2));
		assertEquals(1, menu.nextStage(1, 2));
		assertEquals(0, menu.nextLevel(2, 1));
		assertEquals(0, menu.nextStage(2, 1));
	}
}
