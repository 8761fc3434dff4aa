/*
 * Plays the bundled levels through the real MIDlet with key presses, covering briefing, steering,
 * altitude, weapons, pause, enemy pursuit, sounds, failure and retry, and the ends of stages,
 * levels and the campaign. waitState polls the canvas state. The tests use 1 for a stage header, 2
 * for the briefing, 4 for play, 8 for completion, 16 for the next message, 32 for failure and 64
 * for the final text. header also checks the shown stage's header line, and finishStage chains
 * these states for a stage's end.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The jobs of play, each driven through the real MIDlet from the menu. */
public class PlayTest {
	static void waitState(final int state) {
		waitFor("state " + state, new Check() { public boolean ok() { return canvas().state == state; } });
	}

	static boolean header(String text) {
		Scene s = canvas().session.stage;
		return canvas().running && canvas().state == 1 && s != null && text.equals(s.headerText);
	}

	@Test
	public void newGameShowsHeaderThenNumberedBriefingAndFireSkipsToPlay() {
		toMenu();
		choose("New game");
		waitFor("header", new Check() { public boolean ok() { return canvas().running && canvas().state == 1; } });
		// texts[7] of menu.gtf becomes lastMessage when the menu loads its texts.
		assertEquals("Loading...", GameUtils.lastMessage);
		assertEquals("Stage 1: Air patrol", canvas().session.stage.headerText);
		key(53);
		waitState(2);
		String text = canvas().session.stage.fullText;
		assertTrue(text, text.startsWith("Enemy raiders"));
		// The briefing lists quest 2 before quest 1.
		assertTrue(text, text.indexOf("2.Keep the outpost unit alive.") < text.indexOf("1.Destroy the enemy helicopter and tank."));
		key(-5);
		waitState(4);
	}

	@Test
	public void flyingPlayerTurnsAcceleratesAndWrapsRoundTheMap() {
		final Enemy p = newGame().hud.actor;
		key(-4);
		// Key -4 turns to 135, and -3 turns back 45 degrees to 90.
		assertEquals(135, p.heading);
		key(-3);
		assertEquals(90, p.heading);
		key(-1);
		key(-1);
		// Two presses of -1 bring the speed to 4, and -2 later takes it down to 2.
		assertEquals(4, p.speed);
		// Heading 90 moves up; type 1 wraps from the top edge to the bottom.
		waitFor("wrap", new Check() { public boolean ok() { return p.originY > 300; } });
		assertTrue(canvas().session.scrollY > 200);
		key(-2);
		assertEquals(2, p.speed);
	}

	@Test
	public void drivingPlayerBacksUpAndWallsPushItBack() {
		final Enemy p = continueAt(1, 2).hud.actor;
		key(-2);
		// Backing up gives a speed of -1, and the tank's originY grows.
		assertEquals(-1, p.speed);
		final int y = p.originY;
		waitFor("backing", new Check() { public boolean ok() { return p.originY > y + 5; } });
		key(-1);
		key(-1);
		assertEquals(1, p.speed);
		// The wall block at (200,120) is 64 high, so the tank driving up stops below y 184.
		waitFor("the wall", new Check() { public boolean ok() { return p.originY < 200; } });
		sleep(2000);
		// One pixel of slack is allowed under the wall's bottom edge at 184.
		assertTrue("at " + p.originY, p.originY + p.offsetY >= 183);
	}

	@Test
	public void viewScrollsWithPlayerAndStopsAtTheMapEdge() {
		final Scene s = continueAt(2, 1);
		final Enemy p = s.hud.actor;
		// Puts map y 140 at 12 pixels above the middle of the screen; with a 200-pixel screen,
		// scrollY would be 52.
		assertEquals(140 - (GameCanvas.screenHeight / 2 - 12), s.game.scrollY);
		key(-1);
		key(-1);
		key(-1);
		waitFor("top edge", new Check() { public boolean ok() { return p.originY <= p.jumpTimer + 3; } });
		sleep(300);
		int y = p.originY;
		sleep(300);
		assertEquals(0, s.game.scrollY);
		// At the top edge both the view and the player stop, and nothing wraps.
		assertEquals(y, p.originY);
	}

	@Test
	public void altitudeWeaponsPauseAndBackToMenu() {
		final Scene s = newGame();
		final Enemy p = s.hud.actor;
		// A flying player starts raised to 10; 9 climbs to 15 at most and 7 comes down by 5.
		assertEquals(10, p.jumpTimer);
		key(57);
		key(57);
		waitFor("climb", new Check() { public boolean ok() { return p.jumpTimer == 15; } });
		key(55);
		key(55);
		waitFor("descend", new Check() { public boolean ok() { return p.jumpTimer == 5; } });
		int shots = s.sprites.size();
		key(-5);
		// Firing adds one sprite to the stage's list.
		assertEquals(shots + 1, s.sprites.size());
		assertEquals(1, s.hud.weapon);
		sleep(300);
		key(49);
		// Key 1 fires a missile, leaving 4, and sets weapon 2.
		assertEquals(4, s.hud.missiles);
		assertEquals(2, s.hud.weapon);
		sleep(300);
		key(51);
		assertEquals(4, s.hud.bombs);
		assertEquals(3, s.hud.weapon);
		key(48);
		assertTrue(GameUtils.paused);
		int limit = s.hud.limit;
		sleep(300);
		// While paused, the time limit does not count down.
		assertEquals(limit, s.hud.limit);
		key(48);
		assertFalse(GameUtils.paused);
		key(35);
		waitFor("menu", new Check() { public boolean ok() { return current() instanceof MenuScreen; } });
		// Leaving a running stage offers Resume first.
		assertTrue(entries((MenuScreen) current()).startsWith("[Resume][New game]"));
	}

	@Test
	public void enemyFindsChasesAndShootsThePlayerAndRammingItPaysScore() {
		final Scene s = newGame();
		final Enemy p = s.hud.actor;
		final ActorSlot heli = slot(1);
		// Moves the player and the view to where the helicopter will find it.
		p.originX = 200;
		p.originY = 200;
		s.game.scrollX = 140;
		s.game.scrollY = 120;
		waitFor("target", new Check() { public boolean ok() { return heli.target == p; } });
		waitFor("chase", new Check() { public boolean ok() { return heli.sprite.originX < 290; } });
		waitFor("hit", new Check() { public boolean ok() { return p.hp < 1500; } });
		int hp = p.hp;
		p.originX = heli.sprite.originX;
		p.originY = heli.sprite.originY;
		waitFor("kill", new Check() { public boolean ok() { return heli.sprite.dead; } });
		// The contact follows Actor.collideWith: a helicopter with hp and maxHp 200 scores 200/10
		// = 20 and takes 200 from the player's hp.
		assertEquals(20, canvas().score);
		assertEquals(hp - 200, p.hp);
	}

	@Test
	public void soundsPlayOnlyWithTheSoundSetting() throws Exception {
		// currentTrack is private and static, so it is read by reflection with a null instance.
		final java.lang.reflect.Field track = SoundPlayer.class.getDeclaredField("currentTrack");
		track.setAccessible(true);
		newGame();
		track.setInt(null, 0);
		GameUtils.soundOn = false;
		canvas().setSoundIndex(2);
		sleep(200);
		// With sound off, the request leaves the track at 0.
		assertEquals(0, track.getInt(null));
		GameUtils.soundOn = true;
		canvas().setSoundIndex(2);
		waitFor("track 2", new Check() { public boolean ok() { try { return track.getInt(null) == 2; } catch (Exception e) { return false; } } });
	}

	@Test
	public void timeRunningOutFailsAndRetriesWithTheStartingScore() {
		final Scene s = newGame();
		assertEquals(0, canvas().scoreSnapshot);
		canvas().score = 70;
		// A limit of 2 makes time run out almost at once.
		s.hud.limit = 2;
		waitState(32);
		assertTrue(s.title.indexOf("Time is up!") > 0);
		waitFor("retry", new Check() { public boolean ok() { return canvas().session.stage != s && canvas().state == 1; } });
		assertEquals(0, canvas().score);
		// The retry is a new stage, with the score back at the snapshot of 0 and a fresh limit of
		// 4000.
		assertEquals(4000, canvas().session.stage.hud.limit);
	}

	@Test
	public void playerDeathFailsAndRetries() {
		final Scene s = newGame();
		s.hud.actor.hp = 1;
		// With hp 1, the player dies at the helicopter's first contact.
		slot(1).sprite.originX = s.hud.actor.originX;
		slot(1).sprite.originY = s.hud.actor.originY;
		waitState(32);
		assertTrue(s.hud.actor.dead);
		key(53);
		waitFor("retry", new Check() { public boolean ok() { return canvas().session.stage != s && canvas().state == 1; } });
	}

	/**
	 * Destroys the stage's two targets, skips its messages to the next stage, and checks the stored
	 * progress and that the score gained the time left when the stage ended.
	 */
	static void finishStage(final String nextHeader, byte[] progress) {
		slot(1).sprite.kill();
		slot(2).sprite.kill();
		waitState(8);
		key(53);
		waitState(16);
		// The time left when the stage ended, read at state 16, is the expected score bonus.
		int expected = canvas().score + canvas().session.stage.hud.limit;
		key(53);
		waitFor(nextHeader, new Check() { public boolean ok() { return header(nextHeader); } });
		// Progress holds the next level, then 0, then the next stage.
		assertArrayEquals(progress, GameUtils.readRecord(4));
		assertEquals(expected, canvas().score);
	}

	@Test
	public void finishedQuestsLeadToTheNextStageAndLevelKeepingProgress() {
		newGame();
		finishStage("Stage 2: Ground strike", new byte[] { 1, 0, 2 });
		// A retry of the next stage starts from the score with the bonus.
		assertEquals(canvas().score, canvas().scoreSnapshot);
		play();
		// The truck is a target of kind 16: destroying it finishes that quest.
		finishStage("Stage 1: Escort", new byte[] { 2, 0, 1 });
		// Replaying level 1 keeps the further progress stored.
		newGame();
		// Stored progress stays at level 2 stage 1 when an earlier stage is finished again.
		finishStage("Stage 2: Ground strike", new byte[] { 2, 0, 1 });
	}

	@Test
	public void escortAndExitMarkerEndTheCampaignWithTheFinalTextAndClosingMenu() {
		final Scene s = continueAt(2, 1);
		// This stage is already marked complete when it starts.
		assertTrue(s.complete);
		ActorSlot convoy = slot(1), bridge = slot(2), exit = slot(4);
		convoy.sprite.originX = bridge.sprite.originX - 10;
		convoy.sprite.originY = bridge.sprite.originY;
		s.game.scrollX = 200;
		s.game.scrollY = 100;
		waitFor("escort", new Check() { public boolean ok() { return ((Quest) s.tasks.elementAt(0)).finished; } });
		sleep(300);
		// The escort quest alone does not end the stage; play goes on until the exit marker is
		// reached.
		assertEquals(4, canvas().state);
		s.hud.actor.originX = exit.sprite.originX;
		s.hud.actor.originY = exit.sprite.originY;
		waitState(8);
		key(53);
		key(53);
		waitState(64);
		key(53);
		waitFor("closing menu", new Check() { public boolean ok() { return current() instanceof MenuScreen; } });
		// After the final text, the closing menu has no Resume or Continue.
		assertEquals("[New game][Settings][Download level][Exit]", entries((MenuScreen) current()));
	}
}
