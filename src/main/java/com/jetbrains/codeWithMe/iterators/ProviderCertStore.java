/*
 * A CertStore built from a given SPI, provider, store type and store parameters through the
 * protected JCA constructor, which also keeps the LicenseProvider it belongs to.
 */
package com.jetbrains.codeWithMe.iterators;

import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;

class ProviderCertStore extends CertStore
{
    final LicenseProvider licenseProvider;

    ProviderCertStore(final LicenseProvider licenseProvider, final CertStoreSpi spiImpl, final Provider provider,
                      final String type, final CertStoreParameters params)
    {
        super(spiImpl, provider, type, params);
        this.licenseProvider = licenseProvider;
    }
}
