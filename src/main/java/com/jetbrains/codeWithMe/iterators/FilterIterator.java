/*
 * Wraps an iterator and yields only the elements the predicate accepts, by looking one element
 * ahead. hasNext pulls and tests candidates until one matches and buffers it, and next hands out
 * the buffered match and clears the buffer. Repeated hasNext calls therefore consume nothing
 * extra, and next works without a prior hasNext.
 */
package com.jetbrains.codeWithMe.iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

class FilterIterator extends AbstractReadOnlyIterator
{
    final Iterator iterator;
    final Predicate predicate;

    private Object nextElement = null;
    /**
     * This flag is kept apart from nextElement so that a matched null element still counts as
     * found.
     */
    private boolean found      = false;

    FilterIterator(Iterator iterator, Predicate predicate)
    {
        this.iterator  = iterator;
        this.predicate = predicate;
    }

    public boolean hasNext()
    {
        // The iterator only advances when nothing is buffered, so a pending match is never
        // skipped.
        if (!found) advance();
        return found;
    }

    public Object next()
    {
        try
        {
            if (!found)
            {
                advance();
                if (!found) throw new NoSuchElementException();
            }
            return nextElement;
        }
        finally
        {
            // The buffer is cleared after every return or throw, so the following call looks ahead
            // afresh.
            nextElement = null;
            found       = false;
        }
    }

    // iterate to the next element that matches the predicate
    // exit when predicate matches or no next element

    private void advance()
    {
        found       = false;
        nextElement = null;
        while (iterator.hasNext())
        {
            final Object candidate = iterator.next();
            if (predicate.test(candidate))
            {
                found       = true;
                nextElement = candidate;
                break;
            }
        }
    }
}
