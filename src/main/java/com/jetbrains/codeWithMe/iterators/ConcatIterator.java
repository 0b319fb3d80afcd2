/*
 * Yields every element of the first iterator and then every element of the second, asking the
 * first on each call whether it still has elements before falling through to the second.
 */
package com.jetbrains.codeWithMe.iterators;

import java.util.Iterator;

class ConcatIterator extends AbstractReadOnlyIterator
{
    final Iterator first;
    final Iterator second;

    ConcatIterator(Iterator first, Iterator second)
    {
        this.first  = first;
        this.second = second;
    }

    public boolean hasNext()
    {
        return first.hasNext() || second.hasNext();
    }

    public Object next()
    {
        return first.hasNext() ? first.next() : second.next();
    }
}
