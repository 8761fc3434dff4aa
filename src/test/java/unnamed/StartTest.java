/*
 * Starts the MIDlet in the emulator, presses one key on the splash and waits until the menu is
 * current, checking the phase, slide and screen-state fields before and after, and the menu's four
 * entries.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstKeyOnSplashGrowsTheLoadingBarAndBringsUpTheMenu() {
		Emulator.start();
		assertEquals(1, Emulator.midlet.screenState);
		assertEquals(0, Emulator.midlet.phase);
		Emulator.key(53);
		Emulator.waitFor("the menu", new Emulator.Check() { public boolean ok() { return Emulator.current() instanceof MenuScreen; } });
		assertEquals(2, Emulator.midlet.phase);
		assertTrue(Emulator.midlet.slideX > 0);
		assertEquals(0, Emulator.midlet.screenState);
		assertEquals("[New game][Settings][Download level][Exit]", Emulator.entries((MenuScreen) Emulator.current()));
	}
}
