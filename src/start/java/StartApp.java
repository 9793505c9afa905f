import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtalix.h5qp.MainWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.GameServer;

/**
 * The start: the app in its host, Robolectric, as a device runs it (DynamicApplication, then the
 * launcher MainWebView), against the stand-in game server on this machine. It drives the main
 * looper, prints each loading text and progress the screen shows, and the URL the game loads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		GameServer server = new GameServer();
		// The server's lobby is newer than the one bundled in the app.
		server.put(GameServer.LOBBY, "index.html", "", new String(Files.readAllBytes(
				Paths.get("src/main/assets/release/index.html")), StandardCharsets.UTF_8).replace("lobby</div>", "lobby 1.1.2</div>"));
		server.put(GameServer.LOBBY, "games/fish/index.html", "fish", "<!DOCTYPE html><title>fish</title>");
		server.start();
		try {
			System.out.println("stand-in game server: " + GameServer.BASE);
			ActivityController<MainWebView> controller = Robolectric.buildActivity(MainWebView.class).create();
			MainWebView main = controller.get();
			final TextView text = main.findViewById(main.getResId("loading_txt", "id"));
			final ProgressBar bar = main.findViewById(main.getResId("loading_progressBar", "id"));
			text.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					System.out.println("loading: " + s + " [" + bar.getProgress() + "%]");
				}
			});
			controller.start().postCreate(null).resume().visible();
			long end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (main.webView != null) {
					ShadowWebView web = shadowOf((android.webkit.WebView) main.webView.getView());
					String url = web.getLastLoadedUrl();
					if (url != null) {
						// No page runs here: tell the app the page has loaded, as the web engine would.
						main.webView.getWebViewClient().onPageFinished(main.webView, url);
						shadowOf(Looper.getMainLooper()).idle();
						System.out.println("game page: " + url);
						return;
					}
				}
				Thread.sleep(20);
			}
			throw new AssertionError("the game page did not load within 60 s; last loading text: " + text.getText());
		} finally {
			server.stop();
		}
	}
}
