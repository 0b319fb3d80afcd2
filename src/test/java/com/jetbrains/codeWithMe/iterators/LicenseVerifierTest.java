/*
 * Checks LicenseVerifier on CMS signed data that TestSigner builds with the chain test root, then
 * intermediate (OU=PRODUCT-A), then signer. The signed content has to begin with the given nonce,
 * and only the rest is handed back. Wrong nonces, short content, two signers and the production
 * roots must be refused. An expired signer is refused in strict mode and accepted in lenient mode,
 * and only CA certificates count when an organizational unit is looked up.
 */
package com.jetbrains.codeWithMe.iterators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseVerifierTest
{
    /**
     * Sixteen ASCII bytes that the signed content must start with.
     */
    private static final byte[] NONCE   = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PAYLOAD = "licensed".getBytes(StandardCharsets.US_ASCII);

    /**
     * Built in the constructor; JUnit's default lifecycle makes a new instance per test method, so
     * each test gets fresh certificates.
     */
    private final X509Certificate intermediate;
    private final X509Certificate signer;

    LicenseVerifierTest() throws Exception
    {
        // The intermediate CA is valid from 60 days ago for 365 days; the signer is valid from
        // yesterday for 30 days.
        intermediate = TestSigner.issue("CN=Test Intermediate,OU=PRODUCT-A", true, TestSigner.ROOT, TestSigner.ROOT_KEY, -60, 365);
        signer       = TestSigner.issue("CN=Test Signer,OU=SIGNER-ONLY", false, intermediate, TestSigner.KEYS.getPrivate(), -1, 30);
    }

    private byte[] signed(final byte[] content, final X509Certificate... signers) throws Exception
    {
        // The first signer and the intermediate travel inside the CMS; the root is left out
        // because it comes from the trusted test.pem.
        return TestSigner.signCms(content, List.of(signers), List.of(signers[0], intermediate));
    }

    private static byte[] withNonce(final byte[] nonce)
    {
        // Nonce followed by payload, here 16 + 8 = 24 bytes.
        final byte[] content = new byte[nonce.length + PAYLOAD.length];
        System.arraycopy(nonce, 0, content, 0, nonce.length);
        System.arraycopy(PAYLOAD, 0, content, nonce.length, PAYLOAD.length);
        return content;
    }

    @Test
    void verifiesSignedDataAndRefusesBadData() throws Exception
    {
        final byte[] good = signed(withNonce(NONCE), signer);
        final LicenseVerifier verifier = new LicenseVerifier(LicenseProvider.test(), true);
        final VerifiedData data = verifier.verify(good, NONCE);
        assertArrayEquals(PAYLOAD, data.getContent());
        assertEquals(signer, data.getCertificate().getCertificate());

        // Only the last nonce byte differs.
        assertThrows(LicenseException.class, () -> verifier.verify(good, "0123456789abcdeX".getBytes(StandardCharsets.US_ASCII)));
        // Zero-padded, the short content would equal this nonce.
        final byte[] shortContent = "0123".getBytes(StandardCharsets.US_ASCII);
        assertThrows(LicenseException.class, () -> verifier.verify(signed(shortContent, signer), Arrays.copyOf(shortContent, NONCE.length)));
        // Two signer infos are refused even though both are valid.
        assertThrows(LicenseException.class, () -> verifier.verify(signed(withNonce(NONCE), signer, signer), NONCE));
        // The production roots do not include the test root.
        assertThrows(LicenseException.class, () -> new LicenseVerifier(LicenseProvider.production(), true).verify(good, NONCE));
    }

    @Test
    void strictRefusesExpiredSignerAndLenientAcceptsIt() throws Exception
    {
        // Valid from 30 days ago until yesterday.
        final X509Certificate expired = TestSigner.issue("CN=Expired Signer", false, intermediate, TestSigner.KEYS.getPrivate(), -30, -1);
        final byte[] data = signed(withNonce(NONCE), expired);
        assertThrows(LicenseException.class, () -> new LicenseVerifier(LicenseProvider.test(), true).verify(data, NONCE));
        final LicenseCertificate certificate = new LicenseVerifier(LicenseProvider.test(), false).verify(data, NONCE).getCertificate();
        assertEquals(expired, certificate.getCertificate());
        // Accepted with false, but the certificate still reports that it is not valid now.
        assertFalse(certificate.isValidNow());
    }

    @Test
    void findsOrganizationalUnitOfCaOnly() throws Exception
    {
        final LicenseCertificate certificate = new LicenseVerifier(LicenseProvider.test(), true).verify(signed(withNonce(NONCE), signer), NONCE).getCertificate();
        assertTrue(certificate.hasOrganizationalUnit("PRODUCT-A"));
        assertFalse(certificate.hasOrganizationalUnit("PRODUCT-B"));
        // The OU of the end certificate does not count; only the CA's OU is found.
        assertFalse(certificate.hasOrganizationalUnit("SIGNER-ONLY"));
    }
}
