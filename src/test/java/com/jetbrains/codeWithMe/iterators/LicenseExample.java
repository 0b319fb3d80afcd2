package com.jetbrains.codeWithMe.iterators;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Opens a license key and prints what it holds: {@code LicenseExample [--test] KEY PRODUCT...}.
 * With --test the key is checked against the test root, otherwise against the production roots.
 */
public class LicenseExample
{
    public static void main(final String[] args)
    {
        // The flag is recognised only as the first argument.
        final boolean test = args.length > 0 && args[0].equals("--test");
        final int first = test ? 1 : 0;
        // Exit code 2 means bad usage and 1 a refused key.
        if (args.length <= first)
        {
            System.err.println("Usage: LicenseExample [--test] KEY PRODUCT...");
            System.exit(2);
        }
        final License license;
        try
        {
            license = new License(args[first], test);
        }
        catch (Exception e)
        {
            System.out.println("License refused: " + e.getMessage());
            System.exit(1);
            // Lets the compiler see license as definitely assigned below.
            return;
        }
        System.out.println("License ID: " + license.getLicenseId());
        System.out.println("Licensee:   " + license.getLicenseeName());
        System.out.println("Products:   " + IterableUtils.collectInto(license.getProducts(), new ArrayList<>()));
        // The remaining arguments are product codes; with none, no product lines print.
        for (final String product : Arrays.asList(args).subList(first + 1, args.length))
        {
            System.out.println(product + ": paid up to " + license.getPaidUpTo(product) + ", expired " + license.isExpired(product) + ", users " + license.getUsersCount(product));
        }
    }
}
