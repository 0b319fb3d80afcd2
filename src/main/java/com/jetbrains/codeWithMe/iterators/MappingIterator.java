/*
 * Lazily yields each element of the wrapped iterator after passing it through the mapper, with one
 * mapper call per next. hasNext delegates directly, because mapping never drops elements.
 */
package com.jetbrains.codeWithMe.iterators;

import java.util.Iterator;
import java.util.function.Function;

class MappingIterator extends AbstractReadOnlyIterator
{
    final Iterator iterator;
    final Function mapper;

    MappingIterator(Iterator iterator, Function mapper)
    {
        this.iterator = iterator;
        this.mapper   = mapper;
    }

    public boolean hasNext()
    {
        return iterator.hasNext();
    }

    public Object next()
    {
        return mapper.apply(iterator.next());
    }
}
