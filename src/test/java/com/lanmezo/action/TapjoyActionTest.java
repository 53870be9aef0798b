package com.lanmezo.action;

import static org.junit.Assert.assertEquals;

import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapjoyActionTest {
    private final TapjoyAction action = new TapjoyAction();

    @Test
    public void userValuesReachTapjoyParsed() {
        action.setUser("user7");
        action.setUserLevel("12");
        action.setUserFriends("3");
        assertEquals("user7", Tapjoy.userId);
        assertEquals(12, Tapjoy.userLevel);
        assertEquals(3, Tapjoy.userFriendCount);
    }

    @Test
    public void trackEventSplitsSixFields() {
        action.trackEvent("shop|buy|gem|bonus|count|3");
        assertEquals("event|shop|buy|gem|bonus|count|3", Tapjoy.tracked.get(Tapjoy.tracked.size() - 1));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void trackEventWithAMissingFieldFails() {
        action.trackEvent("a|b|c|d|e|");
    }
}
