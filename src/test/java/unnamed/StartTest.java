package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstKeyOnSplashGrowsBarAndShowsMenu() {
		Emulator.start();
		assertEquals(1, Emulator.midlet.screenState);
		assertEquals(0, Emulator.midlet.phase);
		Emulator.key(53);
		Emulator.waitFor("phase", new Emulator.Check() { public boolean ok() { return Emulator.midlet.phase == 2; } });
		assertTrue(Emulator.midlet.slideX > 0);
		Emulator.waitFor("menu", new Emulator.Check() { public boolean ok() { return Emulator.current() instanceof MenuScreen; } });
		assertEquals("[New game][Settings][Download level][Exit]", Emulator.entries(Emulator.toMenu()));
		Scene s = Emulator.newGame();
		assertNotNull(s);
	}
}
