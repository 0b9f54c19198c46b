/*
 * Walks each main-menu entry in name order from a single start on the menu. Every test but the
 * last leaves the game back on the menu, state 5, for the next one.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, from the main menu and back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void menu() throws Exception {
		Game.toMenu();
	}

	@Test
	public void test1_cursorCyclesAndSkipsContinueWithNoLevelReached() throws Exception {
		// With maxLevel 0, CONTINUE at index 1 is skipped. DOWN from 0 lands on 2, two UPs go 2 to
		// 0 and then wrap to 5, and DOWN from 5 wraps to 0.
		assertEquals(0, Game.i("menuCursor"));
		Game.tap(Game.DOWN);
		assertEquals(2, Game.i("menuCursor"));
		Game.tap(Game.UP);
		Game.tap(Game.UP);
		assertEquals(5, Game.i("menuCursor"));
		Game.tap(Game.DOWN);
		assertEquals(0, Game.i("menuCursor"));
	}

	@Test
	public void test2_optionsToggleSoundAndMessages() throws Exception {
		// The first FIRE flips sound. After DOWN, FIRE turns messages off, so they started on, and
		// FIRE again turns them back on.
		Game.choose(2, 8);
		boolean sound = Game.b("soundEnabled");
		Game.tap(Game.FIRE);
		assertEquals(!sound, Game.b("soundEnabled"));
		Game.tap(Game.DOWN);
		Game.tap(Game.FIRE);
		assertFalse(Game.b("messagesEnabled"));
		Game.tap(Game.FIRE);
		assertTrue(Game.b("messagesEnabled"));
		Game.tap(Game.LEFT_SOFT);
		Game.waitState(5);
	}

	@Test
	public void test3_recordsShowEachReachedLevelFloorNegativeScores() throws Exception {
		Game.set("maxLevel", 2);
		// The array is changed in place. After the records screen, level 1's -5 reads 0, while 700
		// is kept.
		int[] best = (int[])Game.get("bestScores");
		best[0] = 700;
		best[1] = -5;
		Game.choose(3, 23);
		Game.sleep(10 * Game.FRAME);
		assertEquals(0, best[1]);
		assertEquals(700, best[0]);
		Game.tap(Game.LEFT_SOFT);
		Game.waitState(5);
		// maxLevel goes back to 0 so CONTINUE is skipped again for the tests after this one.
		Game.set("maxLevel", 0);
	}

	@Test
	public void test4_creditsScrollWithFireShowTheVersionAndReturn() throws Exception {
		assertTrue(((String[])Game.get("strings"))[28].contains("1.0.0"));
		Game.choose(4, 6);
		Game.tap(Game.FIRE);
		// FIRE in the credits sets shakeTimer to 0x40, which is 64.
		assertEquals(0x40, Game.i("shakeTimer"));
		Game.tap(Game.LEFT_SOFT);
		Game.waitState(5);
	}

	@Test
	public void test5_exitAsksAndNoReturnsToTheMenu() throws Exception {
		Game.choose(5, 30);
		assertEquals(30, Game.i("messageId"));
		// LEFT_SOFT answers no, so the MIDlet keeps running; StartExitTest answers yes with
		// RIGHT_SOFT.
		Game.tap(Game.LEFT_SOFT);
		Game.waitState(5);
		assertTrue(Game.b("running"));
	}

	@Test
	public void test6_newGameAsksTheDifficultyThenLoadsLevelZero() throws Exception {
		Game.choose(0, 21);
		Game.tap(Game.DOWN);
		Game.tap(Game.FIRE);
		// Either state is accepted, because loading may already be over when first polled.
		Game.waitFor("level 0 loading", 5000, () -> Game.i("state") == 10 || Game.i("state") == 11);
		assertEquals(0, Game.i("level"));
		assertEquals(1, Game.i("difficulty"));
		Game.waitState(11);
	}
}
