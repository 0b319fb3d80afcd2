/*
 * Sets up test signing material once per JVM in the static initializer: a fresh RSA key pair, plus
 * the test root certificate and its private key. issue makes certificates for that one public key
 * under any issuer, and licenseKey and signCms build on it. Because every issued certificate
 * carries the same public key, a signature made with the KEYS private key verifies against any of
 * them. Serials come from one atomic counter shared by all calls, so certificates issued in a run
 * have distinct serials even across threads.
 */
package com.jetbrains.codeWithMe.iterators;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

/**
 * Issues certificates under the test root and signs test licenses and CMS data with them, all at
 * run time; one key pair serves every certificate issued here.
 */
final class TestSigner
{
    static final KeyPair         KEYS;
    /**
     * Read from the same test.pem that LicenseProvider.test trusts, so chains issued here end at a
     * trusted anchor.
     */
    static final X509Certificate ROOT;
    static final PrivateKey      ROOT_KEY;
    /**
     * incrementAndGet runs before first use, so the first serial issued is 2.
     */
    private static final AtomicLong serial = new AtomicLong(1);

    static
    {
        // The key lies at the classpath root, while test.pem is resolved beside LicenseProvider;
        // if it is missing, the null stream makes the reader throw, and the class fails to
        // initialise with an IllegalStateException as cause.
        try (Reader key = new InputStreamReader(TestSigner.class.getResourceAsStream("/test-root-key.pem"), StandardCharsets.US_ASCII))
        {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A new 2048-bit pair each run, so certificates and signatures never carry over
            // between runs.
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
            ROOT = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(LicenseProvider.class.getResourceAsStream("test.pem"));
            // The PEM must hold an unencrypted PKCS#8 key; PEMParser gives other objects for other
            // PEM types, and the cast then fails.
            ROOT_KEY = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo)new PEMParser(key).readObject());
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate for KEYS with the given subject, valid from and until the given days from now. */
    static X509Certificate issue(final String subject, final boolean ca, final X509Certificate issuer, final PrivateKey issuerKey,
                                 final int fromDays, final int untilDays) throws Exception
    {
        final Instant now = Instant.now();
        // Negative day counts put dates in the past, so -30 and -1 give a certificate that expired
        // yesterday; the issuer's subject becomes this certificate's issuer name.
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial.incrementAndGet()),
                Date.from(now.plus(fromDays, ChronoUnit.DAYS)), Date.from(now.plus(untilDays, ChronoUnit.DAYS)), new X500Name(subject), KEYS.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // PKIX accepts a certificate as issuer only with CA basic constraints and keyCertSign, so
        // CAs get those, while end certificates get digitalSignature only.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign : KeyUsage.digitalSignature));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /** A four-part license key for the JSON, signed by a certificate that the test root issued. */
    static String licenseKey(final String id, final String json) throws Exception
    {
        final byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // The license signature uses SHA1withRSA over the UTF-8 JSON bytes, unlike the
        // SHA256withRSA used for certificates and CMS.
        final Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(KEYS.getPrivate());
        signature.update(data);
        // A new end certificate per key, issued directly by the root, with no intermediate.
        final X509Certificate signer = issue("CN=Test Licenses", false, ROOT, ROOT_KEY, -1, 30);
        // The certificate goes in DER form; all three binary parts are standard Base64, which
        // never contains the '-' separator.
        return String.join("-", id, Base64.toBase64String(data), Base64.toBase64String(signature.sign()), Base64.toBase64String(signer.getEncoded()));
    }

    /** CMS signed data holding the content, signed once by each signer, carrying the certificates. */
    static byte[] signCms(final byte[] content, final List<X509Certificate> signers, final List<X509Certificate> certificates) throws Exception
    {
        final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        for (final X509Certificate signer : signers)
        {
            // Signed when the certificate became valid, so that an expired certificate was valid then.
            final Attribute signingTime = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signer.getNotBefore())));
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signingTime)))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(KEYS.getPrivate()), signer));
        }
        // Only the listed certificates are carried; a signer's certificate is not added unless it
        // is in this list.
        generator.addCertificates(new JcaCertStore(certificates));
        // true encapsulates the content in the CMS, so the verifier reads it from the signed data
        // itself.
        return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
    }
}
