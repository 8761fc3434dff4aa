/*
 * Drives the menu's Download level entry against a local HTTP server that serves a level file read
 * from stubs/levels. It checks that a downloaded level is stored, played once and followed by the
 * menu. It also checks that an empty address, a missing file and a stopped server each end back at
 * the menu. serve starts the server, download types an address into the menu's text box and
 * confirms it, and downloadAndWaitForTheLevel waits until the level's stage header shows.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Download level from the menu, against the level server stand-in served on 127.0.0.1. */
public class DownloadTest {
	static HttpServer serve() throws Exception {
		final byte[] level = Files.readAllBytes(Paths.get("stubs/levels/bonus.lvl"));
		// Port 0 lets the system pick a free port, which callers read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				boolean found = path.equals("/bonus.lvl") || path.equals("/long.lvl");
				// long.lvl is the same level padded past 5000 bytes.
				byte[] body = path.equals("/long.lvl") ? java.util.Arrays.copyOf(level, 6000) : level;
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				if (found) out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	static void download(String address) {
		toMenu();
		choose("Download level");
		TextBox box = (TextBox) current();
		box.setString(address);
		// The OK command reaches MenuScreen.commandAction with the text box as the displayable,
		// and that starts the download threads.
		display().commandAction(new Command("OK", Command.OK, 1), box);
	}

	static void downloadAndWaitForTheLevel(HttpServer server, String file) {
		download("http://127.0.0.1:" + server.getAddress().getPort() + file);
		waitFor("the downloaded level", new Check() { public boolean ok() {
			return canvas().running && canvas().state == 1 && canvas().session.stage != null && "Bonus: Canyon run".equals(canvas().session.stage.headerText); } });
	}

	@Test
	public void downloadedLevelIsPlayedOnceAndReturnsToTheMenu() throws Exception {
		HttpServer server = serve();
		try {
			downloadAndWaitForTheLevel(server, "/long.lvl");
			// The whole 6000-byte body lands in record 5, past the 5000-byte mark.
			assertEquals(6000, GameUtils.readRecord(5).length);
			downloadAndWaitForTheLevel(server, "/bonus.lvl");
		} finally {
			server.stop(0);
		}
		assertEquals("Bonus Canyon", canvas().session.mapName);
		play();
		slot(1).sprite.kill();
		slot(2).sprite.kill();
		waitFor("complete", new Check() { public boolean ok() { return canvas().state == 8; } });
		key(53);
		key(53);
		waitFor("menu", new Check() { public boolean ok() { return current() instanceof MenuScreen; } });
		// A downloaded level is played once: after its two completion messages the menu comes back
		// without Resume as its first entry.
		assertTrue(entries((MenuScreen) current()).startsWith("[New game]"));
	}

	@Test
	public void failedDownloadShowsTheFailureTextThenTheMenu() throws Exception {
		// An empty address starts nothing, so the text box is still showing after the wait.
		download("");
		sleep(300);
		assertTrue(current() instanceof TextBox);
		display().commandAction(new Command("Back", Command.BACK, 1), current());
		HttpServer server = serve();
		String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.lvl";
		// This address is used only after the server has stopped, so the connection itself fails.
		String stopped = "http://127.0.0.1:" + server.getAddress().getPort() + "/bonus.lvl";
		try {
			download(missing);
			waitFor("failure", new Check() { public boolean ok() { return current() instanceof Alert; } });
			assertEquals("The level could not be downloaded.", ((Alert) current()).getString());
			// The alert was shown with the menu as its next screen, so dismissing it returns
			// there.
			display().commandAction(Alert.DISMISS_COMMAND, current());
			waitFor("menu", new Check() { public boolean ok() { return current() instanceof MenuScreen; } });
		} finally {
			server.stop(0);
		}
		download(stopped);
		waitFor("failure", new Check() { public boolean ok() { return current() instanceof Alert; } });
		display().commandAction(Alert.DISMISS_COMMAND, current());
		waitFor("menu", new Check() { public boolean ok() { return current() instanceof MenuScreen; } });
	}
}
