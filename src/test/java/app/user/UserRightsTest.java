/*
 * Parses a rights string whose keys map to bits out of order and checks that getRight answers by
 * the mapped bit, not by the key's position.
 */
package app.user;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserRightsTest {

    @Test
    public void aGrantedRightIsFoundWhateverTheIndexOfItsKey() {
        UserRights rights = new UserRights();
        // bit 1 is granted; key (1,5) maps to bit 1 and key (1,2) to bit 3
        rights.parseRights("0,1;1,5,1;1,2,3");

        assertTrue(rights.getRight(1, 5));
        assertFalse(rights.getRight(1, 2));
    }
}
