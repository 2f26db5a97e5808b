/*
 * Drives the plugin as a Lua app would. Before each test, startApp builds a new runtime and
 * defines db, events and on. Queued tasks run only after a chunk ends, so a test writes in one
 * chunk and asserts in the next. FirebaseApp and FirebaseDatabase keep static state, so data and
 * the online flag carry from one test to the next, and each test writes under its own top path.
 */
package plugin.firebaseDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.ansca.corona.CoronaRuntime;
import com.google.firebase.FirebaseApp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job of plugin.firebaseDatabase, as Lua run by the Solar2D stand-in runtime on the plugin that
 * require loads. Listeners record their events in the Lua table events; a later chunk asserts on them,
 * once the runtime has run the tasks that the plugin queued. The default FirebaseApp lives as long as
 * the process, so init's test, which starts it, runs before the others.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LuaLoaderTest {
	private CoronaRuntime runtime;

	/** An app whose assets hold no google-services.json. */
	public static class NoConfigActivity extends Activity {
		@Override
		public AssetManager getAssets() {
			return Resources.getSystem().getAssets();
		}
	}

	@Before
	public void startApp() {
		// Building a runtime also sets the activity that CoronaEnvironment reports, which is how
		// job02 changes the app that the plugin sees.
		runtime = new CoronaRuntime(Robolectric.buildActivity(Activity.class).setup().get());
		// on(name) makes a listener that keeps its latest event as events[name], overwriting any
		// earlier one.
		lua("db = require 'plugin.firebaseDatabase' events = {} function on(name) return function(e) events[name] = e end end");
	}

	private void lua(String... chunks) {
		// A failing Lua assert comes out of runtime.run as an exception, which fails the test; the
		// chunks after it are then not run.
		for (String chunk : chunks) {
			runtime.run(chunk, "test");
		}
	}

	private String printed(String... chunks) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The finally puts the real stream back even when a chunk throws, so output from later
		// tests is not swallowed.
		System.setOut(new PrintStream(printed, true));
		try {
			lua(chunks);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void job01_requireGivesTheNineFunctions() {
		// pairs sees every key, so the table must hold exactly nine functions and nothing else;
		// the last chunk checks that require cached this same table.
		lua("local n = 0 for name, f in pairs(db) do n = n + 1 assert(type(f) == 'function', name) end assert(n == 9)",
				"for _, name in ipairs{'init', 'set', 'update', 'delete', 'get', 'setOnline', 'setPersistenceEnabled', "
						+ "'startListener', 'stopListener'} do assert(db[name], name) end",
				"assert(package.loaded['plugin.firebaseDatabase'] == db)");
	}

	@Test
	public void job02_initStartsTheAppFromItsConfigOnce() {
		// This Lua state is new and has no db global, so the chunk below requires the plugin
		// itself.
		runtime = new CoronaRuntime(Robolectric.buildActivity(NoConfigActivity.class).setup().get());
		assertTrue(printed("require('plugin.firebaseDatabase').init()").contains("ERROR: could not find google-services.json"));
		assertTrue(FirebaseApp.getApps(null).isEmpty());

		startApp();
		lua("db.init()");
		assertEquals(1, FirebaseApp.getApps(null).size());
		// A second init must not start another app, which FirebaseApp.initializeApp here would
		// refuse by throwing; the set shows the database still works.
		lua("db.init() db.set('init/item', 'x', on('set'))", "assert(events.set.isError == false)");
		assertEquals(1, FirebaseApp.getApps(null).size());
	}

	@Test
	public void job03_setWritesEachKindOfValue() {
		// inner mixes the number key 2 with x, so it stays a map and reads back under the text key
		// '2'. set/gone is cleared by setting nil and must read as no data. The reads queued by
		// the loop are checked in the third chunk.
		lua("db.init()"
				+ " db.set('set/string', 'text', on('string')) db.set('set/number', 2.5, on('number'))"
				+ " db.set('set/boolean', true, on('boolean')) db.set('set/array', {'a', 'b'}, on('array'))"
				+ " db.set('set/keyed', {name = 'n', inner = {[2] = 'two', x = 1}}, on('keyed'))"
				+ " db.set('set/gone', 'x') db.set('set/gone', nil, on('gone'))",
				"for _, k in ipairs{'string', 'number', 'boolean', 'array', 'keyed', 'gone'} do"
						+ " assert(events[k].isError == false, k) db.get('set/' .. k, on(k .. 'Read')) end",
				"assert(events.stringRead.data == 'text' and events.numberRead.data == 2.5 and events.booleanRead.data == true)"
						+ " local a = events.arrayRead.data assert(#a == 2 and a[1] == 'a' and a[2] == 'b')"
						+ " local k = events.keyedRead.data assert(k.name == 'n' and k.inner['2'] == 'two' and k.inner.x == 1)"
						+ " assert(events.goneRead.data == nil and events.goneRead.error == 'no data')");
	}

	@Test
	public void job04_updateChangesOnlyTheListedChildren() {
		// keep is not listed in the update and must survive; the table value skipped must leave no
		// child behind.
		lua("db.init() db.set('update/item', {keep = 'k', change = 'old', count = 1})"
				+ " db.update('update/item', {change = 'new', count = 2, flag = true, skipped = {1}}, on('update'))",
				"assert(events.update.isError == false) db.get('update/item', on('read'))",
				"local d = events.read.data"
						+ " assert(d.keep == 'k' and d.change == 'new' and d.count == 2 and d.flag == true and d.skipped == nil)");
	}

	@Test
	public void job05_deleteRemovesTheValue() {
		// events.delete is still nil at the end of the first chunk, because its event reaches Lua
		// only when the queued tasks run after that chunk.
		lua("db.init() db.set('delete/item', 'x') db.delete('delete/item', on('delete')) db.get('delete/item', on('read'))"
				+ " assert(events.delete == nil)",
				"assert(events.delete.isError == false and events.delete.error == nil)"
						+ " assert(events.read.isError == true and events.read.error == 'no data' and events.read.data == nil)");
	}

	@Test
	public void job06_getOrdersFiltersAndLimits() {
		// Ages sort bob 20, dan 25, ann 30, cid 40. The last two are ann and cid; after 20 through
		// 30 keeps dan and ann; equal to 25 keeps dan; and by key, ann is first. Colors by value
		// run blue, green, red, so starting at 'c' and ending before 's' keeps green and red,
		// which come back as a list by index with red first. keys sorts the names because pairs
		// has no order.
		lua("db.init() db.set('get/people', {ann = {age = 30}, bob = {age = 20}, cid = {age = 40}, dan = {age = 25}})"
				+ " db.set('get/colors', {'red', 'green', 'blue'}) db.set('get/lists/tags', {'a', 'b'}) db.get('get/lists', on('lists'))"
				+ " db.get('get/people', on('oldestTwo'), {sort = 'byChild', sortChild = 'age', limitedToLast = 2})"
				+ " db.get('get/people', on('range'), {sort = 'byChild', sortChild = 'age', startingAfterValue = 20, endingAtValue = 30})"
				+ " db.get('get/people', on('equal'), {sort = 'byChild', sortChild = 'age', equalToValue = 25})"
				+ " db.get('get/people', on('firstKey'), {sort = 'byKey', limitedToFirst = 1})"
				+ " db.get('get/colors', on('colors'), {sort = 'byValue', startingAtValue = 'c', endingBeforeValue = 's'})"
				+ " db.get('get/missing', on('missing'))",
				"local function keys(name) local t = {} for k in pairs(events[name].data) do t[#t + 1] = k end"
						+ " table.sort(t) return table.concat(t, ',') end"
						+ " assert(keys('oldestTwo') == 'ann,cid', keys('oldestTwo')) assert(keys('range') == 'ann,dan', keys('range'))"
						+ " assert(keys('equal') == 'dan') assert(keys('firstKey') == 'ann')"
						+ " local c = events.colors.data assert(c[1] == 'red' and c[2] == 'green' and c[3] == nil)"
						+ " assert(events.lists.data.tags[2] == 'b') local m = events.missing assert(m.isError == true and m.error == 'no data' and m.data == nil)");
	}

	@Test
	public void job07_setOnlineHoldsWriteEventsWhileOffline() {
		// While offline, the read sees the write but the set's completion is held, so events.set
		// stays nil until setOnline(true) releases it. A failed assert before that call leaves the
		// shared database offline for the tests that follow.
		lua("db.init() db.setOnline(false) db.set('online/item', 'offline write', on('set')) db.get('online/item', on('read'))",
				"assert(events.set == nil) assert(events.read.data == 'offline write') db.setOnline(true)",
				"assert(events.set.isError == false)");
	}

	@Test
	public void job08_setPersistenceEnabledReachesTheDatabase() {
		// The db.get marks the database as used even when this test runs alone, so
		// setPersistenceEnabled(true) must fail inside pcall; a non-boolean argument only prints a
		// warning.
		String printed = printed("db.init() db.get('persistence', on('read'))"
				+ " ok, err = pcall(db.setPersistenceEnabled, true) db.setPersistenceEnabled('yes')");
		assertTrue(printed.contains("Warning: boolean not passed in"));
		lua("assert(not ok and tostring(err):find('setPersistenceEnabled'), tostring(err))");
	}

	@Test
	public void job09_startListenerHearsEachChange() {
		// byValue with limitedToLast 1 first yields {b = 2}. Setting a to 0 leaves that result
		// unchanged, so no event is sent. Adding c = 3 yields {c = 3}. That gives two events, the
		// second without b.
		lua("db.init() db.set('listen/scores', {a = 1, b = 2}) heard = {}"
				+ " db.startListener('listen/scores', function(e) heard[#heard + 1] = e.data end, {sort = 'byValue', limitedToLast = 1})",
				"db.set('listen/scores/a', 0)", "db.set('listen/scores/c', 3)",
				"assert(#heard == 2 and heard[1].b == 2 and heard[2].c == 3 and heard[2].b == nil, #heard) db.stopListener()",
				"db.set('listen/lists/tags', {'x', 'y'}) db.startListener('listen/lists', on('lists'))",
				"assert(events.lists.data.tags[2] == 'y') db.stopListener()");
	}

	@Test
	public void job10_stopListenerEndsTheEvents() {
		// The first event, for the empty path, is queued before stopListener runs and still
		// arrives; the later set must add none, and a second stop must not fail.
		lua("db.init() heard = {} db.startListener('stop/item', function(e) heard[#heard + 1] = e end)"
				+ " db.stopListener() db.set('stop/item', 'after') db.stopListener()",
				"assert(#heard == 1 and heard[1].error == 'no data')");
	}

	@Test
	public void numberKeysBecomeWholeNumberText() {
		// Lua numbers are doubles, yet key 7 must be stored as '7', not '7.0', and the update's
		// key 10 must become child '10' beside the kept a.
		lua("db.init() db.set('numbers/keyed', {[7] = 'seven', name = 'n'})"
				+ " db.set('numbers/updated', {a = 'kept'}) db.update('numbers/updated', {[10] = 'ten'})"
				+ " db.get('numbers/keyed', on('keyed')) db.get('numbers/updated', on('updated'))",
				"local k, u = events.keyed.data, events.updated.data"
						+ " assert(k['7'] == 'seven' and k.name == 'n') assert(u['10'] == 'ten' and u.a == 'kept')");
	}
}
