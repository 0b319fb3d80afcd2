/*
 * Holds the license content bytes that LicenseVerifier returns after stripping the nonce, together
 * with the certificate that signed them; the array is handed out without copying.
 */
package com.jetbrains.codeWithMe.iterators;

public class VerifiedData
{
    private final byte[] content;
    private final LicenseCertificate certificate;

    public VerifiedData(final byte[] content, final LicenseCertificate certificate)
    {
        this.content     = content;
        this.certificate = certificate;
    }

    public byte[] getContent()
    {
        return content;
    }

    public LicenseCertificate getCertificate()
    {
        return certificate;
    }
}
