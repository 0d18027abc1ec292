/*
 * Tests keyboard shortcuts on a UI that puts undo on Ctrl+Z and redo on Ctrl+Shift+Z, recording
 * each action it fires in a list. In each test Main.prefs is set first, then setupKeyCommands
 * builds the commands, and only then are keys sent to handleShortcutKeys, which reports whether a
 * command took the key. One test stores a saved shortcut that moves undo to another key. Another
 * shows that pressing Ctrl twice puts one shortcut list into the hover container.
 */
package com.dalvetec.infinitestudio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalvetec.infinitestudio.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyCommandTest {

	/**
	 * JUnit makes a new test instance for each test, so each test starts with an empty record.
	 */
	private final List<String> fired = new ArrayList<>();

	private KeyCommand.Action action(final int id, final String name) {
		return new KeyCommand.Action() {
			@Override
			public void fire() {
				fired.add(name);
			}

			@Override
			public int id() {
				return id;
			}
		};
	}

	/** A UI with undo on Ctrl+Z and redo on Ctrl+Shift+Z, as SimpleUI sets them up. */
	private UI ui(final Activity activity) {
		// A single container is made here and returned each time, so the test can count what the
		// UI adds to it.
		final FrameLayout hover = new FrameLayout(activity);
		return new UI() {
			public ViewGroup getHoverContainer() { return hover; }
			public int getContentId() { return 0; }
			// Id 50 gives undo and any other id gives redo; the ids tie a saved shortcut to its
			// action.
			protected KeyCommand.Action getShortcutAction(Activity a, int id) {
				return id == 50 ? action(50, "undo") : action(51, "redo");
			}
			public boolean isPopupShowing() { return false; }
			public void bind(Activity a) {}
			public void update(Activity a) {}
			public List<KeyCommandGroup> getDefaultKeyCommandGroups(Activity a) {
				List<KeyCommandGroup> groups = new ArrayList<>();
				KeyCommandGroup actions = new KeyCommandGroup("Actions");
				groups.add(actions);
				// Judging by the key presses that fire each action, the three flags are Ctrl, Alt
				// and Shift: undo needs Ctrl alone and redo needs Ctrl with Shift.
				actions.add(new KeyCommand(KeyEvent.KEYCODE_Z, true, false, false, getShortcutAction(a, 50), "Undo"));
				actions.add(new KeyCommand(KeyEvent.KEYCODE_Z, true, false, true, getShortcutAction(a, 51), "Redo"));
				return groups;
			}
		};
	}

	/**
	 * Only key-up events are built for commands; time and repeat count are 0, and the meta bits
	 * carry the modifiers.
	 */
	private static KeyEvent up(int keyCode, int meta) {
		return new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta);
	}

	@Test
	public void commandFiresOnlyWithItsModifiers() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Main.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		UI ui = ui(activity);
		ui.setupKeyCommands(activity);

		// Bare Z and Ctrl+Alt+Z both go unhandled and fire nothing, so the modifiers must match
		// exactly, not merely include Ctrl.
		assertFalse(ui.handleShortcutKeys(activity, up(KeyEvent.KEYCODE_Z, 0)));
		assertFalse(ui.handleShortcutKeys(activity, up(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON)));
		assertTrue(fired.isEmpty());

		assertTrue(ui.handleShortcutKeys(activity, up(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON)));
		assertTrue(ui.handleShortcutKeys(activity, up(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON)));
		assertEquals(List.of("undo", "redo"), fired);
	}

	@Test
	public void savedShortcutReplacesTheDefaultKeys() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Main.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The saved entry puts id 50, undo, on Alt+U. commit writes it before setupKeyCommands
		// reads the preferences.
		Main.prefs.edit().putString(KeyCommandManager.PREF_SHORTCUTS,
				"[{\"id\":50,\"key\":" + KeyEvent.KEYCODE_U + ",\"ctrl\":false,\"alt\":true,\"shift\":false}]").commit();
		UI ui = ui(activity);
		ui.setupKeyCommands(activity);

		// The saved shortcut replaces the default, so Ctrl+Z no longer fires undo; redo keeps its
		// default.
		assertFalse(ui.handleShortcutKeys(activity, up(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON)));
		assertTrue(ui.handleShortcutKeys(activity, up(KeyEvent.KEYCODE_U, KeyEvent.META_ALT_ON)));
		assertEquals(List.of("undo"), fired);
	}

	@Test
	public void ctrlPressedTwiceShowsOneShortcutList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Main.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Main.res = activity.getResources();
		UI ui = ui(activity);
		ui.setupKeyCommands(activity);
		ViewGroup hover = ui.getHoverContainer();
		// The hover container is made the activity's content so that views added to it are
		// attached.
		activity.setContentView(hover);
		// Both the general Ctrl bit and the left-Ctrl bit are set, as on a real left Ctrl press.
		int ctrl = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;

		// Ctrl pressed, let go and pressed again and held, all within the second.
		ui.handleShortcutKeys(activity, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, 0, ctrl));
		ui.handleShortcutKeys(activity, up(KeyEvent.KEYCODE_CTRL_LEFT, 0));
		ui.handleShortcutKeys(activity, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, 0, ctrl));
		// Two seconds of idle time run any delayed tasks on the main looper before the children
		// are counted. The second press must not have added a second list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, hover.getChildCount());
	}

}
