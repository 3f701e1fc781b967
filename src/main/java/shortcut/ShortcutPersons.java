/*
 * Static helper that attaches an array of Person objects to a shortcut builder and returns the
 * builder.
 */
package shortcut;

import android.app.Person;
import android.content.pm.ShortcutInfo;

public final class ShortcutPersons {
  public static ShortcutInfo.Builder applyPersons(ShortcutInfo.Builder builder, Person[] persons) {
    return builder.setPersons(persons);
  }
}
