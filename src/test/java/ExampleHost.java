/*
 * Reads the Lua file as UTF-8 text, runs it to the end in one JUnit test under Robolectric, then
 * tells the runtime's listeners that the app is exiting.
 */
import android.app.Activity;

import com.ansca.corona.CoronaRuntime;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part for the example app: starts the Solar2D stand-in runtime on an activity whose
 * assets are example/, runs the script that -Dlua names (example/main.lua where none is named) and
 * the tasks that it queues. Run it with mvn -q test -Dtest=ExampleHost.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	@Test
	public void run() throws Exception {
		String script = System.getProperty("lua", "example/main.lua");
		CoronaRuntime runtime = new CoronaRuntime(Robolectric.buildActivity(Activity.class).setup().get());
		// start returns only after the script and every task queued meanwhile have run, including
		// tasks queued by tasks; the path also serves as the chunk name in Lua error messages.
		runtime.start(new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8), script);
		runtime.exit();
	}
}
