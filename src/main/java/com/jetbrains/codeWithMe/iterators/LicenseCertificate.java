package com.jetbrains.codeWithMe.iterators;

import java.io.IOException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Signer certificate of a license together with its certificate path, as returned by
 * {@link LicenseProvider#buildCertificate}.
 */
public class LicenseCertificate
{
    private final X509Certificate certificate;
    private final CertPath        certPath;

    /**
     * Caches results per OU value; ConcurrentHashMap lets hasOrganizationalUnit be called from
     * several threads.
     */
    private final Map<String, Boolean> ouCache = new ConcurrentHashMap<String, Boolean>();

    /**
     * Creates a new license certificate instance from the given certificate and certificate path.
     *
     * @param certificate the signer certificate.
     * @param certPath    the path of certificates ending in the signer certificate.
     */
    public LicenseCertificate(final X509Certificate certificate, final CertPath certPath)
    {
        this.certificate = certificate;
        this.certPath = certPath;
    }

    /**
     * Returns the signer certificate for the license.
     *
     * @return an {@code X509Certificate} instance.
     */
    public X509Certificate getCertificate()
    {
        return certificate;
    }

    /**
     * Checks whether the signer certificate is valid now.
     *
     * @return {@code true} is the signer certificate is valid now.
     */
    public boolean isValidNow()
    {
        final long now = System.currentTimeMillis();
        // Both bounds are inclusive, in milliseconds.
        return now >= certificate.getNotBefore().getTime() && now <= certificate.getNotAfter().getTime();
    }

    /**
     * Checks whether the certificate chain of the signer certificate contains a certificate with
     * a given value in the organizational unit ("OU") field of its subject name. This check would
     * typically be used to verify that a certain component is signed by a certain signer.
     *
     * @param productCode     the expected value of the OU field.
     * @return {@code true} if the certificate chain contains a certificate with the given value in the OU field.
     */
    public boolean hasOrganizationalUnit(final String productCode)
    {
        // The first call computes and caches the answer; later calls for the same code never scan
        // the path again.
        return ouCache.computeIfAbsent(productCode, k -> matchesOrganizationalUnit(productCode, k));
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    private Boolean matchesOrganizationalUnit(final String productCode, final String k)
    {
        for (Certificate certificate : certPath.getCertificates())
        {
            if (certificate instanceof X509Certificate)
            {
                final X509Certificate x509Certificate = (X509Certificate) certificate;

                final boolean[] keyUsage = x509Certificate.getKeyUsage();
                // Index 5 of the X.509 key usage bits is keyCertSign; a certificate without the
                // extension does not qualify.
                final boolean isKeyCertSign = keyUsage != null && keyUsage[5];

                // getBasicConstraints returns -1 for non-CA certificates, so only CA certificates
                // are considered.
                final int basicConstraints = x509Certificate.getBasicConstraints();

                // check if the certificate is allowed to use 'keyCertSign'
                // RFC5280 4.2.1.9. Basic Constraints
                if (isKeyCertSign && basicConstraints >= 0)
                {
                    final X500Name x500Name;
                    try
                    {
                        x500Name = X500Name.getInstance(ASN1Primitive
                                .fromByteArray(x509Certificate
                                        .getSubjectX500Principal()
                                        .getEncoded()));
                    }
                    catch (IOException ioExp)
                    {
                        // An unreadable subject name fails the call rather than counting as a
                        // non-match.
                        throw new RuntimeException(ioExp);
                    }

                    final RDN[] ouRDNs = x500Name.getRDNs(BCStyle.OU);
                    for (RDN ouRDN : ouRDNs)
                    {
                        final AttributeTypeAndValue[] atvs = ouRDN.getTypesAndValues();
                        for (AttributeTypeAndValue atv : atvs)
                        {
                            final ASN1Encodable ou = atv.getValue();
                            // Only string-typed OU values are compared, exactly and
                            // case-sensitively.
                            if (ou instanceof ASN1String && productCode.equals(((ASN1String) ou).getString()))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
