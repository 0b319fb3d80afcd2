package com.jetbrains.codeWithMe.iterators;

/**
 * Exception that is used to denote license-related errors.
 */
public class LicenseException extends Exception
{
    public LicenseException(final String message)
    {
        super(message);
    }

    public LicenseException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    @Override
    public synchronized Throwable fillInStackTrace()
    {
        return this; // skips capturing the stack trace
    }
}
