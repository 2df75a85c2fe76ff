/*
 * Loads the core.util.TestBundle bundle and checks three cases: a present key, a missing key
 * returned as MISSING_KEY_PREFIX plus the key, and a message formatted with one argument.
 */
package core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class I18NTest
{
    @Test
    public void absentKeyGivesPrefixedKey()
    {
        I18N i18n = new I18N("core.util.TestBundle");
        assertEquals("Hello", i18n.getString("hello"));
        assertEquals(I18N.MISSING_KEY_PREFIX + "nope", i18n.getString("nope"));
        assertEquals("Hello Ann", i18n.getString("greet", new Object[] { "Ann" }));
    }
}
