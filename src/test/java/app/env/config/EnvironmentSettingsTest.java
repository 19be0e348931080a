/*
 * Checks that EnvironmentSettings.load still returns true and stores the pair that follows a key
 * given without a value.
 */
package app.env.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnvironmentSettingsTest {

    @Test
    public void loadSkipsAKeyWithoutAValueAndStoresTheFollowingPairs() {
        EnvironmentSettings settings = new EnvironmentSettings();
        assertTrue(settings.load("Width,Height=20", false));
        assertEquals("20", settings.get2("Height"));
    }
}
