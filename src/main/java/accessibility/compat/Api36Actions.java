/*
 * Returns the platform's ACTION_SET_EXTENDED_SELECTION action object, the same shared instance on
 * every call.
 */
package accessibility.compat;

import android.view.accessibility.AccessibilityNodeInfo;

/** Platform accessibility actions added in API 36.1; call only on that version or later. */
final class Api36Actions {
    private Api36Actions() {
    }

    static AccessibilityNodeInfo.AccessibilityAction create() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_EXTENDED_SELECTION;
    }
}
