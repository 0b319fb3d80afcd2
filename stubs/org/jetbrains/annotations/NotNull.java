// Stand-in for the maker's annotation of the same name, which is not taken from a registry:
// a plain marker without members, read by no code here.
package org.jetbrains.annotations;

/**
 * Lacks the library's optional value member.
 */
public @interface NotNull
{
}
