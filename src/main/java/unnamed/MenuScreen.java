package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The game's menu. Its labels and messages are the lines of menu.gtf, read in the same form as a
 * level's .gtf. The entries are rebuilt by every show, so each selection maps to an action kept
 * in actions: 1 resume, 2 new game, 3 continue, 4 settings, 5 download level, 6 exit; each
 * action's label is the text line of the same number.
 */
public class MenuScreen extends List implements CommandListener, Runnable {
	public static String textBuffer;
	private static String[] texts;
	private static final int TEXT_LINES = 22;
	// Record 5 is one of those that GameUtils.clearRecords creates and nothing else uses.
	private static final int DOWNLOAD_RECORD = 5;

	private GameCanvas game;
	private int[] actions = new int[6];
	private List settings;
	private TextBox address;
	private HttpDownloader downloader = new HttpDownloader();
	private Command ok, back;

	/**
	 * loadTexts reads menu.gtf into textBuffer and splits it into the text lines.
	 */
	public MenuScreen(GameCanvas game, boolean loadTexts) {
		super("", List.IMPLICIT);
		this.game = game;
		if (loadTexts) {
			textBuffer = GameUtils.bytesToString(GameUtils.readResource("menu.gtf", game.midlet));
			texts = new String[TEXT_LINES];
			for (int i = 0; i < TEXT_LINES; i++) texts[i] = GameUtils.nextLine();
			GameUtils.lastMessage = texts[7];
		}
		setTitle(texts[0]);
		ok = new Command(texts[14], Command.OK, 1);
		back = new Command(texts[13], Command.BACK, 1);
		setCommandListener(this);
	}

	public static String text(int line, GameCanvas game) {
		return texts[line];
	}

	/**
	 * ready offers Resume; closing, after the final message, leaves out Resume and Continue.
	 */
	public void show(boolean ready, boolean closing) {
		deleteAll();
		int n = 0;
		if (ready && !closing) actions[n++] = 1;
		actions[n++] = 2;
		// Progress is the 3 bytes that GameCanvas.onLevelEnd writes to record 4.
		byte[] rec = GameUtils.readRecord(4);
		if (!closing && rec != null && rec.length == 3) actions[n++] = 3;
		actions[n++] = 4;
		actions[n++] = 5;
		actions[n++] = 6;
		for (int i = 0; i < n; i++) append(texts[actions[i]], null);
		Display.getDisplay(game.midlet).setCurrent(this);
	}

	public void release() {
		deleteAll();
		settings = null;
		address = null;
	}

	/**
	 * The level that follows the given stage: the same level while it has more stages, else the
	 * next level if its .glf exists, else 0.
	 */
	public int nextLevel(int level, int stage) {
		if (stage < stageCount(level)) return level;
		return exists(level + 1) ? level + 1 : 0;
	}

	/**
	 * The stage that follows the given one, 1 in the next level, or 0 at the campaign's end.
	 */
	public int nextStage(int level, int stage) {
		if (stage < stageCount(level)) return stage + 1;
		return exists(level + 1) ? 1 : 0;
	}

	private boolean exists(int level) {
		return GameUtils.readResource(level + ".glf", game.midlet).length > 0;
	}

	private int stageCount(int level) {
		if (!exists(level)) return 0;
		// Stage 0 never matches, so every stage is read; loadLevel adds "|" and a header for each.
		String names = new Level(game).loadLevel(level, 0);
		int count = 0;
		for (int i = names.indexOf('|'); i >= 0; i = names.indexOf('|', i + 1)) count++;
		return count;
	}

	public void commandAction(Command c, Displayable d) {
		Display display = Display.getDisplay(game.midlet);
		if (d == settings) {
			boolean[] flags = new boolean[4];
			settings.getSelectedFlags(flags);
			GameUtils.soundOn = flags[0];
			GameUtils.vibrationOn = flags[1];
			GameUtils.tiledBackground = flags[2];
			GameUtils.shadowsOn = flags[3];
			GameUtils.saveSettings();
			display.setCurrent(this);
		} else if (d == address) {
			if (c.getCommandType() == Command.BACK) display.setCurrent(this);
			// Connector.open("") would throw past the downloader, so an empty address stays.
			else if (address.getString().length() > 0) {
				downloader.setUrl(address.getString());
				// The menu waits, titled as downloading, while the level comes in.
				setTitle(texts[17]);
				display.setCurrent(this);
				new Thread(downloader).start();
				new Thread(this).start();
			}
		} else if (getSelectedIndex() >= 0) {
			switch (actions[getSelectedIndex()]) {
			case 1:
				game.resumeMenu();
				break;
			case 2:
				game.startLevel(1, 1, true, 1);
				break;
			case 3:
				byte[] rec = GameUtils.readRecord(4);
				game.startLevel(rec[0], rec[2], true, 1);
				break;
			case 4:
				settings = new List(texts[4], List.MULTIPLE);
				for (int i = 9; i < 13; i++) settings.append(texts[i], null);
				settings.setSelectedFlags(new boolean[] { GameUtils.soundOn, GameUtils.vibrationOn,
						GameUtils.tiledBackground, GameUtils.shadowsOn });
				settings.addCommand(ok);
				settings.setCommandListener(this);
				display.setCurrent(settings);
				break;
			case 5:
				address = new TextBox(texts[15], "", 256, TextField.URL);
				address.addCommand(ok);
				address.addCommand(back);
				address.setCommandListener(this);
				display.setCurrent(address);
				break;
			case 6:
				game.midlet.exitApp();
				break;
			}
		}
	}

	/**
	 * Waits for the download off the event thread, then keeps the level in DOWNLOAD_RECORD and
	 * plays it once (mode 0), or shows the failure text.
	 */
	public void run() {
		while (!downloader.finished) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		setTitle(texts[0]);
		if (downloader.failed || downloader.data == null) {
			Display.getDisplay(game.midlet).setCurrent(new Alert(null, texts[16], null, AlertType.ERROR), this);
		} else {
			GameUtils.writeRecord(DOWNLOAD_RECORD, downloader.data);
			game.startLevel(-DOWNLOAD_RECORD, 1, true, 0);
		}
	}
}
