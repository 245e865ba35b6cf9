/*
 * Checks that AppIdentity turns spaces in the name into underscores and joins the version after a
 * space, that toPayload copies name and version with a null type read back as an empty string, and
 * that a null name gives no payload.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import model.IdentityInfo;

@RunWith(RobolectricTestRunner.class)
public class AppIdentityTest {

    @Test
    public void nameIsSanitizedAndPayloadFilled() {
        AppIdentity identity = new AppIdentity("My TV Remote", "2.1", null);
        assertEquals("My_TV_Remote 2.1", identity.fullName());
        IdentityInfo payload = identity.toPayload();
        assertEquals("My_TV_Remote 2.1", payload.fullName);
        assertEquals("2.1", payload.version);
        assertEquals("", payload.type);

        // Thirty copies of "a b" make 90 characters, and the full name comes out at 50.
        AppIdentity noVersion = new AppIdentity("a b".repeat(30), "", "tv");
        assertEquals(50, noVersion.fullName().length());
        assertEquals("a_ba_b", noVersion.fullName().substring(0, 6));
        assertEquals("", noVersion.toPayload().version);

        assertNull(new AppIdentity(null, "1", "tv").toPayload());
    }
}
