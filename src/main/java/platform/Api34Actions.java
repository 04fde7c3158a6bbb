/*
 * Returns the platform's ACTION_SCROLL_IN_DIRECTION action object, the same shared instance on
 * every call, from a public class that other packages can reach.
 */
package platform;

import android.view.accessibility.AccessibilityNodeInfo;

/** Platform accessibility actions added in API 34; call only when SDK_INT is at least 34. */
public final class Api34Actions {
    private Api34Actions() {
    }

    public static AccessibilityNodeInfo.AccessibilityAction scrollInDirection() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION;
    }
}
