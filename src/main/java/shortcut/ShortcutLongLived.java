/*
 * Static helper that sets the long-lived flag on a shortcut builder and returns that builder.
 */
package shortcut;

import android.content.pm.ShortcutInfo;

public final class ShortcutLongLived {
  public static ShortcutInfo.Builder applyLongLived(
      ShortcutInfo.Builder builder, boolean longLived) {
    return builder.setLongLived(longLived);
  }
}
