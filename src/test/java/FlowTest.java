/*
 * Plays one game session through pause, options in play, restart, exit, game over, the key code's
 * level list and finishing a level, running the tests in name order. Each test starts in the state
 * the one before it left, so reordering or skipping a test changes the next one's starting point.
 * Game sends keys, reads canvas fields by reflection, and waitState blocks until the canvas
 * reaches a state number.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause menu, options in play, game over, the key code's level list and finishing a level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {

	/**
	 * Runs once for the class: the main menu, then a new game at difficulty 0 until play starts.
	 */
	@BeforeClass
	public static void levelZero() throws Exception {
		Game.toMenu();
		Game.newGame(0);
	}

	/**
	 * The canvas field now minus totalTime; test1 expects it to grow by far less than a 3-second
	 * pause.
	 */
	static long playTime(){
		return ((Number)Game.get("now")).longValue() - ((Number)Game.get("totalTime")).longValue();
	}

	static void resume() throws Exception {
		// Item 0 of the pause menu leads back to state 11, the state newGame waits for when play
		// starts.
		Game.choose(0, 11);
	}

	@Test
	public void test1_pauseDoesNotCountOnTheClock() throws Exception {
		Game.sleep(10 * Game.FRAME);
		Game.pause();
		long played = playTime();
		Game.sleep(3000);
		resume();
		Game.sleep(2 * Game.FRAME);
		// The 1500 ms bound leaves room for frame timing but would fail if the 3000 ms pause had
		// been counted.
		assertTrue(playTime() - played < 1500);
	}

	@Test
	public void test2_hidingTheCanvasPauses() throws Exception {
		Display display = Display.getDisplay(Game.midlet);
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("other"));
		// Showing another screen puts the canvas into state 12, the one pause waits for, and it
		// stays there after the canvas comes back.
		Game.waitState(12);
		display.setCurrent(canvas);
		Game.sleep(3 * Game.FRAME);
		assertEquals(12, Game.i("state"));
		resume();
	}

	@Test
	public void test3_optionsInPlayToggleSoundAndReturnToThePauseMenu() throws Exception {
		Game.pause();
		Game.choose(1, 8);
		boolean sound = Game.b("soundEnabled");
		Game.tap(Game.FIRE);
		assertEquals(!sound, Game.b("soundEnabled"));
		Game.tap(Game.LEFT_SOFT);
		Game.waitState(12);
	}

	@Test
	public void test4_restartAsksAndReloadsTheLevel() throws Exception {
		// The pause menu is still open from test3: item 2 asks with message 89, left soft returns
		// to the menu, and right soft reloads the level through state 10 into play.
		Game.choose(2, 30);
		assertEquals(89, Game.i("messageId"));
		Game.tap(Game.LEFT_SOFT);
		Game.waitState(12);
		Game.choose(2, 30);
		Game.tap(Game.RIGHT_SOFT);
		Game.waitState(10);
		Game.waitState(11);
	}

	@Test
	public void test5_exitFromThePauseMenuAsks() throws Exception {
		Game.pause();
		Game.choose(4, 30);
		assertEquals(30, Game.i("messageId"));
		Game.tap(Game.LEFT_SOFT);
		Game.waitState(12);
		resume();
	}

	@Test
	public void test6_gameOverLeftSoftKeyReturnsToTheMenu() throws Exception {
		LevelZeroTest.toHall();
		Game.walkTo(150);
		Game.waitFor("game over", 30000, () -> Game.i("state") == 13);
		Game.sleep(3 * Game.FRAME);
		Game.tap(Game.LEFT_SOFT);
		Game.waitState(5);
		assertNull(Game.hero());
	}

	@Test
	public void test7_messagesOffShowNoHintsAndDoubleNineFinishesTheLevel() throws Exception {
		// Starts from the main menu left by test6; options item 2, then the second entry switches
		// messages off.
		Game.choose(2, 8);
		Game.tap(Game.DOWN);
		Game.tap(Game.FIRE);
		assertFalse(Game.b("messagesEnabled"));
		Game.tap(Game.LEFT_SOFT);
		Game.waitState(5);
		Game.keyCode();
		assertTrue(Game.b("unlocked"));
		Game.newGame(0);
		Game.press(Game.RIGHT);
		Game.waitFor("the landing", 5000, () -> Game.heroY() == 215);
		Game.walkTo(60);
		// The hint trigger that holds the hero stays armed, and no band is drawn.
		assertEquals(0, Game.intOf(Game.object(9), "state"));
		assertFalse(Game.b("messageBand"));
		// Two presses of 9 within the repeat window end the level, raising level and maxLevel to
		// 1.
		Game.doubleTap(Game.KEY_9);
		Game.waitState(18);
		assertEquals(1, Game.i("level"));
		assertEquals(1, Game.i("maxLevel"));
	}

	@Test
	public void test8_quitAsksThenContinueOffersTheReachedLevelAndNineOpensAll() throws Exception {
		Game.sleep(15 * Game.FRAME);
		// Down on the level-end screen goes on into play of level 1.
		Game.tap(Game.DOWN);
		Game.waitState(11);
		Game.pause();
		Game.choose(3, 30);
		assertEquals(90, Game.i("messageId"));
		Game.tap(Game.RIGHT_SOFT);
		Game.waitState(5);
		Game.choose(1, 17);
		Game.select(1);
		Game.tap(Game.DOWN);
		assertEquals(0, Game.i("menuCursor"));
		// Nine on the level list raises maxLevel to 7, so item 6 can then be selected.
		Game.tap(Game.KEY_9);
		assertEquals(7, Game.i("maxLevel"));
		Game.select(6);
	}
}
