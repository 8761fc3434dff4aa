package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import AS.GameMIDlet;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode and hands keys and menu choices to it
 * through the emulator's display, as the device would.
 */
public class Emulator {
	public static GameMIDlet midlet;

	/** Starts the MIDlet once per test JVM and waits for its splash. */
	public static synchronized void start() {
		if (midlet != null) return;
		new Thread() {
			public void run() {
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "AS.GameMIDlet" });
			}
		}.start();
		waitFor("the splash", new Check() { public boolean ok() { return GameUtils.midlet != null && GameUtils.midlet.canvas != null && current() == GameUtils.midlet.canvas; } });
		midlet = GameUtils.midlet;
	}

	/** Starts the MIDlet again in the same emulator and record store, as a player reopening it. */
	public static void restart() {
		midlet.destroyApp(true);
		GameMIDlet.started = false;
		GameUtils.midlet = null;
		midlet = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("the restarted splash", new Check() { public boolean ok() { return GameUtils.midlet != null && GameUtils.midlet.canvas != null && current() == GameUtils.midlet.canvas; } });
		midlet = GameUtils.midlet;
	}

	public static GameCanvas canvas() {
		return midlet.canvas;
	}

	static DisplayAccess display() {
		MIDletContext context = MIDletBridge.getMIDletContext(GameUtils.midlet);
		return context == null ? null : context.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display() == null ? null : display().getCurrent();
	}

	public static void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
		sleep(60);
	}

	/** The first key on the splash brings up the menu; # leaves play for it. */
	public static List toMenu() {
		start();
		if (midlet.phase == 0) key(53);
		// Skips any message on the way, then leaves play with #.
		waitFor("the menu", new Check() { public boolean ok() {
			if (canvas().running) key(canvas().state == 4 ? 35 : canvas().state == 2 ? -5 : 53);
			return current() instanceof MenuScreen;
		} });
		return (List) current();
	}

	/** Selects the menu entry with this label and fires it. */
	public static void choose(String label) {
		final List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				waitFor("leaving the menu", new Check() { public boolean ok() { return current() != list; } });
				return;
			}
		}
		throw new AssertionError("no menu entry " + label + " in " + entries(list));
	}

	public static String entries(List list) {
		String s = "";
		for (int i = 0; i < list.size(); i++) s += "[" + list.getString(i) + "]";
		return s;
	}

	/** New game from the menu, waiting until the stage plays (state 4), skipping its texts. */
	public static Scene newGame() {
		toMenu();
		choose("New game");
		return play();
	}

	/** Plays the given stage through the menu's Continue, as stored progress. */
	public static Scene continueAt(int level, int stage) {
		toMenu();
		GameUtils.writeRecord(4, new byte[] { (byte) level, 0, (byte) stage });
		canvas().showMenu();
		choose("Continue");
		return play();
	}

	public static Enemy player() {
		return canvas().session.stage.hud.actor;
	}

	public static ActorSlot slot(int id) {
		java.util.Vector v = canvas().session.stage.sprites;
		for (int i = 0; i < v.size(); i++)
			if (((ActorSlot) v.elementAt(i)).id == id) return (ActorSlot) v.elementAt(i);
		return null;
	}

	public static Scene play() {
		waitFor("the stage header", new Check() { public boolean ok() { return canvas().running && canvas().state == 1 && midlet.screenState == 0; } });
		key(53);
		key(-5);
		waitFor("play", new Check() { public boolean ok() { return canvas().state == 4; } });
		return canvas().session.stage;
	}

	public interface Check {
		boolean ok();
	}

	public static void waitFor(String what, Check check) {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
