/*
 * Checks under Robolectric that Strings.get gives Hungarian texts by default and English only once
 * the stored language setting is exactly lowercase "en", with arguments such as "42" filled into
 * the text.
 */
package hu.daldatia.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringsTest {
    @Test
    public void textsAreHungarianUnlessNativeLangIsEn() {
        Context ctx = Pushes.app();
        assertEquals("Nyugtázás", Strings.get(ctx, "acknowledge"));
        assertEquals("#42 incidens nyugtázva ✓", Strings.get(ctx, "incident_acked", "42"));
        // Uppercase "EN" must still give Hungarian, so the language match is case-sensitive.
        IrrConfig.putString(ctx, Strings.LANG, "EN");
        assertEquals("Nyugtázás", Strings.get(ctx, "acknowledge"));
        IrrConfig.putString(ctx, Strings.LANG, "en");
        assertEquals("Acknowledge", Strings.get(ctx, "acknowledge"));
        assertEquals("Incident #42 acknowledged ✓", Strings.get(ctx, "incident_acked", "42"));
        // A key with no text comes back unchanged.
        assertEquals("no_such_text", Strings.get(ctx, "no_such_text"));
    }
}
