/*
 * A CertPathBuilder built from a given SPI, provider and algorithm name through the protected JCA
 * constructor, which also keeps the LicenseProvider it belongs to.
 */
package com.jetbrains.codeWithMe.iterators;

import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderSpi;

class ProviderCertPathBuilder extends CertPathBuilder
{
    final LicenseProvider licenseProvider;

    ProviderCertPathBuilder(final LicenseProvider licenseProvider, final CertPathBuilderSpi spiImpl, final Provider provider, final String algorithm)
    {
        super(spiImpl, provider, algorithm);
        this.licenseProvider = licenseProvider;
    }
}
