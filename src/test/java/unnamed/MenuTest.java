/*
 * Checks the menu's actions on the running MIDlet: leaving play with # and resuming, Continue
 * after a restart, settings kept in the record store, and Exit. background renders the game canvas
 * off screen and reads one pixel, so the effect of the tiled-background setting can be compared.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu's jobs, driven through the real MIDlet; a restart reopens it on the same record store. */
public class MenuTest {
	@Test
	public void poundReturnsToTheMenuAndResumeGoesOnWhereItStopped() {
		final Scene s = newGame();
		key(-1);
		key(35);
		waitFor("menu", new Check() { public boolean ok() { return current() instanceof MenuScreen; } });
		assertFalse(canvas().running);
		int y = s.hud.actor.originY, limit = s.hud.limit;
		// The actor's position is unchanged after the wait, so the stage does not move while the
		// menu shows.
		sleep(300);
		assertEquals(y, s.hud.actor.originY);
		choose("Resume");
		assertSame(canvas(), current());
		assertSame(s, canvas().session.stage);
		final int stopped = y;
		waitFor("moving on", new Check() { public boolean ok() { return s.hud.actor.originY != stopped; } });
		assertEquals(4, canvas().state);
		// The time limit counts down again once play resumes.
		assertTrue(s.hud.limit < limit);
	}

	@Test
	public void finishedStageIsOfferedAsContinueAfterARestart() {
		newGame();
		slot(1).sprite.kill();
		slot(2).sprite.kill();
		// Progress is written as the 3-byte record 4 when the stage ends, and that record is what
		// makes Continue appear.
		waitFor("stage 2", new Check() { public boolean ok() { return GameUtils.readRecord(4).length == 3; } });
		toMenu();
		restart();
		toMenu();
		choose("Continue");
		waitFor("stage 2", new Check() { public boolean ok() { return canvas().state == 1 && canvas().session.stage != null && canvas().running; } });
		assertEquals("Stage 2: Ground strike", canvas().session.stage.headerText);
	}

	static int background() {
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		canvas().paint(image.getGraphics());
		int[] rgb = new int[1];
		// Reads the pixel at (1,1); the mask drops the alpha byte.
		image.getRGB(rgb, 0, 1, 1, 1, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void settingsAreShownAsTheyStandAndComeBackAfterARestart() {
		newGame();
		assertEquals(0x3c5032, background());
		toMenu();
		choose("Settings");
		List settings = (List) current();
		boolean[] flags = new boolean[4];
		settings.getSelectedFlags(flags);
		assertArrayEquals(new boolean[] { true, true, true, true }, flags);
		// Index 2 is the tiled-background option.
		settings.setSelectedIndex(2, false);
		display().commandAction(new Command("OK", Command.OK, 1), settings);
		waitFor("menu", new Check() { public boolean ok() { return current() instanceof MenuScreen; } });
		// Setting the field in memory means the false seen after the restart can only come from
		// the saved settings.
		GameUtils.tiledBackground = true;
		restart();
		assertFalse(GameUtils.tiledBackground);
		assertTrue(GameUtils.soundOn);
		newGame();
		// Without the tiled background the level's background colour fills the screen.
		assertEquals(0x2a4a2a, background());
	}

	@Test
	public void exitClosesTheMidlet() {
		toMenu();
		choose("Exit");
		waitFor("exit", new Check() { public boolean ok() { return MIDletBridge.getMIDletContext(midlet) == null; } });
		// Restarts so that later tests find a running MIDlet.
		restart();
	}
}
