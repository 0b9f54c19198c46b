import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet under the emulator in the test JVM (one start per test class: surefire forks a
 * JVM for each), sends keys through its display and reads GameCanvas and Actor fields through the
 * MIDlet's class loader.
 */
final class Game {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57, STAR = 42;
	/** one game frame is at least 80 ms */
	static final int FRAME = 80;

	static MIDlet midlet;
	private static boolean started;
	static Class<?> canvas;

	private Game(){
	}

	/**
	 * Starts the MIDlet. Its record stores are files under user.home (set to target/home by the
	 * pom), emptied when the JVM first starts it, so that a second start loads what the first saved.
	 */
	static void start() throws Exception {
		if(midlet != null) return;
		String target = System.getProperty("user.dir") + "/target/";
		if(!started){
			started = true;
			Path stores = Paths.get(System.getProperty("user.home"), ".microemulator");
			if(Files.exists(stores)) try(Stream<Path> files = Files.walk(stores)){
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		Headless.main(new String[]{"--logCallLocation", "false", "--rms", "file", "--appclasspath", target + "classes", "SC3", "--propertiesjad", target + "SC3.jad"});
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
	}

	/** Starts the game, answers the sound question with no and waits for the main menu. */
	static void toMenu() throws Exception {
		start();
		waitState(30);
		tap(LEFT_SOFT);
		waitState(5);
	}

	/** Enters the key code 1, 9, 7, 3 on the main menu. */
	static void keyCode() throws InterruptedException {
		for(int key : new int[]{KEY_1, KEY_9, KEY_7, KEY_3}) tap(key);
	}

	/** Pauses the game with the right soft key. */
	static void pause() throws InterruptedException {
		sleep(3 * FRAME);
		tap(RIGHT_SOFT);
		waitState(12);
	}

	/** Moves a menu cursor to an item with down presses. */
	static void select(int item) throws Exception {
		for(int taps = 0; i("menuCursor") != item; taps++){
			if(taps == 10) throw new AssertionError("no menu item " + item);
			tap(DOWN);
		}
	}

	/** Picks a menu item with FIRE and waits for the state it opens. */
	static void choose(int item, int state) throws Exception {
		select(item);
		tap(FIRE);
		waitState(state);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name){
		try{
			return field(canvas, name).get(null);
		}catch(Exception e){
			throw new AssertionError(e);
		}
	}

	static int i(String name){
		return ((Number)get(name)).intValue();
	}

	static boolean b(String name){
		return (Boolean)get(name);
	}

	static void set(String name, Object value){
		try{
			field(canvas, name).set(null, value);
		}catch(Exception e){
			throw new AssertionError(e);
		}
	}

	/** A field of an Actor, or a static of Actor when actor is null. */
	static Object of(Object actor, String name){
		try{
			Class<?> c = actor != null? actor.getClass() : Class.forName("Actor", true, canvas.getClassLoader());
			return field(c, name).get(actor);
		}catch(Exception e){
			throw new AssertionError(e);
		}
	}

	static int intOf(Object actor, String name){
		return ((Number)of(actor, name)).intValue();
	}

	static Object hero(){
		return get("hero");
	}

	static Object object(int slot){
		return ((Object[])get("objects"))[slot];
	}

	static int heroX(){
		return intOf(hero(), "posX") >> 8;
	}

	static int heroY(){
		return intOf(hero(), "posY") >> 8;
	}

	static int heroState(){
		return intOf(hero(), "state");
	}

	/**
	 * Puts idle actors, frozen so that none is drawn, into the free spawn slots (objectCount up),
	 * so that the game's next spawn finds none. Returns them by slot.
	 */
	static Object[] fillSpawnSlots() throws Exception {
		Class<?> actor = Class.forName("Actor", true, canvas.getClassLoader());
		Constructor<?> make = actor.getDeclaredConstructor(int.class);
		make.setAccessible(true);
		Object[] objects = (Object[])get("objects");
		Object[] fillers = new Object[objects.length];
		for(int slot = i("objectCount"); slot < objects.length; slot++){
			if(objects[slot] != null) continue;
			Object filler = make.newInstance(slot);
			field(actor, "type").set(filler, 10);
			field(actor, "frozen").set(filler, true);
			field(actor, "active").set(filler, true);
			objects[slot] = fillers[slot] = filler;
		}
		return fillers;
	}

	/** Lets the game remove the actors that fillSpawnSlots put in. */
	static void emptySpawnSlots(Object[] fillers) throws Exception {
		for(Object filler : fillers) if(filler != null) field(filler.getClass(), "active").set(filler, false);
	}

	/** From the main menu: new game at a difficulty, until level 0 is played. */
	static void newGame(int difficulty) throws Exception {
		choose(0, 21);
		while(i("menuCursor") != difficulty) tap(DOWN);
		tap(FIRE);
		waitState(11);
	}

	/** Holds left or right until the hero's x reaches x. */
	static void walkTo(int x) throws InterruptedException {
		int key = heroX() < x? RIGHT : LEFT;
		press(key);
		try{
			waitFor("the hero at x " + x + " (now " + heroX() + ")", 20000, () -> key == RIGHT? heroX() >= x : heroX() <= x);
		}finally{
			release(key);
		}
		sleep(2 * FRAME);
	}

	static void press(int key){
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
	}

	/** Releases a key, and lets a frame see it, so that a press of it right after counts. */
	static void release(int key) throws InterruptedException {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
		sleep(FRAME + 20);
	}

	static void tap(int key) throws InterruptedException {
		press(key);
		release(key);
		sleep(2 * FRAME);
	}

	/** Presses a key twice within the game's four-frame repeat window. */
	static void doubleTap(int key) throws InterruptedException {
		for(int i = 0; i < 2; i++){
			press(key);
			sleep(FRAME);
			release(key);
		}
	}

	static void hold(int key, int frames) throws InterruptedException {
		press(key);
		sleep(frames * FRAME);
		release(key);
		sleep(FRAME);
	}

	static void sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while(!condition.getAsBoolean()){
			if(System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	static void waitState(int state) throws InterruptedException {
		waitFor("state " + state + " (now " + i("state") + ")", 20000, () -> i("state") == state);
	}
}
