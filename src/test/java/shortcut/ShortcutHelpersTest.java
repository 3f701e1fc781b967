package shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Person;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shortcut helpers against Android's ShortcutManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutHelpersTest {

    @Test
    public void buildsALongLivedShortcutWithPersonsAndPinsIt() {
        Application app = RuntimeEnvironment.getApplication();
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(app, "live")
                .setShortLabel("Go live").setIntent(new Intent(Intent.ACTION_VIEW));
        Person ann = new Person.Builder().setName("Ann").build();
        assertSame(builder, ShortcutPersons.applyPersons(ShortcutLongLived.applyLongLived(builder, true), new Person[]{ann}));
        ShortcutInfo shortcut = builder.build();
        assertTrue(shortcut.isLongLived());
        assertEquals("Ann", shortcut.getPersons()[0].getName());

        assertTrue(ShortcutPinSupport.isPinShortcutSupported(manager));
        assertTrue(ShortcutPinRequest.requestPinShortcut(manager, shortcut, null));
        assertEquals("live", manager.getPinnedShortcuts().get(0).getId());
        assertNotNull(ShortcutResultIntent.createResultIntent(manager, shortcut));
        shadowOf(manager).setIsRequestPinShortcutSupported(false);
        assertFalse(ShortcutPinSupport.isPinShortcutSupported(manager));
    }
}
