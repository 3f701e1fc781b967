/*
 * Static helper that asks the ShortcutManager to pin a shortcut, passing an IntentSender for
 * success notification, and returns the manager's boolean result.
 */
package shortcut;

import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

public final class ShortcutPinRequest {
  public static boolean requestPinShortcut(
      ShortcutManager manager, ShortcutInfo shortcut, IntentSender successCallback) {
    return manager.requestPinShortcut(shortcut, successCallback);
  }
}
