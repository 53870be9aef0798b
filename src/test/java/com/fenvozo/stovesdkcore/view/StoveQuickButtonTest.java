/*
 * Robolectric tests of the StoveQuickButton singleton. Setup turns on the stored show flag and
 * displays the menu, and teardown removes the menu and destroys the button. Each test reaches the
 * two added views through the shadow window manager: index 0 is the floating button and index 1 is
 * the ExtenQuickLayout panel. Tests drive the button with synthesized touch and key events, then
 * check visibility, layout params, the saved position JSON and the broadcast intents.
 */
package com.fenvozo.stovesdkcore.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenvozo.stovesdkcore.data.StoveShare;
import com.fenvozo.stovesdkcore.utils.S;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// The quick button as StoveCore drives it: two overlay windows (the button, then the expanded panel).
@RunWith(RobolectricTestRunner.class)
public class StoveQuickButtonTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoveQuickButton button;

    @Before
    public void show() {
        // The show flag is stored before the instance is fetched and displayed; every test then
        // starts with both windows present.
        StoveShare.setQuickMenuShowFlag(app, true);
        button = StoveQuickButton.getInstance(app);
        button.displayQuickMenu();
    }

    @After
    public void tearDown() {
        // The menu is removed before destroy; showsAndHides shows that removeQuickMenu alone
        // empties the window list.
        button.removeQuickMenu();
        button.destroy();
    }

    @Test
    public void showsAndHides() {
        assertEquals(2, windows().size());
        // The floating button must be added as an application overlay window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) floating().getLayoutParams()).type);
        assertEquals(View.VISIBLE, floating().getVisibility());
        assertEquals(View.GONE, panel().getVisibility());
        button.removeQuickMenu();
        assertTrue(windows().isEmpty());
        button.displayQuickMenu();
        assertEquals(2, windows().size());
    }

    @Test
    public void dragMovesTheButtonSnapsToTheEdgeAndKeepsThePlace() throws Exception {
        // Drag trace: down at (20,20), then move to (170,220), gives a delta of (150,200), so the
        // window lands at x=150, y=200.
        touch(MotionEvent.ACTION_DOWN, 20, 20, 0);
        touch(MotionEvent.ACTION_MOVE, 170, 220, 100);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) floating().getLayoutParams();
        assertEquals(150, lp.x);
        assertEquals(200, lp.y);
        // Moving to (60,240) puts the button at (40,220); on release x snaps to 0 while y stays
        // 220.
        touch(MotionEvent.ACTION_MOVE, 60, 240, 200);
        touch(MotionEvent.ACTION_UP, 60, 240, 300);
        assertEquals(0, lp.x);
        // The position is read only after removeQuickMenu, and the saved JSON holds the snapped x
        // of 0 and the dragged y of 220.
        button.removeQuickMenu();
        JSONObject saved = new JSONObject(StoveShare.getQuickMenuPosition(app, false));
        assertEquals(0, saved.getInt("position_x"));
        assertEquals(220, saved.getInt("position_y"));
    }

    @Test
    public void tapOpensThePanelAndBackClosesIt() {
        tap();
        // A tap swaps the views: the button goes GONE and the panel becomes VISIBLE.
        assertEquals(View.GONE, floating().getVisibility());
        assertEquals(View.VISIBLE, panel().getVisibility());
        // Back needs both a down and an up event reaching the panel before the button comes back.
        panel().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        panel().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, floating().getVisibility());
        assertEquals(View.GONE, panel().getVisibility());
    }

    @Test
    public void stoveAndSettingButtonsBroadcast() {
        tap();
        buttonOf("common_ui_label_quick_stove").performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // past the double-tap guard
        buttonOf("common_ui_label_quick_setting").performClick();
        List<Intent> sent = new ArrayList<>();
        // Only actions with the prefix are kept, so other broadcasts the app sends do not change
        // the count.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (i.getAction().startsWith("com.palmple.action.")) sent.add(i);
        // Exactly two broadcasts are expected, in click order, each with its own action and
        // request id extra.
        assertEquals(2, sent.size());
        assertEquals("com.palmple.action.MYRING", sent.get(0).getAction());
        assertEquals("MyRing", sent.get(0).getStringExtra("palmple_requestid"));
        assertEquals("com.palmple.action.SETTING", sent.get(1).getAction());
        assertEquals("Setting", sent.get(1).getStringExtra("palmple_requestid"));
    }

    private List<View> windows() {
        // The shadow list holds the views in the order they were added, which is what floating()
        // and panel() index into.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View floating() {
        return windows().get(0);
    }

    private ExtenQuickLayout panel() {
        return (ExtenQuickLayout) windows().get(1);
    }

    private void touch(int action, float x, float y, long at) {
        // The gesture start time is now, and each event time is offset by at ms. The tap helper
        // keeps down and up 50 ms apart, while the drag spans 300 ms.
        long t = SystemClock.uptimeMillis();
        floating().dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, x, y, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10, 0);
        touch(MotionEvent.ACTION_UP, 10, 10, 50);
    }

    // The panel lays each button out just before its label.
    private View buttonOf(String label) {
        // The panel's first child is taken as the grid that holds the buttons and their labels.
        ViewGroup grid = (ViewGroup) panel().getChildAt(0);
        String text = S.getString(app, label);
        // Starts at index 1 because the button is the child just before the matching label.
        for (int i = 1; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i) instanceof TextView && text.contentEquals(((TextView) grid.getChildAt(i)).getText()))
                return grid.getChildAt(i - 1);
        // Fails with the label key when no label in the grid has the localized text.
        throw new AssertionError(label);
    }
}
