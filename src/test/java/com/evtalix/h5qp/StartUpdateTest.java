/*
 * Runs the start-up flow against the local GameServer: fetching the config, copying the bundled
 * files, checking the lobby file list and updating the lobby before the game page loads. Most
 * tests change the server's config, files or broken paths before launch, then check the loading
 * texts the harness recorded, the files on disk under gamePath, the URL the game web view loaded,
 * and which resources the server was asked for. resourcesFetched drains the server's request log,
 * so each call sees only fetches made since the previous one. read and write are shared with other
 * tests.
 */
package com.evtalix.h5qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.net.HttpHandler;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

/** Start-up, config and lobby update. */
public class StartUpdateTest extends AppHarness {

	@Test
	public void firstStartCopiesTheBundleUpdatesTheLobbyAndEntersTheGame() throws IOException {
		// The list gets an entry whose path leads out of gamePath; the last check makes sure it is
		// never written there.
		server.put(GameServer.LOBBY, "../outside.txt", "", "outside");
		MainWebView main = startMain();

		assertEquals("file://" + main.gamePath + "index.html", url(main.webView));
		// assertInOrder lets other texts appear between these, but each must come after the one
		// before it.
		assertInOrder(text(main, "initing") + "...", text(main, "check_update") + "...", text(main, "get_config") + "...",
				text(main, "download_update") + "...(0%)", text(main, "download_update") + "...(100.0%)",
				text(main, "merge_res") + "...", text(main, "update_success") + "...");
		assertEquals("<html>lobby 2</html>", read(main.gamePath + "index.html"));
		assertEquals("var lobby = 2;", read(main.gamePath + "js/lobby.js"));
		// bundled files not on the list are deleted; the update's own files are kept
		assertFalse(new File(main.gamePath + "loading_h.html").exists());
		// These update files are expected to survive the cleanup of bundled files that the list
		// does not name.
		for (String kept : new String[]{"copy.txt", "config.cnf", "filelist.tdf", "files.txt.ver", "section.txt"}) {
			assertTrue(kept, new File(main.gamePath + kept).exists());
		}
		// games not downloaded yet are left out, and so are list paths outside gamePath
		assertFalse(server.requested.contains("/res/lobby/games/fish/index.html"));
		assertFalse(new File(main.filePath + "/outside.txt").exists());
	}

	@Test
	public void aSecondStartChecksEveryFileAndFetchesOnlyOneChangedOnDisk() throws IOException {
		MainWebView first = startMain();
		texts.clear();
		server.requested.clear();
		MainWebView second = startMain();
		// With nothing changed, the second start reports check_complete and fetches no resource.
		assertTrue(texts.contains(text(second, "check_complete") + "..."));
		assertTrue(resourcesFetched().isEmpty());

		// same size, other content: the MD5 tells it apart
		write(first.gamePath + "js/lobby.js", "var lobby = 9;");
		startMain();
		assertEquals(List.of("/res/lobby/js/lobby.js"), resourcesFetched());
		assertEquals("var lobby = 2;", read(first.gamePath + "js/lobby.js"));
	}

	@Test
	public void aNewVersionOnTheServerFetchesOnlyWhatChanged() throws IOException {
		MainWebView first = startMain();
		server.put(GameServer.LOBBY, "js/lobby.js", "", "var lobby = 3;");
		server.requested.clear();
		startMain();
		assertEquals(List.of("/res/lobby/js/lobby.js"), resourcesFetched());
		assertEquals("var lobby = 3;", read(first.gamePath + "js/lobby.js"));
		// The local version file ends up holding the server's current lobby version.
		assertEquals(server.version(GameServer.LOBBY), read(first.gamePath + "files.txt.ver"));
	}

	@Test
	public void aDownloadedFileWhoseMd5DiffersFromTheListFails() throws IOException {
		File local = File.createTempFile("lobby", ".js");
		List<Integer> answers = new ArrayList<>();
		DownLoadQue que = new DownLoadQue(new HttpHandler() {
			public void handleMessage(android.os.Message msg) { answers.add(msg.what); }
		}, "main/lobby", 2, true);
		// 14 is the byte length of the served "var lobby = 2;"; the MD5 is of "other", so the
		// downloaded file cannot match it.
		que.AddTask(GameServer.BASE + "/res/lobby/js/lobby.js", "js/lobby.js", local.getPath(), GameServer.md5("other".getBytes()), 14);
		que.Start();
		// The wait ends on message 2 or 3; the mismatch must give 3 and leave no file behind.
		waitFor("the queue's end", () -> answers.contains(3) || answers.contains(2));
		assertTrue(answers.contains(3));
		assertFalse(local.exists());
	}

	@Test
	public void aServerErrorShowsItsTextAndStops() throws InterruptedException {
		server.config.put("errorFlag", 1);
		server.config.put("msg", "服务器维护中");
		MainWebView main = launch();
		waitFor("the server's text", () -> !texts.isEmpty() && texts.get(texts.size() - 1).contains("服务器维护中"));
		// After the error text, a further 1.5 s and a drained looper still leave the game web view
		// unset, so start-up has stopped.
		Thread.sleep(1500);
		idle();
		assertNull(main.webView);
	}

	@Test
	public void aRequiredAppUpdateShowsTheDialogThatOpensTheAppUrl() {
		// downloadApp true makes the app ask for a new version and open its URL in place of
		// loading the game.
		server.config.put("downloadApp", true);
		MainWebView main = launch();
		waitFor("the new-version dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(GameServer.BASE + "/app.apk", view.getDataString());
		assertNull(main.webView);
	}

	@Test
	public void anOnlineGameLoadsTheGameUrl() {
		// With local false the game is loaded from the server URL, not from gamePath.
		server.config.put("local", false);
		MainWebView main = startMain();
		assertEquals(GameServer.BASE + "/res/lobby/index.html", url(main.webView));
		assertTrue(texts.contains(text(main, "entering_game") + "..."));
	}

	@Test
	public void withoutResourceUpdatesTheBundledGameIsEnteredAtOnce() {
		// With updateRes false no resource is fetched and the bundled game loads from gamePath.
		server.config.put("updateRes", false);
		MainWebView main = startMain();
		assertTrue(texts.contains(text(main, "entering_game") + "..."));
		assertTrue(resourcesFetched().isEmpty());
		assertEquals("file://" + main.gamePath + "index.html", url(main.webView));
	}

	@Test
	public void anUnreachableServerIsAskedAgainUntilItAnswers() throws IOException {
		// The server is stopped before launch, so the config request fails until it is started
		// again.
		server.stop();
		MainWebView main = launch();
		waitFor("cant_link", () -> texts.contains(text(main, "cant_link") + "..."));
		server.start();
		waitFor("the game page", () -> main.webView != null && url(main.webView) != null);
	}

	@Test
	public void aFailedDownloadIsTriedAgainThreeSecondsLater() {
		// Requests for this path fail until the set is cleared, so the first update ends in
		// update_fail.
		server.broken.add("/res/lobby/js/lobby.js");
		MainWebView main = launch();
		waitFor("update_fail", () -> texts.contains(text(main, "update_fail") + "..."));
		long failedAt = System.currentTimeMillis();
		server.broken.clear();
		waitFor("the game page", () -> main.webView != null && url(main.webView) != null);
		// The retry must come at least about 3 s after the failure; 2900 leaves a little room for
		// timing.
		assertTrue(System.currentTimeMillis() - failedAt >= 2900);
	}

	@Test
	public void theConfigFromGetConfigUrlIsSavedToLocalConfig() {
		server.config.put("updateRes", false);
		MainWebView main = startMain();
		// localConfig may be written after the page loads, so the test waits for the file first.
		waitFor("localConfig", () -> new File(main.localConfig).exists());
		assertEquals("lobby", JSON.parseObject(read(main.localConfig)).getString("gameName"));
	}

	@Test
	public void anSslErrorOnTheGamePageIsShownAndNeverGoesOn() {
		MainWebView main = startMain();
		// Counters for proceed and cancel across both dialog buttons.
		int[] answers = new int[2];
		SslErrorHandler handler = new SslErrorHandler() {
			public void proceed() { answers[0]++; }
			public void cancel() { answers[1]++; }
		};
		for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			main.webView.getWebViewClient().onReceivedSslError(main.webView, handler, expired());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// The error has primary error 1, and the dialog text begins with the
			// expired-certificate message.
			assertTrue(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("The certificate has expired."));
			dialog.getButton(button).performClick();
			idle();
		}
		assertEquals(0, answers[0]);
		// Over the two clicks, proceed is never called and cancel is called exactly once.
		assertEquals(1, answers[1]);
	}

	private static SslError expired() {
		return new SslError() {
			public android.net.http.SslCertificate getCertificate() { return null; }
			public boolean addError(int error) { return false; }
			public boolean hasError(int error) { return error == 1; }
			public int getPrimaryError() { return 1; }
			public String getUrl() { return GameServer.BASE; }
		};
	}

	/** The lobby files fetched since the log was cleared (lists left out). */
	private List<String> resourcesFetched() {
		List<String> fetched = new ArrayList<>();
		// The server adds to requested from its own threads, so the list is read while holding its
		// lock.
		synchronized (server.requested) {
			for (String path : server.requested) {
				// The version and list files are fetched on every check, so they are left out to
				// show only real resource fetches.
				if (path.startsWith("/res/lobby/") && !path.matches(".*/(filelist.tdf|files.txt.ver|section.txt)")) fetched.add(path);
			}
		}
		server.requested.clear();
		return fetched;
	}

	/**
	 * Each expected text is looked for after the previous match; if texts is [a, x, b] then a is
	 * found at 0, at becomes 1, and b is found one place later.
	 */
	private void assertInOrder(String... expected) {
		int at = 0;
		for (String e : expected) {
			int i = texts.subList(at, texts.size()).indexOf(e);
			assertTrue(e + " in order in " + texts, i >= 0);
			at += i + 1;
		}
	}

	/**
	 * Reads a file as UTF-8 and turns any IOException into an AssertionError so tests fail with
	 * the cause.
	 */
	static String read(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static void write(String path, String text) throws IOException {
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
