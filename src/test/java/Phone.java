import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * NineteenSol running in MicroEmulator, set up as org.microemu.app.Headless does it, with its
 * default MIDlet class loader and in-memory record stores. The game's classes live in that loader,
 * so their fields are read by reflection.
 */
final class Phone {
	private static Common emulator;
	final Object midlet;
	final Object canvas;
	private final Display display;
	private final DisplayAccess access;

	private Phone(Object midlet) throws Exception {
		this.midlet = midlet;
		waitFor("canvas", () -> get(midlet, "gameCanvas") != null);
		canvas = get(midlet, "gameCanvas");
		display = (Display) get(midlet, "display");
		access = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Ends the running MIDlet, if any, then starts a new run; wipe clears the record stores first. */
	static Phone start(boolean wipe) throws Exception {
		if (emulator == null) {
			emulator = (Common) get(new Headless(), "emulator");
			emulator.initParams(new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "NineteenSol")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
		} else if (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("NineteenSol")) {
			MIDletBridge.notifyDestroyed();
		}
		if (wipe) {
			for (String name : new String[] {"PGZ2", "Pretty_Good"}) {
				try {
					RecordStore.deleteRecordStore(name);
				} catch (Exception e) {
					// not there yet
				}
			}
		}
		emulator.initMIDlet(true);
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** Starts a new run on empty record stores and opens the main menu. */
	static Phone menu() throws Exception {
		Phone phone = start(true);
		phone.waitFor("splash loaded", () -> phone.num(phone.canvas, "loadProgress") == 7);
		phone.access.keyPressed(53);
		phone.settle();
		phone.access.keyReleased(53);
		phone.waitFor("menu", () -> phone.current() == phone.get(phone.midlet, "menuList"));
		return phone;
	}

	/** Starts a new run and deals the game of that type. */
	static Phone game(int type) throws Exception {
		Phone phone = menu();
		phone.choose("New game");
		while (phone.num("gameType") != type) {
			phone.key(type > 10 ? 52 : 54);
		}
		phone.key(53);
		phone.waitFor("dealt", () -> phone.state() == 1);
		return phone;
	}

	/** A declared field of the object or, given a class, of the class; static ones read either way. */
	private static Field declared(Object target, String name) throws NoSuchFieldException {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object get(Object target, String name) {
		try {
			return declared(target, name).get(target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			declared(target, name).set(target, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	Object call(Object target, String name, Object... args) {
		try {
			for (Method method : target.getClass().getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					return method.invoke(target, args);
				}
			}
			throw new AssertionError("no method " + name);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A class of the game, as its own class loader has it. */
	Class<?> type(String name) throws ClassNotFoundException {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	/** A field of the canvas or, when static, of SolitaireCanvas. */
	Object field(String name) {
		return get(canvas, name);
	}

	int num(String name) {
		return num(canvas, name);
	}

	int num(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	int state() {
		return num("state");
	}

	Object pile(String name) {
		return field(name);
	}

	Object pile(String name, int index) {
		return ((Object[]) field(name))[index];
	}

	int top(Object pile) {
		return num(pile, "top");
	}

	short card(Object pile, int index) {
		return ((short[]) get(pile, "cards"))[index];
	}

	/** Puts exactly these card codes on the pile, bottom first, and has the table redrawn. */
	void lay(Object pile, int... cards) {
		short[] slots = (short[]) get(pile, "cards");
		for (int i = 0; i < cards.length; i++) {
			slots[i] = (short) cards[i];
		}
		set(pile, "top", cards.length - 1);
		set(canvas, "redrawNeeded", false);
	}

	int[] cards(Object pile) {
		int[] cards = new int[top(pile) + 1];
		for (int i = 0; i < cards.length; i++) {
			cards[i] = card(pile, i);
		}
		return cards;
	}

	Object current() {
		return access.getCurrent();
	}

	/** Waits until the events sent so far have reached the MIDlet. */
	void settle() throws InterruptedException {
		if (MIDletBridge.getCurrentMIDlet() != midlet) {
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(done::countDown);
		if (!done.await(5, TimeUnit.SECONDS)) {
			throw new AssertionError("events not handled");
		}
	}

	/**
	 * Presses and releases a key, holding it until the game thread has taken it: the game reads
	 * its key flags once a frame and the release clears them.
	 */
	void key(int code) throws Exception {
		long moved = ((Long) field("lastMoveTime")).longValue();
		access.keyPressed(code);
		settle();
		boolean direction = code == 50 || code == 52 || code == 54 || code == 56 || code < 0 && code > -5;
		if (state() == 1 && direction) {
			waitFor("key " + code, () -> ((Long) field("lastMoveTime")).longValue() != moved);
			Thread.sleep(50);
		} else {
			waitFor("key " + code, () -> !(Boolean) field("selectKey") && !(Boolean) field("moveLeftKey")
					&& !(Boolean) field("moveRightKey"));
		}
		access.keyReleased(code);
		settle();
	}

	/** Releases a key alone, as keyReleased sees it. */
	void release(int code) throws InterruptedException {
		access.keyReleased(code);
		settle();
	}

	/** Fires one of the MIDlet's commands, named by its field, on the current screen. */
	void command(String name) throws InterruptedException {
		access.commandAction((Command) get(midlet, name), access.getCurrent());
		settle();
	}

	/** Dismisses the alert on screen, as its soft key does. */
	void dismiss() throws InterruptedException {
		access.commandAction(Alert.DISMISS_COMMAND, access.getCurrent());
		settle();
	}

	java.util.List<String> menuItems() {
		List list = (List) get(midlet, "menuList");
		java.util.List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			items.add(list.getString(i));
		}
		return items;
	}

	/**
	 * Selects an item of the main menu as the phone's select key does. The game chooser reads its
	 * keys in the game thread, so that one waits for a new frame: a play frame begun before the
	 * item set the state could take the next key.
	 */
	void choose(String item) throws InterruptedException {
		List list = (List) get(midlet, "menuList");
		int index = menuItems().indexOf(item);
		if (index < 0) {
			throw new AssertionError(item + " not in " + menuItems());
		}
		list.setSelectedIndex(index, true);
		access.commandAction(List.SELECT_COMMAND, list);
		settle();
		if (state() == 11) {
			nextFrame();
		}
	}

	/** Waits until the game thread starts a new frame, so the one under way has ended. */
	void nextFrame() {
		int frame = num("frameCounter");
		waitFor("a frame", () -> num("frameCounter") > frame);
	}

	/** Waits for play to settle after a move: back in state 1 with nothing carried or flying. */
	void idle() {
		waitFor("idle", () -> state() == 1 && !(Boolean) field("dragging"));
	}

	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
