/*
 * Static helper that asks the ShortcutManager for an Intent describing the shortcut, for use as an
 * activity result.
 */
package shortcut;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

public final class ShortcutResultIntent {
  public static Intent createResultIntent(ShortcutManager manager, ShortcutInfo shortcut) {
    return manager.createShortcutResultIntent(shortcut);
  }
}
