/*
 * A Bouncy Castle SHA-1 RSA digest signature engine whose init, update and verify methods are
 * overridden only to call the superclass. Declaring these protected SPI methods public lets
 * License drive them directly, without going through java.security.Signature.
 */
package com.jetbrains.codeWithMe.iterators;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;

import org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi;

class Sha1SignatureVerifier extends DigestSignatureSpi.SHA1
{
    @Override
    public void engineInitVerify(final PublicKey pub) throws InvalidKeyException
    {
        super.engineInitVerify(pub);
    }

    @Override
    public void engineUpdate(final ByteBuffer input)
    {
        super.engineUpdate(input);
    }

    @Override
    public void engineUpdate(final byte[] input, final int off, final int len) throws SignatureException
    {
        super.engineUpdate(input, off, len);
    }

    @Override
    public boolean engineVerify(final byte[] sig) throws SignatureException
    {
        return super.engineVerify(sig);
    }
}
