import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1, played with keys from its start: the guard under the lamp on the lower floor, the light
 * switch that puts the lamp out, the searchlight on the upper floor and the pickup that opens the
 * exit. The first test is left with the hero under fire, so the second restarts the level; the
 * others continue from where the previous one left off. Slots in sorted order: 0 switch, 1 exit,
 * 2 pickup, 3 searchlight, 4 hero, 5 guard.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelOneTest {

	static final int SWITCH = 0, EXIT = 1, PICKUP = 2, GUARD = 5;
	/** x where the hero stands under the lamp, 20 px from the guard's left patrol end */
	static final int LAMP = 42;

	@BeforeClass
	public static void levelOne() throws Exception {
		Game.toMenu();
		Game.set("maxLevel", 1);
		Game.choose(1, 17);
		Game.tap(Game.DOWN);
		Game.tap(Game.FIRE);
		started();
		assertEquals(1, Game.i("level"));
	}

	/** The objects are built on the first frame of play. */
	static void started() throws InterruptedException {
		Game.waitState(11);
		Game.waitFor("the objects", 2000, () -> Game.object(GUARD) != null);
	}

	/** Pause menu, item 2 restart, yes: the level loads again. */
	static void restart() throws Exception {
		Game.pause();
		Game.choose(2, 30);
		Game.tap(Game.RIGHT_SOFT);
		started();
	}

	static boolean lit(){
		return (Boolean)Game.of(Game.hero(), "onScreen");
	}

	static int alarms(){
		int[] counts = (int[])Game.get("scoreCounts");
		return counts[5] + counts[13];
	}

	static void standing() throws InterruptedException {
		Game.waitFor("the hero to stand", 5000, () -> Game.heroState() == 0);
	}

	@Test
	public void test1_guardSeesTheLitHeroAndRaisesTheAlarm() throws Exception {
		Object guard = Game.object(GUARD);
		assertFalse(lit());
		Game.walkTo(LAMP);
		assertTrue("lit by the lamp", lit());
		Game.waitFor("the alarm", 10000, () -> Game.i("shakeTimer") > 0);
		assertTrue(Game.intOf(guard, "posX") > Game.intOf(Game.hero(), "posX"));
		assertTrue((Boolean)Game.of(guard, "facingLeft"));
		Game.waitFor("the guard to aim", 2000, () -> Game.intOf(guard, "state") >= 6 && Game.intOf(guard, "state") <= 8);
		assertTrue(alarms() > 0);
	}

	@Test
	public void test2_shootingTheSwitchDarkensTheLampSoTheGuardCannotSeeTheHero() throws Exception {
		restart();
		Object guard = Game.object(GUARD);
		Object lightSwitch = Game.object(SWITCH);
		assertTrue(Game.b("alwaysDraw"));
		Game.tap(Game.FIRE);
		Game.waitFor("the switch to turn off", 2000, () -> Game.intOf(lightSwitch, "state") == 2);
		assertFalse(Game.b("alwaysDraw"));
		Game.tap(Game.STAR);
		standing();
		Game.walkTo(LAMP);
		Game.waitFor("the guard to face the hero", 10000, () -> (Boolean)Game.of(guard, "facingLeft") && Game.intOf(guard, "state") <= 2);
		Game.sleep(10 * Game.FRAME);
		assertFalse("dark under the lamp", lit());
		assertEquals(0, Game.i("shakeTimer"));
		assertTrue(Game.intOf(guard, "state") < 5);
	}

	@Test
	public void test3_searchlightLightsAndHitsTheHero() throws Exception {
		Game.walkTo(116);
		standing();
		Game.press(Game.UP);
		Game.waitFor("the top of the ladder", 10000, () -> Game.heroY() == 55 && Game.heroState() == 0);
		Game.release(Game.UP);
		assertFalse(lit());
		assertEquals(0, Game.i("shakeTimer"));
		int before = alarms();
		Game.press(Game.LEFT);
		Game.waitFor("the searchlight", 5000, () -> lit());
		Game.release(Game.LEFT);
		assertTrue(Game.i("shakeTimer") > 0);
		assertTrue(alarms() > before);
	}

	@Test
	public void test4_pickupThawsTheExitAndTouchingItEndsTheLevel() throws Exception {
		Object exit = Game.object(EXIT);
		assertTrue((Boolean)Game.of(exit, "frozen"));
		standing();
		Game.tap(Game.DOWN);
		assertFalse("crouched under the searchlight", lit());
		Game.walkTo(60);
		Game.waitFor("crouching", 2000, () -> Game.heroState() == 33);
		Game.tap(Game.UP);
		standing();
		Game.walkTo(51);
		standing();
		Game.tap(Game.FIRE);
		Game.waitFor("the exit to thaw", 3000, () -> !(Boolean)Game.of(exit, "frozen"));
		assertEquals(21, Game.intOf(Game.object(PICKUP), "state"));
		standing();
		Game.press(Game.LEFT);
		Game.waitFor("the level to end", 5000, () -> Game.i("state") == 18);
		Game.release(Game.LEFT);
		assertEquals(2, Game.i("level"));
	}
}
