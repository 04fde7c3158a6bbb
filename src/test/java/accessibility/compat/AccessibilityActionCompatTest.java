/*
 * Robolectric tests of AccessibilityActionCompat. The first test checks toString, which prints a
 * prefix followed by the id's symbolic name, or by the action's label when the id has no name. The
 * second test checks equals and hashCode, which follow the platform action rather than the id
 * passed in.
 */
package accessibility.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityActionCompatTest {
    @Test
    public void toStringNamesTheActionThenFallsBackToItsLabel() {
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_FORWARD",
                AccessibilityActionCompat.ACTION_SCROLL_FORWARD.toString());
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_DOWN",
                AccessibilityActionCompat.ACTION_SCROLL_DOWN.toString());
        // Built from an id alone, the compat still takes its name from ActionNames, here for a
        // resource-id action.
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_IN_DIRECTION",
                new AccessibilityActionCompat(null, android.R.id.accessibilityActionScrollInDirection, null).toString());
        // custom has no case in ActionNames.symbolicName, so the printed name falls back to the
        // platform action's label.
        int custom = 0x7f0a0001;
        assertEquals("AccessibilityActionCompat: Call the sender",
                new AccessibilityActionCompat(new AccessibilityAction(custom, "Call the sender"), custom, null).toString());
        // With no platform action there is no label either, so the fallback name is printed.
        assertEquals("AccessibilityActionCompat: ACTION_UNKNOWN",
                new AccessibilityActionCompat(null, custom, null).toString());
    }

    @Test
    public void equalityFollowsThePlatformAction() {
        AccessibilityActionCompat unlabelled = new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        assertEquals(AccessibilityActionCompat.ACTION_SCROLL_FORWARD, unlabelled);
        assertEquals(AccessibilityActionCompat.ACTION_SCROLL_FORWARD.hashCode(), unlabelled.hashCode());
        // The id 99 differs from the action's own id, yet the two compare equal because equality
        // uses the platform action.
        assertEquals(AccessibilityActionCompat.ACTION_SCROLL_UP,
                new AccessibilityActionCompat(AccessibilityAction.ACTION_SCROLL_UP, 99, null));
        assertNotEquals(AccessibilityActionCompat.ACTION_SCROLL_FORWARD, AccessibilityActionCompat.ACTION_SCROLL_BACKWARD);
    }
}
