/*
 * Turns the X.509 roots in one classpath resource into PKIX trust anchors, then checks that a
 * license signer certificate chains to one of them. buildCertificate parses the signer and any
 * intermediates and puts them in an in-memory certificate store. A PKIX builder then searches that
 * store for a path that ends at the signer, and a PKIX validator checks the built path again with
 * the same parameters. The BouncyCastle engines are built directly around the one shared provider
 * object, not looked up by name. The trust set is fixed once an instance exists, and instances
 * come only from production() and test().
 */
package com.jetbrains.codeWithMe.iterators;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;

/**
 * Trusts the root certificates of one PEM resource beside this class and builds license signer
 * certificate paths up to them.
 */
public class LicenseProvider
{
    /** Hands the PKIX and certificate store engines their algorithms; never registered in Security. */
    private static final Provider bouncyCastle = new BouncyCastleProvider();

    /**
     * Filled only by the constructor and only read afterwards; if the resource holds no
     * certificate it stays empty, and PKIXBuilderParameters then throws
     * InvalidAlgorithmParameterException, which reaches callers as a LicenseException.
     */
    private final Set<TrustAnchor> trustAnchors = new HashSet<>();

    private LicenseProvider(final String rootsResource)
    {
        // A name without a leading slash resolves against this class's package, so the PEM files
        // must sit beside LicenseProvider; try-with-resources tolerates the null stream that the
        // next line checks.
        try (InputStream in = LicenseProvider.class.getResourceAsStream(rootsResource))
        {
            // Fails at construction instead of leaving an empty trust set that would only show up
            // at the first license check.
            if (in == null) throw new IllegalStateException("Missing resource " + rootsResource);
            // Reads every certificate in the stream, so one PEM file may carry several roots, each
            // becoming its own anchor.
            for (final Certificate root : CertificateFactory.getInstance("X.509").generateCertificates(in))
            {
                // A null name-constraints argument means the anchor puts no name restriction on
                // paths below it.
                trustAnchors.add(new TrustAnchor((X509Certificate)root, null));
            }
        }
        catch (IOException | GeneralSecurityException e)
        {
            // Wrapping read and parse errors in an unchecked exception lets the factory methods
            // declare no checked exceptions.
            throw new IllegalStateException("Cannot read " + rootsResource, e);
        }
    }

    /** Trusts the production roots of production.pem. */
    public static LicenseProvider production()
    {
        return new LicenseProvider("production.pem");
    }

    /** Trusts the test root of test.pem. */
    public static LicenseProvider test()
    {
        return new LicenseProvider("test.pem");
    }

    /**
     * Builds and validates the path from the signer certificate, through the intermediates, to one
     * of the trusted roots; revocation is not checked. When lenient, the dates are checked as of the
     * signer's notBefore rather than now.
     */
    public LicenseCertificate buildCertificate(final byte[] certificate, final Collection<byte[]> intermediates, final boolean lenient) throws LicenseException
    {
        try
        {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            final X509Certificate signer = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(certificate));
            final List<Certificate> certificates = new ArrayList<>();
            certificates.add(signer);
            // Intermediates may arrive in any order and extras are simply not used; with an empty
            // collection the signer must be issued directly by a root.
            for (final byte[] intermediate : intermediates)
            {
                certificates.add(factory.generateCertificate(new ByteArrayInputStream(intermediate)));
            }
            final CollectionCertStoreParameters storeParameters = new CollectionCertStoreParameters(certificates);
            final CertStore store = new ProviderCertStore(this, new CertStoreCollectionSpi(storeParameters), bouncyCastle, "Collection", storeParameters);

            final X509CertSelector target = new X509CertSelector();
            // Matching this exact certificate stops the builder from ending a path at some other
            // certificate in the store.
            target.setCertificate(signer);
            final PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustAnchors, target);
            parameters.addCertStore(store);
            parameters.setRevocationEnabled(false);
            // Example: a signer valid from 30 days ago until yesterday fails the strict check, but
            // passes when lenient because the whole path is then checked as of 30 days ago.
            if (lenient) parameters.setDate(signer.getNotBefore());

            final CertPathBuilder builder = new ProviderCertPathBuilder(this, new PKIXCertPathBuilderSpi(), bouncyCastle, "PKIX");
            final PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)builder.build(parameters);
            final CertPathValidator validator = new ProviderCertPathValidator(this, new PKIXCertPathValidatorSpi(), bouncyCastle, "PKIX");
            // Only a thrown CertPathValidatorException matters here; the result is not used.
            validator.validate(result.getCertPath(), parameters);
            return new LicenseCertificate(signer, result.getCertPath());
        }
        catch (GeneralSecurityException e)
        {
            // Every parse, build, validation or parameter failure ends up here, keeping the
            // original message and cause.
            throw new LicenseException(e.getMessage(), e);
        }
    }
}
