/*
 * Plays level 0 a second time as one ordered story. The key code is entered on the menu,
 * LevelZeroTest.toHall walks the hero to the lit hall, and each later test starts from the
 * position, game state and objects that the one before left. NAME_ASCENDING and the test01 to
 * test09 prefixes keep that order, so renaming a test or running one alone breaks the chain.
 * Progress is read by polling game fields with timeouts, and fixed holds or sleeps are used only
 * where a fixed span is itself checked.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 with the key code entered, from the lower floor up to the exit: each test goes on from
 * where the one before left the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelZeroClimbTest {

	/**
	 * Runs once for the whole class, so only test01 starts from the menu and no later test is
	 * reset.
	 */
	@BeforeClass
	public static void menu() throws Exception {
		Game.toMenu();
	}

	@Test
	public void test01_keyCodeOnTheMenuUnlocks() throws Exception {
		Game.keyCode();
		assertTrue(Game.b("unlocked"));
		assertTrue(Game.b("bonusActive"));
		// test02 relies on this call having started level 0, because toHall begins from the
		// level's first position.
		Game.newGame(0);
	}

	@Test
	public void test02_unlockedHeroCrossesTheLitHallAndHitsDoNotKill() throws Exception {
		LevelZeroTest.toHall();
		Game.walkTo(244);
		// The alarm has shaken the screen, yet hitPoints is still the full 9 that LevelZeroTest
		// starts with.
		assertTrue(Game.i("shakeTimer") > 0);
		assertEquals(9, Game.intOf(Game.hero(), "hitPoints"));
	}

	@Test
	public void test03_ladderAttackHoldsTheHeroUntilFireThenTheGuardFalls() throws Exception {
		// The guard is captured once so that the lambdas below keep polling that same actor.
		Object guard = Game.object(7);
		Game.press(Game.UP);
		Game.waitFor("the hint to grab", 15000, () -> Game.i("messageIndex") == 24);
		Game.release(Game.UP);
		// Once message 24 shows, holding UP for five more ticks must leave heroY unchanged: the
		// hint holds the hero until FIRE.
		int y = Game.heroY();
		Game.hold(Game.UP, 5);
		assertEquals(y, Game.heroY());
		Game.tap(Game.FIRE);
		// Either the hero reaching state 14 or the guard reaching state 19 counts as the attack
		// having begun.
		Game.waitFor("the attack", 3000, () -> Game.heroState() == 14 || Game.intOf(guard, "state") == 19);
		Game.waitFor("the guard's fall", 10000, () -> Game.intOf(guard, "state") == 11);
		// posY carries 8 fractional bits, so shifting right by 8 gives pixels. For example, 55040
		// >> 8 is 215, the lower floor that LevelZeroTest's landing also waits for.
		assertEquals(215, Game.intOf(guard, "posY") >> 8);
	}

	@Test
	public void test04_checkpointIsStoredOnTouch() throws Exception {
		Game.press(Game.UP);
		// UP stays down through the whole climb and is let go only once the hero stands (state 0)
		// at y 103, the floor the checkpoint is on.
		Game.waitFor("the top of the ladder", 15000, () -> Game.heroY() == 103 && Game.heroState() == 0);
		Game.release(Game.UP);
		Game.walkTo(230);
		Game.waitFor("the checkpoint", 3000, () -> Game.i("messageIndex") == 62);
		// The checkpoint uses the same fixed point: 228 << 8 is 58368 and 103 << 8 is 26368.
		// test07 expects these back as heroX 228 and heroY 103.
		assertEquals(228 << 8, Game.i("checkpointX"));
		assertEquals(103 << 8, Game.i("checkpointY"));
	}

	@Test
	public void test05_cutSceneShowsThePickupThenTheWaterRises() throws Exception {
		Game.press(Game.LEFT);
		// LEFT stays down until the game reaches state 20, the cut-scene.
		Game.waitFor("the cut-scene", 5000, () -> Game.i("state") == 20);
		Game.release(Game.LEFT);
		Game.waitFor("the camera on the pickup's page", 3000, () -> Game.i("cameraX") < 128);
		Game.waitState(11);
		// The water is found through lastSpawn once play resumes. Its type 11 and message 85 are
		// checked next.
		Game.waitFor("the water", 3000, () -> Game.of(null, "lastSpawn") != null);
		Object water = Game.of(null, "lastSpawn");
		assertEquals(11, Game.intOf(water, "type"));
		assertEquals(85, Game.i("messageIndex"));
		int y = Game.intOf(water, "posY");
		// Ten frames later its posY must be smaller, that is, higher up: the water is rising.
		Game.sleep(10 * Game.FRAME);
		assertTrue(Game.intOf(water, "posY") < y);
	}

	@Test
	public void test06_fallIntoTheHoleKills() throws Exception {
		Game.press(Game.LEFT);
		// State 23 is the same falling state that LevelZeroTest waits for when the hero steps off
		// the ledge.
		Game.waitFor("the fall", 10000, () -> Game.heroState() == 23);
		Game.release(Game.LEFT);
		Game.waitFor("game over", 10000, () -> Game.i("state") == 13);
	}

	@Test
	public void test07_continueStartsFromTheCheckpointAsSaved() throws Exception {
		Game.sleep(3 * Game.FRAME);
		Game.tap(Game.RIGHT_SOFT);
		Game.waitState(11);
		// The hero returns at the checkpoint stored in test04, still facing left and still armed
		// (isBoss), as toHall's walk past the gun left him.
		assertEquals(228, Game.heroX());
		assertEquals(103, Game.heroY());
		assertTrue((Boolean)Game.of(Game.hero(), "facingLeft"));
		assertTrue((Boolean)Game.of(Game.hero(), "isBoss"));
		Game.waitFor("the objects", 3000, () -> Game.object(0) != null);
		// Guard 7, felled in test03, must stay gone: either its slot is empty or the object in it
		// is inactive.
		assertTrue(Game.object(7) == null || !(Boolean)Game.of(Game.object(7), "active"));
	}

	@Test
	public void test08_heroClimbsAwayFromTheWaterThawsTheExitAndLeaves() throws Exception {
		Game.press(Game.LEFT);
		Game.waitFor("the cut-scene again", 5000, () -> Game.i("state") == 20);
		Game.release(Game.LEFT);
		Game.waitState(11);
		Game.walkTo(186);
		Game.press(Game.UP);
		// y 47 is the top floor, reached only when the hero is also standing.
		Game.waitFor("the top floor", 15000, () -> Game.heroY() == 47 && Game.heroState() == 0);
		Game.release(Game.UP);
		Game.sleep(20 * Game.FRAME);
		assertFalse((Boolean)Game.of(null, "nearPlayer"));
		Object exit = Game.object(0);
		// The exit in slot 0 stays frozen until the hero walks to x 98 and fires.
		assertTrue((Boolean)Game.of(exit, "frozen"));
		Game.walkTo(98);
		Game.tap(Game.FIRE);
		Game.waitFor("the exit thawed", 5000, () -> !(Boolean)Game.of(exit, "frozen"));
		Game.press(Game.LEFT);
		Game.waitFor("the score screen", 10000, () -> Game.i("state") == 18);
		Game.release(Game.LEFT);
	}

	@Test
	public void test09_scoreIsKeptAndAnyKeyGoesOnThroughTheLevelListToTheNextLevel() throws Exception {
		Game.sleep(15 * Game.FRAME);
		// Finishing level 0 stored a positive best score in slot 0 and raised maxLevel to 1.
		assertTrue(((int[])Game.get("bestScores"))[0] > 0);
		assertEquals(1, Game.i("maxLevel"));
		// DOWN stands for any key here. The game passes to state 10 with level 1 chosen and the
		// menu cursor on it.
		Game.tap(Game.DOWN);
		Game.waitState(10);
		assertEquals(1, Game.i("level"));
		assertEquals(1, Game.i("menuCursor"));
	}
}
