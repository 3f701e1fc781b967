/*
 * Static helper returning whether the ShortcutManager reports support for pin-shortcut requests.
 */
package shortcut;

import android.content.pm.ShortcutManager;

public final class ShortcutPinSupport {
  public static boolean isPinShortcutSupported(ShortcutManager manager) {
    return manager.isRequestPinShortcutSupported();
  }
}
