/*
 * Plays level 0 from a new easy game as one ordered chain, each test starting where the last left
 * the hero. Two static fields carry state between tests: the sleeping guard captured in test01,
 * and a TreeSet of hit points. test07 starts a daemon thread that fills that set until the game
 * reaches state 13, and test08 then compares the set after the hero dies. toHall repeats the route
 * of tests 02 to 05 in one call and is reused by test10 and by LevelZeroClimbTest.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 from a new game on the easy difficulty, along its lower floor: each test goes on from
 * where the one before left the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelZeroTest {

	@BeforeClass
	public static void menu() throws Exception {
		Game.toMenu();
	}

	@Test
	public void test01_newGameLoadsLevelZeroWithItsNameAndProgress() throws Exception {
		// FIRE with the cursor left on the first choice gives difficulty 0. MenuTest.test6 taps
		// DOWN first and gets 1.
		Game.choose(0, 21);
		Game.tap(Game.FIRE);
		Game.waitState(10);
		// Loading only has to reach 75 before play starts; a full 100 is not required.
		Game.waitFor("loading progress", 5000, () -> Game.i("progress") >= 75);
		Game.waitState(11);
		assertEquals(0, Game.i("level"));
		assertEquals(0, Game.i("difficulty"));
		// 12, 183 is the level's start, which test09 expects again after continuing without a
		// checkpoint.
		assertEquals(12, Game.heroX());
		assertEquals(183, Game.heroY());
		// Object slots are filled only after play starts, hence the wait. State 5 is the sleep
		// that test08 waits to end.
		Game.waitFor("the guards", 3000, () -> Game.object(6) != null);
		sleeper = Game.object(6);
		assertEquals(5, Game.intOf(sleeper, "state"));
	}

	/** the guard asleep in the lit hall */
	static Object sleeper;

	@Test
	public void test02_heroStepsOffTheLedgeAndSurvivesTheDrop() throws Exception {
		Game.press(Game.RIGHT);
		Game.waitFor("the step off", 5000, () -> Game.heroState() == 23);
		Game.release(Game.RIGHT);
		Game.waitFor("the landing", 5000, () -> Game.heroY() == 215 && Game.heroState() == 0);
		// The drop from y 183 to 215 costs nothing: the hero keeps all 9 hit points.
		assertEquals(9, Game.intOf(Game.hero(), "hitPoints"));
	}

	@Test
	public void test03_hintHoldsTheHeroUntilRight() throws Exception {
		assertEquals(15, Game.i("messageIndex"));
		// While the hint is up, maxX holds -48879 and five ticks of LEFT must not move the hero.
		// One RIGHT tap sets maxX back to 0.
		assertEquals(-48879, Game.intOf(Game.hero(), "maxX"));
		int x = Game.heroX();
		Game.hold(Game.LEFT, 5);
		assertEquals(x, Game.heroX());
		Game.tap(Game.RIGHT);
		assertEquals(0, Game.intOf(Game.hero(), "maxX"));
	}

	@Test
	public void test04_gunPickupArmsTheHeroWithItsHints() throws Exception {
		assertFalse((Boolean)Game.of(Game.hero(), "isBoss"));
		// Walking to x 52 picks up the gun. isBoss turns true and message 12 shows, and on easy,
		// message 13 follows it.
		Game.walkTo(52);
		Game.waitFor("the gun", 3000, () -> (Boolean)Game.of(Game.hero(), "isBoss"));
		assertEquals(12, Game.i("messageIndex"));
		Game.waitFor("the easy follow-up hint", 5000, () -> Game.i("messageIndex") == 13);
	}

	@Test
	public void test05_crouchAndCrawlThroughTheLowTunnel() throws Exception {
		// Twelve ticks of RIGHT still leave the hero left of x 64, before he crouches.
		Game.hold(Game.RIGHT, 12);
		assertTrue(Game.heroX() < 64);
		Game.tap(Game.DOWN);
		// Per the wait labels, 33 is the crouch and 37 the crawl. The crawl lasts until x 104, and
		// releasing RIGHT there drops back to 33.
		Game.waitFor("the crouch", 3000, () -> Game.heroState() == 33);
		Game.press(Game.RIGHT);
		Game.waitFor("the crawl", 3000, () -> Game.heroState() == 37);
		Game.waitFor("the tunnel's end", 10000, () -> Game.heroX() >= 104);
		Game.release(Game.RIGHT);
		Game.waitFor("the crouch", 3000, () -> Game.heroState() == 33);
	}

	@Test
	public void test06_heroGrabsTheGuardFromBehindAndKnocksHimOut() throws Exception {
		// Slot 4's guard reaches state 14 when grabbed, hitPoints 0 after the second FIRE, and
		// state 11 once DOWN lets him go.
		Object guard = Game.object(4);
		Game.tap(Game.UP);
		Game.waitFor("standing", 3000, () -> Game.heroState() == 0);
		Game.tap(Game.FIRE);
		Game.waitFor("the grab", 3000, () -> Game.heroState() == 17);
		assertEquals(14, Game.intOf(guard, "state"));
		Game.tap(Game.FIRE);
		Game.waitFor("the knock-out", 3000, () -> Game.intOf(guard, "hitPoints") == 0);
		Game.tap(Game.DOWN);
		Game.waitFor("letting go", 5000, () -> Game.heroState() == 33 && Game.intOf(guard, "state") == 11);
	}

	@Test
	public void test07_heroHidesInTheHidingSpotUnlit() throws Exception {
		Game.tap(Game.UP);
		// Samples hitPoints every 5 ms until the game reaches state 13, so test08 sees every value
		// the hero passes through, including those between asserts. As a daemon, the thread cannot
		// keep the JVM running if state 13 never comes.
		Thread watch = new Thread(() -> {
			while(Game.i("state") != 13){
				// No sample is taken while hero() is null.
				if(Game.hero() != null) hitPoints.add(Game.intOf(Game.hero(), "hitPoints"));
				try{
					Thread.sleep(5);
				}catch(InterruptedException e){
					// An interrupt ends the sampling quietly.
					return;
				}
			}
		});
		watch.setDaemon(true);
		watch.start();
		Game.walkTo(138);
		Game.tap(Game.UP);
		Game.waitFor("hiding", 3000, () -> Game.heroState() == 20);
		Game.sleep(3 * Game.FRAME);
		// Three frames after entering state 20 (hiding), the hero must be off screen.
		assertFalse((Boolean)Game.of(Game.hero(), "onScreen"));
	}

	/** the hero's hit points as seen since he stepped into the lit hall */
	static final java.util.Set<Integer> hitPoints = new java.util.TreeSet<Integer>();

	@Test
	public void test08_litHeroIsSeenTheAlarmWakesTheSleeperAndThreeHitsKill() throws Exception {
		// If test07 left the hero hiding, RIGHT steps him out into the light.
		if(Game.heroState() == 20) Game.tap(Game.RIGHT);
		Game.waitFor("the alarm", 20000, () -> Game.i("shakeTimer") > 0);
		Game.waitFor("the sleeper awake", 10000, () -> Game.intOf(sleeper, "state") != 5);
		// Reaching state 13 also ends the watcher's loop, so the set is complete when it is
		// compared.
		Game.waitState(13);
		// Each shot takes 3 of the hero's 9 hit points.
		assertEquals("[0, 3, 6, 9]", hitPoints.toString());
	}

	@Test
	public void test09_continueWithoutCheckpointRestartsTheLevel() throws Exception {
		// The short pause lets the game-over screen take keys before RIGHT_SOFT continues.
		Game.sleep(3 * Game.FRAME);
		Game.tap(Game.RIGHT_SOFT);
		Game.waitState(11);
		// With no checkpoint touched, continuing restarts at 12, 183 and loses the gun (isBoss
		// false).
		assertEquals(12, Game.heroX());
		assertEquals(183, Game.heroY());
		assertFalse((Boolean)Game.of(Game.hero(), "isBoss"));
	}

	@Test
	public void test10_aimedShotFromTheDarkKillsThePatrollingGuard() throws Exception {
		// toHall repeats the route from the restart and ends at x 128, where the hero is in the
		// dark.
		LevelZeroTest.toHall();
		Object guard = Game.object(5);
		assertFalse((Boolean)Game.of(Game.hero(), "onScreen"));
		// With every spawn slot taken, the aimed shot still fires, without its shot actor.
		Game.tap(Game.KEY_0);
		Game.waitFor("aiming", 3000, () -> Game.heroState() == 2);
		// The fillers are kept so emptySpawnSlots can free them right after this shot, before the
		// loop needs shot actors.
		Object[] fillers = Game.fillSpawnSlots();
		int ammo = Game.intOf(null, "ammo");
		Game.tap(Game.FIRE);
		// A drop in ammo is what proves this shot fired without its actor.
		Game.waitFor("the shot", 3000, () -> Game.intOf(null, "ammo") < ammo);
		Game.emptySpawnSlots(fillers);
		// At most 20 shots, stopping as soon as guard 5 has no hit points. KEY_0 aims again
		// whenever the hero has left state 2.
		for(int shot = 0; shot < 20 && Game.intOf(guard, "hitPoints") > 0; shot++){
			if(Game.heroState() != 2) Game.tap(Game.KEY_0);
			Game.waitFor("aiming", 3000, () -> Game.heroState() == 2);
			Game.tap(Game.FIRE);
			Game.sleep(5 * Game.FRAME);
		}
		assertTrue(Game.intOf(guard, "hitPoints") <= 0);
	}

	/** From level 0's start, along the lower floor to the dark edge of the lit hall. */
	static void toHall() throws Exception {
		Game.press(Game.RIGHT);
		Game.waitFor("the landing", 5000, () -> Game.heroY() == 215 && Game.heroState() == 0);
		Game.release(Game.RIGHT);
		// RIGHT is tapped only once maxX holds the hint value; test03 shows that this tap clears
		// it.
		Game.waitFor("the hint holding the hero", 3000, () -> Game.intOf(Game.hero(), "maxX") == -48879);
		Game.tap(Game.RIGHT);
		Game.walkTo(60);
		// DOWN crouches at x 60, then RIGHT is held as a crawl to x 104.
		Game.tap(Game.DOWN);
		Game.press(Game.RIGHT);
		Game.waitFor("the tunnel's end", 10000, () -> Game.heroX() >= 104);
		Game.release(Game.RIGHT);
		Game.waitFor("the crouch", 3000, () -> Game.heroState() == 33);
		// UP stands the hero up before the walk to x 128, the hall's dark edge.
		Game.tap(Game.UP);
		Game.walkTo(128);
	}
}
