/*
 * A CertPathValidator built from a given SPI, provider and algorithm name through the protected
 * JCA constructor, which also keeps the LicenseProvider it belongs to.
 */
package com.jetbrains.codeWithMe.iterators;

import java.security.Provider;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorSpi;

class ProviderCertPathValidator extends CertPathValidator
{
    final LicenseProvider licenseProvider;

    ProviderCertPathValidator(final LicenseProvider licenseProvider, final CertPathValidatorSpi spiImpl, final Provider provider, final String algorithm)
    {
        super(spiImpl, provider, algorithm);
        this.licenseProvider = licenseProvider;
    }
}
