package accessibility.compat;

/** The arguments type of the actions that AccessibilityActionCompat pairs with it. */
final class WindowMoveArguments {
}
