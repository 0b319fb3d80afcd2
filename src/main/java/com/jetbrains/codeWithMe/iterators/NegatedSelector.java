/*
 * A Bouncy Castle selector that matches exactly the objects its wrapped selector rejects.
 */
package com.jetbrains.codeWithMe.iterators;

import org.bouncycastle.util.Selector;

class NegatedSelector implements Selector
{
    final Selector selector;

    NegatedSelector(Selector selector)
    {
        this.selector = selector;
    }

    @Override
    public boolean match(Object obj)
    {
        return !selector.match(obj);
    }

    @Override
    public Selector clone()
    {
        // Clones the inner selector as well, so the copy does not share it.
        return LicenseVerifier.negate((Selector) selector.clone());
    }
}
