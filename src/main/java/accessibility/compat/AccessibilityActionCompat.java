/*
 * Builds the set of accessibility actions this compat layer knows, each instance pairing an
 * integer action id with a platform action object. The static initializer runs once at class load
 * and creates one instance per action, keeping four scrolling ones in public constants. When the
 * running platform lacks an action, null is passed and the constructor substitutes an unlabelled
 * platform action built from the id, so the constructor never leaves platformAction null. Equality
 * and hashing follow the platform action alone, and toString prefers a symbolic name for the id,
 * falling back to the action's label.
 */
package accessibility.compat;

import platform.Api34Actions;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityViewCommand;

/**
 * Pairs an accessibility action id with its platform {@link AccessibilityNodeInfo.AccessibilityAction}.
 */
public final class AccessibilityActionCompat {
    /**
     * Shared scroll-forward instance with id 4096, assigned inside the static block, so it is
     * ready as soon as the class has loaded.
     */
    public static final AccessibilityActionCompat ACTION_SCROLL_FORWARD;
    public static final AccessibilityActionCompat ACTION_SCROLL_BACKWARD;
    /**
     * Unlike the forward and backward constants, the up and down constants wrap the framework's
     * predefined action objects, and their ids come from android.R.id.
     */
    public static final AccessibilityActionCompat ACTION_SCROLL_UP;
    public static final AccessibilityActionCompat ACTION_SCROLL_DOWN;
    /**
     * Integer id of the action; for the power-of-two entries it equals the id given to the
     * platform action, while later entries take it from android.R.id resources.
     */
    public final int actionId;
    /**
     * Typed as Object, but every call in this class stores an
     * AccessibilityNodeInfo.AccessibilityAction here; toString casts it back, so callers of the
     * public constructor need to pass that type or null.
     */
    public final Object platformAction;

    static {
        // Ids from 1 up to 2097152 are successive powers of two, each given both to the new
        // platform action and to actionId so the two match; the last argument names an argument
        // class for actions that take parameters, such as 256 and 512 with
        // MoveAtGranularityArguments.
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(1, null), 1, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(2, null), 2, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(4, null), 4, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(8, null), 8, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(16, null), 16, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(32, null), 32, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(64, null), 64, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(128, null), 128, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(256, null), 256, AccessibilityViewCommand.MoveAtGranularityArguments.class);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(512, null), 512, AccessibilityViewCommand.MoveAtGranularityArguments.class);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(1024, null), 1024, AccessibilityViewCommand.MoveHtmlArguments.class);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(2048, null), 2048, AccessibilityViewCommand.MoveHtmlArguments.class);
        ACTION_SCROLL_FORWARD = new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(4096, null), 4096, null);
        ACTION_SCROLL_BACKWARD = new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(8192, null), 8192, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(16384, null), 16384, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(32768, null), 32768, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(65536, null), 65536, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(131072, null), 131072, AccessibilityViewCommand.SetSelectionArguments.class);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(262144, null), 262144, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(524288, null), 524288, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(1048576, null), 1048576, null);
        new AccessibilityActionCompat(new AccessibilityNodeInfo.AccessibilityAction(2097152, null), 2097152, AccessibilityViewCommand.SetTextArguments.class);
        // From here on the platform action is the framework's predefined constant and the id comes
        // from an android.R.id resource, so the two are supplied separately.
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN, android.R.id.accessibilityActionShowOnScreen, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION, android.R.id.accessibilityActionScrollToPosition, AccessibilityViewCommand.ScrollToPositionArguments.class);
        ACTION_SCROLL_UP = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP, android.R.id.accessibilityActionScrollUp, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT, android.R.id.accessibilityActionScrollLeft, null);
        ACTION_SCROLL_DOWN = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN, android.R.id.accessibilityActionScrollDown, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT, android.R.id.accessibilityActionScrollRight, null);
        // Actions newer than a given SDK level are passed as null on older releases; on SDK 28,
        // for example, this yields an unlabelled action whose id is
        // android.R.id.accessibilityActionPageUp, created by the constructor.
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP : null, android.R.id.accessibilityActionPageUp, null);
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN : null, android.R.id.accessibilityActionPageDown, null);
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT : null, android.R.id.accessibilityActionPageLeft, null);
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT : null, android.R.id.accessibilityActionPageRight, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK, android.R.id.accessibilityActionContextClick, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS, android.R.id.accessibilityActionSetProgress, AccessibilityViewCommand.SetProgressArguments.class);
        // Thresholds differ per action: 26 here, 28 for the tooltip actions, 30 for press-and-hold
        // and IME enter, 32 for drag, 33 for text suggestions and 34 for directional scrolling.
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 26 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW : null, android.R.id.accessibilityActionMoveWindow, AccessibilityViewCommand.MoveWindowArguments.class);
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 28 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP : null, android.R.id.accessibilityActionShowTooltip, null);
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 28 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP : null, android.R.id.accessibilityActionHideTooltip, null);
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 30 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD : null, android.R.id.accessibilityActionPressAndHold, null);
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 30 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER : null, android.R.id.accessibilityActionImeEnter, null);
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START : null, android.R.id.accessibilityActionDragStart, null);
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP : null, android.R.id.accessibilityActionDragDrop, null);
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL : null, android.R.id.accessibilityActionDragCancel, null);
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 33 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS : null, android.R.id.accessibilityActionShowTextSuggestions, null);
        // This action comes from a helper call rather than a framework field; the conditional
        // evaluates that call only when SDK_INT is at least 34.
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 34 ? Api34Actions.scrollInDirection() : null, android.R.id.accessibilityActionScrollInDirection, null);
        // Needs the full platform version 36.1 or later
        new AccessibilityActionCompat(Build.VERSION.SDK_INT >= 36 && Build.VERSION.SDK_INT_FULL >= Build.VERSION_CODES_FULL.BAKLAVA_1 ? Api36Actions.create() : null, android.R.id.accessibilityActionSetExtendedSelection, null);
    }

    // Without a platform action, an unlabelled one is created for the id
    public AccessibilityActionCompat(Object platformAction, int actionId, Class<?> argumentsClass) {
        this.actionId = actionId;
        // Substituting a new action for null is what lets hashCode and toString use platformAction
        // directly.
        if (platformAction == null) {
            this.platformAction = new AccessibilityNodeInfo.AccessibilityAction(actionId, null);
        } else {
            this.platformAction = platformAction;
        }
    }

    @Override
    public final boolean equals(Object other) {
        // The instanceof test alone already rejects null, so any object that is not an
        // AccessibilityActionCompat is unequal.
        if (other == null || !(other instanceof AccessibilityActionCompat)) {
            return false;
        }
        // Two instances match when their platform actions are equal, whatever their actionId; a
        // null platform action would match only another null one.
        Object otherAction = ((AccessibilityActionCompat) other).platformAction;
        if (this.platformAction == null) {
            if (otherAction != null) {
                return false;
            }
        } else if (!this.platformAction.equals(otherAction)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash comes from the platform action alone, so instances that are equal under equals
        // also hash alike.
        if (this.platformAction != null) {
            return this.platformAction.hashCode();
        }
        return 0;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AccessibilityActionCompat: ");
        // Starts from the symbolic name for actionId; only when that lookup returns ACTION_UNKNOWN
        // is the platform action's label considered.
        String actionSymbolicName = ActionNames.symbolicName(this.actionId);
        if (actionSymbolicName.equals("ACTION_UNKNOWN")) {
            // With no label the ACTION_UNKNOWN text is kept; the cast requires platformAction to
            // be an AccessibilityAction.
            if (((AccessibilityNodeInfo.AccessibilityAction) this.platformAction).getLabel() != null) {
                actionSymbolicName = ((AccessibilityNodeInfo.AccessibilityAction) this.platformAction).getLabel().toString();
            }
        }
        sb.append(actionSymbolicName);
        return sb.toString();
    }
}
