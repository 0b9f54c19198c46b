import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Levels 2 to 6 (issue 5), played with keys from each level's start. Levels are opened from the
 * level list (main menu CONTINUE) with maxLevel raised, not with the cheat, whose bonus would make
 * the hero invulnerable.
 */
public class LevelsTwoToSixTest {

	/** Back to the main menu from wherever the previous test left the game. */
	static void menu() throws Exception {
		if(Game.midlet == null) Game.toMenu();
		for(int k = 0; k < 50 && Game.i("state") != 5; k++){
			int s = Game.i("state");
			if(s == 11 && Game.i("frame") > 2){
				Game.tap(Game.RIGHT_SOFT);
			}else if(s == 12){
				// The pause menu: QUIT, yes.
				Game.choose(3, 30);
				Game.tap(Game.RIGHT_SOFT);
			}else if(s == 6 || s == 13 || s == 17 || s == 18 || s == 23 || s == 30){
				Game.tap(Game.LEFT_SOFT);
			}else{
				Game.sleep(200);
			}
		}
		Game.waitState(5);
	}

	/** Opens level n from the level list and waits until it runs. */
	static void level(int n) throws Exception {
		menu();
		Game.set("maxLevel", 6);
		Game.choose(1, 17);
		while(Game.i("menuCursor") != n) Game.tap(Game.i("menuCursor") < n? Game.DOWN : Game.UP);
		Game.tap(Game.FIRE);
		Game.waitState(11);
		assertEquals(n, Game.i("level"));
		Game.sleep(4 * Game.FRAME);
	}

	static int x(Object actor){
		return Game.intOf(actor, "posX") >> 8;
	}

	static int y(Object actor){
		return Game.intOf(actor, "posY") >> 8;
	}

	static int state(Object actor){
		return Game.intOf(actor, "state");
	}

	static void waitHero(int st) throws Exception {
		Game.waitFor("hero state " + st + " (now " + Game.heroState() + ")", 10000, () -> Game.heroState() == st);
	}

	/** Presses key and keeps it down until the hero reaches state st. */
	static void pressFor(int key, int st) throws Exception {
		Game.press(key);
		waitHero(st);
		Game.release(key);
		Game.sleep(2 * Game.FRAME);
	}

	static void waitActor(Object actor, int st) throws Exception {
		Game.waitFor("actor state " + st, 10000, () -> state(actor) == st);
	}

	/** Holds RIGHT until the hero's x reaches px, then lets go and waits for a standing hero. */
	static void walkTo(int px) throws Exception {
		Game.press(Game.RIGHT);
		Game.waitFor("hero at x " + px + " (now " + x(Game.hero()) + ")", 20000, () -> x(Game.hero()) >= px);
		Game.release(Game.RIGHT);
		Game.sleep(3 * Game.FRAME);
	}

	/**
	 * Steers the vehicle: UP while it is lower than y, otherwise the side key, until done holds.
	 * Only one key can be down at a time.
	 */
	static void fly(Object car, int y, int side, BooleanSupplier done) throws Exception {
		int[] down = {0};
		try{
			Game.waitFor("the vehicle's target", 10000, () -> {
				int key = y(car) > y? Game.UP : side;
				if(key != down[0]){
					Game.press(key);
					down[0] = key;
				}
				return done.getAsBoolean();
			});
		}finally{
			Game.release(down[0]);
		}
	}

	static int lives(){
		return Game.intOf(null, "lives");
	}

	static boolean team(Object actor){
		return (Boolean)Game.of(actor, "team");
	}

	// Level 2: the turret in the ceiling pocket (slot 3) turns two rays 4 degrees a frame; a ray
	// reaches the floor only while it points down through the opening (spin % 180 near 90).

	static boolean raysJustPassed(Object rays){
		int a = Game.intOf(rays, "spin") % 180;
		return a >= 103 && a <= 110;
	}

	@Test
	public void level2RotatingRaysKillAHeroUnderThePocket() throws Exception {
		level(2);
		Object rays = Game.object(3);
		assertEquals(1, Game.intOf(rays, "type"));
		assertEquals(3, state(rays));
		walkTo(26);
		Game.waitFor("a ray", 10000, () -> Game.intOf(Game.hero(), "hitPoints") == 0);
		waitHero(22);
		Game.waitState(13);
	}

	@Test
	public void level2WallTurretBeamHurtsTheHero() throws Exception {
		level(2);
		Object rays = Game.object(3), beam = Game.object(4);
		assertEquals(0, state(beam));
		Game.waitFor("rays gone by", 10000, () -> raysJustPassed(rays));
		walkTo(44);
		assertEquals(9, Game.intOf(Game.hero(), "hitPoints"));
		// Down to the beam floor shortly before the beam comes on (on for phase 1..8 of 0..88).
		Game.waitFor("beam about to come on", 10000, () -> Game.intOf(beam, "phase") == 72);
		walkTo(60);
		assertEquals(87, y(Game.hero()));
		Game.waitFor("a hit", 10000, () -> Game.intOf(Game.hero(), "hitPoints") < 9);
		assertTrue(Game.i("shakeTimer") > 0);
	}

	@Test
	public void level2LedgeBarAndDroneOpenTheWayToTheExit() throws Exception {
		level(2);
		Object rays = Game.object(3), beam = Game.object(4);
		Game.waitFor("rays gone by", 10000, () -> raysJustPassed(rays));
		walkTo(44);
		// The beam has just gone off: 80 frames to cross its floor and get onto the ledge.
		Game.waitFor("beam off", 10000, () -> Game.intOf(beam, "phase") == 9);
		walkTo(92);
		pressFor(Game.UP, 9);
		assertEquals(76, y(Game.hero()));
		pressFor(Game.UP, 10);
		waitHero(0);
		assertEquals(55, y(Game.hero()));
		assertEquals(9, Game.intOf(Game.hero(), "hitPoints"));
		// The bar over the pit: up at the edge, along it, drop over the far floor.
		walkTo(139);
		pressFor(Game.UP, 24);
		assertEquals(40, y(Game.hero()));
		Game.press(Game.RIGHT);
		waitHero(12);
		Game.waitFor("end of the bar", 10000, () -> x(Game.hero()) >= 200);
		Game.release(Game.RIGHT);
		waitHero(24);
		pressFor(Game.DOWN, 23);
		waitHero(0);
		assertEquals(55, y(Game.hero()));
		// The drone: FIRE by it, then fly it into the lock, which opens the door.
		Object car = Game.object(5), lock = Game.object(1), door = Game.object(0);
		assertEquals(car, Game.of(Game.hero(), "parent"));
		Game.tap(Game.FIRE);
		Game.waitFor("steering", 5000, () -> Game.get("mainActor") == car);
		// With every spawn slot taken the crash leaves no explosion: the lock holds, and the hero
		// takes over again.
		Object[] fillers = Game.fillSpawnSlots();
		fly(car, 46, Game.RIGHT, () -> Game.intOf(car, "phase") > 0);
		Game.waitFor("hero back in control", 5000, () -> Game.get("mainActor") == Game.hero());
		assertEquals(4, state(lock));
		Game.emptySpawnSlots(fillers);
		Game.waitFor("the drone back by the hero", 5000, () -> Game.of(Game.hero(), "parent") == car);
		Game.tap(Game.FIRE);
		Game.waitFor("steering", 5000, () -> Game.get("mainActor") == car);
		fly(car, 46, Game.RIGHT, () -> state(lock) != 4);
		assertEquals(6, state(lock));
		waitActor(door, 8);
		Game.waitFor("hero back in control", 5000, () -> Game.get("mainActor") == Game.hero());
		assertFalse((Boolean)Game.of(car, "active"));
		Game.tap(Game.UP);
		Game.press(Game.RIGHT);
		Game.waitState(18);
		Game.release(Game.RIGHT);
		assertEquals(3, Game.i("level"));
	}

	// Level 3 slots: 0 switch A, 1 trap, 2 team prop, 3 switch B, 4 exit, 5 hero, 6 life pickup,
	// 7 team life pickup, 8 and 9 mines.

	@Test
	public void level3TrapDropsAHeroOfItsOwnTeam() throws Exception {
		level(3);
		Object trap = Game.object(1);
		assertEquals(5, state(trap));
		assertTrue((Boolean)Game.of(trap, "frozen"));
		assertFalse(team(Game.hero()));
		Game.press(Game.RIGHT);
		Game.waitFor("the trap", 10000, () -> Game.intOf(null, "pushTimer") == -48879);
		Game.release(Game.RIGHT);
		Game.waitState(13);
	}

	@Test
	public void level3TeamSwitchLifePickupsAndAThrownItemClearTheWay() throws Exception {
		level(3);
		assertEquals(0, lives());
		walkTo(50);
		assertEquals(1, lives());
		// Switch A: the hero changes team, so the trap ignores him and the team pickup is his.
		Object switchA = Game.object(0), prop = Game.object(2);
		assertEquals(10, state(switchA));
		assertTrue(team(switchA));
		assertEquals(11, state(prop));
		assertTrue(team(prop));
		Game.tap(Game.UP);
		Game.waitFor("team", 5000, () -> team(Game.hero()));
		assertEquals(2, ((int[])Game.get("paletteIndex"))[4]);
		walkTo(135);
		assertEquals(2, lives());
		assertTrue(x(Game.hero()) > 84);
		assertTrue(Game.intOf(null, "pushTimer") != -48879);
		// Switch B, back before the red wall.
		Game.tap(Game.UP);
		Game.waitFor("normal team", 5000, () -> !team(Game.hero()));
		walkTo(172);
		Object mine1 = Game.object(8), mine2 = Game.object(9);
		assertEquals(5, state(mine1));
		assertEquals(4, state(mine2));
		// Throw mode needs lives; FIRE throws an item that explodes and sets both mines off.
		Game.tap(Game.STAR);
		assertEquals(1, Game.intOf(null, "phaseToggle"));
		Game.tap(Game.FIRE);
		assertEquals(1, lives());
		Object[] objects = (Object[])Game.get("objects");
		Object item = null;
		for(int k = 13; k < objects.length; k++)
			if(objects[k] != null && Game.intOf(objects[k], "type") == 7) item = objects[k];
		assertNotNull(item);
		assertEquals(1, state(item));
		Object thrown = item;
		Game.waitFor("explosion", 5000, () -> state(thrown) == 2);
		Game.waitFor("mines set off", 5000, () -> state(mine1) == 2 && state(mine2) == 2);
		Game.waitFor("mines gone", 5000, () -> !(Boolean)Game.of(mine1, "active") && !(Boolean)Game.of(mine2, "active"));
		assertEquals(9, Game.intOf(Game.hero(), "hitPoints"));
		Game.press(Game.RIGHT);
		Game.waitState(18);
		Game.release(Game.RIGHT);
	}

	@Test
	public void level4SixCollectiblesFinishTheLevel() throws Exception {
		level(4);
		assertEquals(0, Game.intOf(null, "killCount"));
		walkTo(70);
		assertEquals(3, Game.intOf(null, "killCount"));
		assertEquals(22, state(Game.object(4)));
		Game.tap(Game.UP);
		Game.waitFor("team", 5000, () -> team(Game.hero()));
		Game.press(Game.RIGHT);
		Game.waitState(18);
		Game.release(Game.RIGHT);
		assertEquals(6, Game.intOf(null, "killCount"));
		assertEquals(5, Game.i("level"));
	}

	// Level 5 slots: 0 door, 1 target, 2 checkpoint, 3 trap, 4 exit, 5 drone, 6 hero.

	@Test
	public void level5DroneHitsItsTargetAndTheCheckpointBringsTheWaterBack() throws Exception {
		level(5);
		Object car = Game.object(5), target = Game.object(1), door = Game.object(0);
		assertNull(Game.of(null, "lastSpawn"));
		walkTo(60);
		assertEquals(car, Game.of(Game.hero(), "parent"));
		Game.tap(Game.FIRE);
		Game.waitFor("steering", 5000, () -> Game.get("mainActor") == car);
		fly(car, 50, Game.LEFT, () -> !(Boolean)Game.of(target, "active"));
		Object water = Game.of(null, "lastSpawn");
		assertNotNull(water);
		assertEquals(11, Game.intOf(water, "type"));
		waitActor(door, 8);
		Game.waitFor("hero back in control", 5000, () -> Game.get("mainActor") == Game.hero());
		int level = y(water);
		Game.sleep(16 * Game.FRAME);
		assertTrue(y(water) < level);
		// Through the door to the checkpoint, then on past the ladder into the trap.
		Game.tap(Game.UP);
		walkTo(104);
		assertEquals(112, Game.i("checkpointX") >> 8);
		assertEquals(15, Game.i("checkpointId"));
		Game.press(Game.RIGHT);
		Game.waitState(13);
		Game.release(Game.RIGHT);
		// Continue: back at the checkpoint, the door open, the drone gone, and the water again.
		Game.tap(Game.RIGHT_SOFT);
		Game.waitState(11);
		Game.sleep(2 * Game.FRAME);
		assertTrue(Game.b("fromCheckpoint"));
		assertEquals(112, x(Game.hero()));
		assertEquals(103, y(Game.hero()));
		water = Game.of(null, "lastSpawn");
		assertNotNull(water);
		assertEquals(11, Game.intOf(water, "type"));
		assertEquals(8, state(Game.object(0)));
		assertFalse((Boolean)Game.of(Game.object(5), "active"));
		// Up the ladder ahead of the water, to the exit.
		walkTo(118);
		Game.press(Game.UP);
		Game.waitFor("up the ladder", 10000, () -> Game.heroState() == 0 && y(Game.hero()) == 31);
		Game.release(Game.UP);
		Game.press(Game.RIGHT);
		Game.waitState(18);
		Game.release(Game.RIGHT);
		assertEquals(6, Game.i("level"));
	}

	// Level 6 slots: 0 and 1 keys, 2 exit, 3 hero.

	static void collectBothKeys() throws Exception {
		level(6);
		Object exit = Game.object(2);
		assertTrue((Boolean)Game.of(exit, "frozen"));
		walkTo(62);
		assertEquals(1, Game.intOf(null, "killCount"));
		assertEquals(-1L, ((Long)Game.get("timeLimit")).longValue());
		Game.press(Game.UP);
		Game.waitFor("up the ladder", 10000, () -> Game.heroState() == 0 && y(Game.hero()) == 55);
		Game.release(Game.UP);
		walkTo(96);
		assertEquals(2, Game.intOf(null, "killCount"));
		assertFalse((Boolean)Game.of(exit, "frozen"));
		long limit = (Long)Game.get("timeLimit");
		assertTrue(limit >= 120 && limit < 200);
	}

	@Test
	public void level6RunningOutOfTimeIsGameOver() throws Exception {
		collectBothKeys();
		// Two minutes on: the play clock starts that much earlier.
		Game.set("totalTime", (Long)Game.get("totalTime") - 121000L);
		Game.waitState(13);
	}

	@Test
	public void level6FinishedRollsTheCreditsAndTheRecordsListSevenLevels() throws Exception {
		collectBothKeys();
		Game.press(Game.RIGHT);
		Game.waitState(18);
		Game.release(Game.RIGHT);
		assertEquals(7, Game.i("level"));
		assertEquals(7, Game.i("maxLevel"));
		Game.sleep(12 * Game.FRAME);
		Game.tap(Game.FIRE);
		Game.waitState(22);
		Game.waitState(6);
		Game.tap(Game.LEFT_SOFT);
		Game.waitState(5);
		Game.choose(3, 23);
		assertEquals(7, Game.i("maxLevel"));
	}
}
