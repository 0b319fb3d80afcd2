/*
 * Verifies a CMS signed-data license blob. It requires exactly one signer and exactly one
 * certificate matching that signer. The signer certificate and all other embedded certificates go
 * to the LicenseProvider, which builds a LicenseCertificate, and the signature is checked with
 * that certificate. The caller's nonce must prefix the signed content and is stripped from it, and
 * the remaining bytes are returned together with the certificate. Bouncy Castle and IO exceptions
 * are rewrapped as LicenseException, so callers handle one type.
 */
package com.jetbrains.codeWithMe.iterators;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;

public final class LicenseVerifier
{
    /**
     * Shared by all instances and built once with a Bouncy Castle digest calculator provider.
     */
    private static final JcaSignerInfoVerifierBuilder verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());

    private final LicenseProvider provider;
    /**
     * This flag is passed inverted to buildCertificate.
     */
    private final boolean         strict;

    public LicenseVerifier(final LicenseProvider provider, final boolean strict)
    {
        this.provider = provider;
        this.strict = strict;
    }

    public VerifiedData verify(final byte[] licenseContent, final byte[] verificationNonce) throws LicenseException
    {
        try
        {
            final CMSSignedData signedData = new CMSSignedData(licenseContent);
            final Store allCerts = signedData.getCertificates();
            final Collection signerInfos = signedData.getSignerInfos().getSigners();
            if (signerInfos.isEmpty())
            {
                throw new LicenseException("No signers");
            }
            if (signerInfos.size() > 1)
            {
                throw new LicenseException("More than one signer");
            }

            final SignerInformation signerInfo = (SignerInformation)signerInfos.iterator().next();
            // Looks up the signer's certificate by its signer ID among the embedded certificates;
            // zero matches or several matches are both rejected.
            final Collection<?> signerCertMatches = allCerts.getMatches(signerInfo.getSID());
            if (signerCertMatches.size() != 1)
            {
                throw new LicenseException("There should be one and only one signer certificate");
            }
            final X509CertificateHolder signerCert = (X509CertificateHolder)signerCertMatches.iterator().next();

            final List<byte[]> otherCertificates = new ArrayList<byte[]>();
            // Every certificate that does not match the signer ID is forwarded, so the provider
            // has the rest of the chain to build a path from.
            @SuppressWarnings("unchecked") Collection<Object> matches = allCerts.getMatches(negate(signerInfo.getSID()));
            for (Object match : matches)
            {
                if (match instanceof X509CertificateHolder)
                {
                    otherCertificates.add(((X509CertificateHolder)match).getEncoded());
                }
            }
            final LicenseCertificate licenseCert = provider.buildCertificate(signerCert.getEncoded(), otherCertificates, !strict);

            if (!signerInfo.verify(verifierBuilder.build(licenseCert.getCertificate())))
            {
                throw new LicenseException("Signature verification failed");
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            signedData.getSignedContent().write(baos);

            final byte[] signedContent = baos.toByteArray();
            // This check comes first because Arrays.copyOf would pad shorter content with zero
            // bytes instead of failing.
            if (signedContent.length < verificationNonce.length)
            {
                throw new LicenseException("Signed content is shorter than nonce");
            }
            // MessageDigest.isEqual compares the first nonce-length bytes; for example, with a
            // 16-byte nonce, bytes 0 to 15 must equal it and the returned content starts at index
            // 16.
            if (!MessageDigest.isEqual(Arrays.copyOf(signedContent, verificationNonce.length), verificationNonce))
            {
                throw new LicenseException("Signed content must start with the nonce");
            }

            // With an empty nonce, the whole signed content is returned.
            final byte[] content = Arrays.copyOfRange(signedContent, verificationNonce.length, signedContent.length);
            return new VerifiedData(content, licenseCert);
        }
        catch (CMSException | IOException | OperatorCreationException e)
        {
            throw new LicenseException(e.getMessage(), e);
        }
    }

    /**
     * Used to select every certificate other than the signer's.
     */
    static <T> Selector<T> negate(final Selector<T> selector)
    {
        return new NegatedSelector(selector);
    }
}
