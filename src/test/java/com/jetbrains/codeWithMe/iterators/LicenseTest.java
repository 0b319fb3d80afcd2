/*
 * Drives License end to end with keys that TestSigner signs at run time under the test root,
 * checking which keys are refused, how each JSON field is read and what wrong JSON types give.
 * Paid-up dates are computed from today, so the expiry checks hold whenever the test runs. A key
 * has four '-'-joined parts: the id, then the Base64 of the JSON, of the signature and of the
 * certificate.
 */
package com.jetbrains.codeWithMe.iterators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

class LicenseTest
{
    /**
     * Grace days written into the JSON; the paid-up dates below are placed relative to it.
     */
    private static final int    GRACE = 3;
    /**
     * The backslash is doubled so the JSON text holds a JSON unicode escape, which the parser must
     * decode; AA is paid up to GRACE + 1 = 4 days ago and BB to 5 days ago.
     */
    private static final String JSON  = "{\"licenseId\":\"L1\",\"licenseeName\":\"Ann \\u00e9\",\"assigneeName\":\"Bob\",\"assigneeEmail\":\"bob@example.org\","
            + "\"licenseRestriction\":\"internal\",\"checkConcurrentUse\":true,\"autoProlongated\":true,\"metadata\":\"0120\",\"hash\":\"h1\","
            + "\"gracePeriodDays\":" + GRACE + ",\"products\":["
            + "{\"code\":\"AA\",\"fallbackDate\":\"2026-01-31\",\"paidUpTo\":\"" + LocalDate.now().minusDays(GRACE + 1) + "\",\"extended\":true,"
            + "\"properties\":{\"users\":\"5\",\"trial\":\"true\",\"assetDataId\":\"asset-1\"}},"
            + "{\"code\":\"BB\",\"paidUpTo\":\"" + LocalDate.now().minusDays(GRACE + 2) + "\",\"properties\":{\"users\":\"many\"}}]}";

    @Test
    void opensTestKeyAndRefusesForgedOnes() throws Exception
    {
        final String key = TestSigner.licenseKey("L1", JSON);
        assertEquals("L1", new License(key, true).getLicenseId());
        // Without the true argument the same test-signed key must be refused.
        assertThrows(LicenseException.class, () -> new License(key));

        // Standard Base64 never contains '-', so the split gives exactly four parts.
        final String[] parts = key.split("-");
        // The same key with the certificate part dropped must be refused.
        assertThrows(LicenseException.class, () -> new License("L1-" + parts[1] + "-" + parts[2], true));
        final String changed = Base64.toBase64String(JSON.replace("Bob", "Eve").getBytes(StandardCharsets.UTF_8));
        // JSON altered after signing no longer matches the signature.
        assertThrows(LicenseException.class, () -> new License(String.join("-", parts[0], changed, parts[2], parts[3]), true));
        // A validly signed top-level array instead of an object is refused.
        assertThrows(LicenseException.class, () -> new License(TestSigner.licenseKey("L1", "[\"L1\"]"), true));
        // The id in the key must match licenseId inside the JSON.
        assertThrows(LicenseException.class, () -> new License(TestSigner.licenseKey("L2", JSON), true));
    }

    @Test
    void readsFields() throws Exception
    {
        final License license = new License(TestSigner.licenseKey("L1", JSON), true);
        assertEquals("Ann \u00e9", license.getLicenseeName());
        assertEquals("Bob", license.getAssigneeName());
        assertEquals("bob@example.org", license.getAssigneeEmail());
        assertEquals("internal", license.getLicenseRestriction());
        assertTrue(license.isCheckConcurrentUse());
        assertTrue(license.isAutoProlongated());
        assertEquals("0120", license.getMetadata());
        assertEquals("h1", license.getHash());
        assertEquals(GRACE, license.getGracePeriodDays());
        assertEquals(List.of("AA", "BB"), IterableUtils.collectInto(license.getProducts(), new ArrayList<>()));
        assertEquals(LocalDate.of(2026, 1, 31), license.getFallbackDate("AA"));
        assertEquals(LocalDate.now().minusDays(GRACE + 1), license.getPaidUpTo("AA"));
        assertTrue(license.isExtended("AA"));
        assertFalse(license.isExtended("BB"));
        assertEquals(5, license.getUsersCount("AA"));
        // A users value that is not a number, and an unknown product, both give -1.
        assertEquals(-1, license.getUsersCount("BB"));
        assertEquals(-1, license.getUsersCount("ZZ"));
        assertEquals(true, license.getTrial("AA"));
        // An absent trial property gives null rather than false.
        assertNull(license.getTrial("BB"));
        assertEquals("asset-1", license.getAssetDataId("AA"));
        assertEquals("5", license.getProperty("AA", "users"));

        // AA's paid-up date lies GRACE + 1 days back and must still count as not expired, while
        // BB's, one day further back, counts as expired; an unknown product counts as expired too.
        assertFalse(license.isExpired("AA"));
        assertTrue(license.isExpired("BB"));
        assertTrue(license.isExpired("ZZ"));
    }

    @Test
    void wrongTypesGiveNullOrDefault() throws Exception
    {
        // Every field has the wrong type: a number for a name, strings for a boolean and an int,
        // products given as a bare string or with a numeric code, a fallbackDate that is not a
        // real calendar day, and properties given as an array.
        final License license = new License(TestSigner.licenseKey("L3", "{\"licenseId\":\"L3\",\"licenseeName\":5,\"checkConcurrentUse\":\"true\","
                + "\"gracePeriodDays\":\"3\",\"products\":[\"AA\",{\"code\":7},{\"code\":\"CC\",\"fallbackDate\":\"2026-02-30\",\"properties\":[]}]}"), true);
        assertNull(license.getLicenseeName());
        assertFalse(license.isCheckConcurrentUse());
        assertEquals(0, license.getGracePeriodDays());
        // Products without a string code are dropped, leaving only CC.
        assertEquals(List.of("CC"), IterableUtils.collectInto(license.getProducts(), new ArrayList<>()));
        assertNull(license.getFallbackDate("CC"));
        // CC has no paidUpTo, yet must not count as expired.
        assertFalse(license.isExpired("CC"));
        assertNull(license.getAssetDataId("CC"));
        // Text that is not in ISO year-month-day form gives null instead of throwing.
        assertNull(License.parseDate("31.01.2026"));
    }

    @Test
    void findsNoProductionLicense() throws Exception
    {
        final String key = TestSigner.licenseKey("L1", JSON);
        assertNull(License.findForProducts(null, List.of("AA")));
        assertNull(License.findForProducts(key, List.of()));
        // A null key, an empty product list and even this valid test key with a listed product all
        // give null.
        assertNull(License.findForProducts(key, List.of("AA")));
    }
}
