/*
 * Covers start-up and two ways of ending the MIDlet, in name order. test1 starts it and answers
 * the sound question (message 70). test2 answers yes to exit, then starts a fresh instance that
 * must load the records it saved. test3 destroys the app at the sound question and expects test2's
 * records to survive, so it depends on running after test2.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start-up sequence, and exiting with the records saved for the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest {

	@Test
	public void test1_startShowsSplashLoadingAndAsksForSound() throws Exception {
		Game.start();
		// State 1 or 26 is accepted as the start of loading.
		Game.waitFor("loading", 5000, () -> Game.i("state") == 1 || Game.i("state") == 26);
		Game.waitState(30);
		assertEquals(70, Game.i("messageId"));
		Game.tap(Game.RIGHT_SOFT);
		Game.waitState(5);
		assertTrue(Game.b("soundEnabled"));
		assertNotNull(((String[])Game.get("strings"))[34]);
	}

	@Test
	public void test2_exitYesSavesRecordsThatTheNextStartLoads() throws Exception {
		((int[])Game.get("bestScores"))[0] = 1234;
		Game.set("maxLevel", 1);
		Game.choose(5, 30);
		Game.tap(Game.RIGHT_SOFT);
		Game.waitFor("the MIDlet to end", 5000, () -> !Game.b("running"));
		Game.sleep(5 * Game.FRAME);

		Game.midlet = null;
		Game.toMenu();
		assertEquals(1234, ((int[])Game.get("bestScores"))[0]);
		assertEquals(1, Game.i("maxLevel"));
	}

	@Test
	public void test3_closingTheAppAtTheSoundQuestionKeepsTheRecords() throws Exception {
		Game.set("running", false);
		// The old instance has ended once the bridge no longer reports it as current.
		Game.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
		Game.midlet = null;
		Game.start();
		Game.waitState(30);
		// The phone closes the app before the records are loaded.
		MIDletBridge.getMIDletAccess(Game.midlet).destroyApp(true);
		Game.sleep(5 * Game.FRAME);

		Game.midlet = null;
		Game.toMenu();
		assertEquals(1234, ((int[])Game.get("bestScores"))[0]);
		assertEquals(1, Game.i("maxLevel"));
	}
}
