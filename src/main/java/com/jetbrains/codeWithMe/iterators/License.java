/*
 * Parses and checks a license key made of four dash-separated parts: the license ID, Base64
 * license data, a Base64 signature and a Base64 certificate. The constructor verifies the
 * signature over the decoded data with the certificate's public key and parses that data as a JSON
 * object. It then requires the object's licenseId to equal the first part. Getters read the JSON
 * through field extractors built by jsonField, which turn missing or wrongly typed values into
 * null. Per-product getters first locate an entry of the products array by its code.
 */
package com.jetbrains.codeWithMe.iterators;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.bouncycastle.util.encoders.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class License
{
    /**
     * Keys are split on this separator, so any split that does not give exactly four parts is
     * rejected.
     */
    private static final String           SEPARATOR   = "-";
    private static final LicenseProvider  productionProvider = LicenseProvider.production();
    private static final LicenseProvider  testProvider       = LicenseProvider.test();

    /**
     * Each extractor reads one key from a JSON object map; a missing key or a value of the wrong
     * JSON type gives null instead of throwing.
     */
    private static final Function<Map<String,JsonElement>,String>                             LICENSE_ID         = stringField("licenseId");
    private static final Function<Map<String,JsonElement>,String>                             LICENSEE_NAME      = stringField("licenseeName");
    private static final Function<Map<String,JsonElement>,String>                             ASSIGNEE_NAME      = stringField("assigneeName");
    private static final Function<Map<String,JsonElement>,String>                             ASSIGNEE_EMAIL     = stringField("assigneeEmail");
    private static final Function<Map<String,JsonElement>,String>                             LICENSE_RESTRICTION= stringField("licenseRestriction");
    private static final Function<Map<String,JsonElement>,Boolean>                            CHECK_CONCURRENT_USE= booleanField("checkConcurrentUse");
    private static final Function<Map<String,JsonElement>,String>                             METADATA           = stringField("metadata");
    private static final Function<Map<String,JsonElement>,String>                             HASH               = stringField("hash");
    private static final Function<Map<String,JsonElement>,Integer>                            GRACE_PERIOD_DAYS  = integerField("gracePeriodDays");
    private static final Function<Map<String,JsonElement>,Boolean>                            AUTO_PROLONGATED   = booleanField("autoProlongated");

    /**
     * Yields only the object entries of the products array, and an empty iterable when the key is
     * missing or is not an array.
     */
    private static final Function<Map<String,JsonElement>,Iterable<Map<String,JsonElement>>>   PRODUCTS         = productsField("products");
    private static final Function<Map<String,JsonElement>,String>                             CODE               = stringField("code");
    private static final Function<Map<String,JsonElement>,LocalDate>                          FALLBACK_DATE      = dateField("fallbackDate");
    private static final Function<Map<String,JsonElement>,LocalDate>                          PAID_UP_TO         = dateField("paidUpTo");

    private static final Function<Map<String,JsonElement>,Boolean>                            EXTENDED           = booleanField("extended");
    /**
     * Falls back to an empty map when properties is missing or is not an object, so the property
     * getters can chain further lookups without null checks.
     */
    private static final Function<Map<String,JsonElement>,Map<String,JsonElement>>           PROPERTIES         = jsonField("properties", j -> j instanceof JsonObject ? (JsonObject)j : Collections.emptyMap());
    private static final Function<Map<String,JsonElement>,String>                             USERS              = stringField("users");
    private static final Function<Map<String,JsonElement>,String>                             ASSET_DATA_ID      = stringField("assetDataId");
    private static final Function<Map<String,JsonElement>,String>                             TRIAL              = stringField("trial");

    private final String                     licenseKey;
    private final Map<String,JsonElement>    jsonObject;

    public License(final String licenseKey) throws Exception
    {
        this(licenseKey, false);
    }

    public License(final String licenseKey, final boolean testLicense) throws Exception
    {
        this.licenseKey = licenseKey;
        // For example, "ID-data-sig-cert" splits into four parts. The ID is checked last, after
        // the signature and the JSON have been accepted.
        final String parts[] = licenseKey.split(SEPARATOR);
        if (parts.length != 4) throw new LicenseException("Unexpected key format");

        // Verification runs before parsing, so the JSON parser only ever sees data whose signature
        // matched.
        final String      decoded   = verify(parts[1], parts[2], parts[3], testLicense);
        final JsonElement rootJson  = Json.Default.parseToJsonElement(decoded);
        if (rootJson instanceof JsonObject)
        {
            final JsonObject jsonObject = (JsonObject)rootJson;
            this.jsonObject = jsonObject;
        }
        else
        {
            throw new LicenseException("Unexpected JSON object inside");
        }

        // This ties the unsigned ID prefix to the signed content; a missing licenseId in the JSON
        // also fails the check.
        if (!parts[0].equals(getLicenseId()))
        {
            throw new LicenseException("Unexpected license ID");
        }
    }

    /**
     * Returns the license if it lists at least one of the given product codes, and null otherwise.
     * A null key or an empty product list also gives null. Any exception from parsing or
     * verification is swallowed and gives null as well. Only the production provider is used here.
     */
    public static License findForProducts(final String licenseKey, final Iterable<String> products)
    {
        try
        {
            if (licenseKey != null)
            {
                // The codes are collected into a set, so each license product costs a single hash
                // lookup.
                final HashSet<String> codes = IterableUtils.collectInto(products, new HashSet<>());
                if (!codes.isEmpty())
                {
                    final License result = new License(licenseKey);
                    for (final String licenseProduct : result.getProducts())
                    {
                        if (codes.contains(licenseProduct))
                        {
                            return result;
                        }
                    }
                }
            }
        }
        catch (Exception ignore)
        {
        }
        return null;
    }

    public String getLicenseKey()
    {
        return licenseKey;
    }

    public @Nullable String getLicenseId()
    {
        return LICENSE_ID.apply(jsonObject);
    }

    public @Nullable String getLicenseeName()
    {
        return LICENSEE_NAME.apply(jsonObject);
    }

    public @Nullable String getAssigneeName()
    {
        return ASSIGNEE_NAME.apply(jsonObject);
    }

    public @Nullable String getAssigneeEmail()
    {
        return ASSIGNEE_EMAIL.apply(jsonObject);
    }

    public @Nullable String getLicenseRestriction()
    {
        return LICENSE_RESTRICTION.apply(jsonObject);
    }

    public boolean isCheckConcurrentUse()
    {
        // A missing or non-boolean value counts as false.
        return Boolean.TRUE.equals(CHECK_CONCURRENT_USE.apply(jsonObject));
    }

    public boolean isAutoProlongated()
    {
        return Boolean.TRUE.equals(AUTO_PROLONGATED.apply(jsonObject));
    }

    public @Nullable String getHash()
    {
        return HASH.apply(jsonObject);
    }

    public @Nullable String getMetadata()
    {
        return METADATA.apply(jsonObject);
    }

    public int getGracePeriodDays()
    {
        Integer res = GRACE_PERIOD_DAYS.apply(jsonObject);
        // A missing or non-numeric grace period counts as zero days.
        return res != null ? res : 0;
    }

    public @NotNull Iterable<String> getProducts()
    {
        // Products that have no string code are dropped.
        return IterableUtils.filter(IterableUtils.transform(PRODUCTS.apply(jsonObject), CODE), Objects::nonNull);
    }

    /**
     * An unknown product code gives an empty map from findProduct, so the result is null.
     */
    public @Nullable LocalDate getFallbackDate(final String productCode)
    {
        return FALLBACK_DATE.apply(findProduct(productCode));
    }

    public @Nullable LocalDate getPaidUpTo(final String productCode)
    {
        return PAID_UP_TO.apply(findProduct(productCode));
    }

    public boolean isExtended(final String productCode)
    {
        return Boolean.TRUE.equals(EXTENDED.apply(findProduct(productCode)));
    }

    public boolean isExpired(final String productCode)
    {
        final Map<String,JsonElement> productJson = findProduct(productCode);
        // A product that the license does not list counts as expired.
        if (productJson.isEmpty()) return true;

        final LocalDate paidUpTo = PAID_UP_TO.apply(productJson);
        if (paidUpTo == null) return false; // "fallbackDate" can still be in the past, but we ignore it

        final LocalDate today = LocalDate.now();
        // The product is expired only once paidUpTo plus one day plus the grace period falls
        // before today. For example, with paidUpTo on the 10th and a grace of 3 days, paidUpTo
        // plus 4 days is the 14th. The product stays valid through the 14th and counts as expired
        // from the 15th.
        return paidUpTo.isBefore(today) && paidUpTo.plusDays(1 + getGracePeriodDays()).isBefore(today);
    }


    public int getUsersCount(final String productCode)
    {
        try
        {
            // Returns -1 when the users property is missing, is not a string, or is not a valid
            // integer; for example, "5" gives 5 and "five" gives -1.
            final String prop = getProperty(productCode, "users");
            return prop != null ? Integer.parseInt(prop) : -1;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public @Nullable Boolean getTrial(final String productCode)
    {
        final Map<String, JsonElement> productJson = findProduct(productCode);
        final Map<String, JsonElement> props = PROPERTIES.apply(productJson);
        final String s = TRIAL.apply(props);
        // Only a string property is read. Boolean.parseBoolean turns anything other than a
        // case-insensitive "true" into false, while a missing value stays null.
        return s == null ? null : Boolean.parseBoolean(s);
    }

    public @Nullable String getAssetDataId(final String productCode)
    {
        final Map<String, JsonElement> productJson = findProduct(productCode);
        final Map<String, JsonElement> props = PROPERTIES.apply(productJson);
        return ASSET_DATA_ID.apply(props);
    }

    /**
     * Lookup a named property for a given product code.  This method is fetching the first
     * occurrence of such property.
     *
     * @param productCode the product code to get properties for.
     * @param name the name of the properties to be searched.
     * @return value of the property of {@code null} if the property is missing or the value is not a String
     */
    public @Nullable String getProperty(final String productCode, final String name)
    {
        final Map<String, JsonElement> productJson = findProduct(productCode);
        final Map<String, JsonElement> props = PROPERTIES.apply(productJson);
        // The prebuilt users extractor is reused for that name; any other name gets a new
        // extractor on each call.
        final Function<Map<String, JsonElement>, String> fetcher = "users".equals(name) ? USERS : stringField(name);
        return fetcher.apply(props);
    }

    private @NotNull Map<String,JsonElement> findProduct(final String code)
    {
        // Returns the first product whose code matches, so later duplicates are never reached; a
        // null code argument throws.
        for (final Map<String,JsonElement> product : PRODUCTS.apply(jsonObject))
        {
            if (code.equals(CODE.apply(product)))
            {
                return product;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Builds the signer certificate from the certificate part through the chosen provider, passing
     * an empty set of extra certificates. It then checks the SHA-1 RSA signature over the decoded
     * data bytes and returns those bytes as UTF-8 text. A mismatch throws LicenseException.
     */
    private static String verify(final String licenseDataPart, final String signaturePart, final String certificatePart, final boolean testLicense) throws Exception
    {
        final Sha1SignatureVerifier signature = new Sha1SignatureVerifier();
        final LicenseProvider provider = testLicense ? testProvider : productionProvider;
        final X509Certificate cert = provider.buildCertificate(Base64.decode(certificatePart), Collections.emptySet(), false).getCertificate();
        signature.engineInitVerify(cert.getPublicKey());

        byte bytes[] = Base64.decode(licenseDataPart);
        signature.engineUpdate(bytes, 0, bytes.length);
        if (signature.engineVerify(Base64.decode(signaturePart)))
        {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        else
        {
            throw new LicenseException("License signature does not match");
        }
    }

    // organize a function that extracts a JSON element by its key
    // and maps a JSON element to a result

    private static Function<Map<String,JsonElement>,Integer> integerField(final String key)
    {
        // Only a primitive that is not a JSON string gets parsed, so a quoted "7" gives null while
        // an unquoted 7 gives 7. A JSON null, 7.5, or a value outside int range also gives null.
        return jsonField(key, j -> {
            if (!(j instanceof JsonPrimitive)) return null;
            final JsonPrimitive p = (JsonPrimitive)j;
            if (p.isString()) return null;
            try
            {
                return Integer.parseInt(p.getContent());
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        });
    }

    private static Function<Map<String,JsonElement>,String> stringField(final String key)
    {
        // Non-string primitives such as numbers or true give null, not their text.
        return jsonField(key, j -> j instanceof JsonPrimitive && ((JsonPrimitive)j).isString() ? ((JsonPrimitive)j).getContent() : null);
    }

    private static Function<Map<String,JsonElement>,Boolean> booleanField(final String key)
    {
        // Only a primitive that is not a JSON string counts: true gives true, the quoted string
        // "true" gives null, and any other unquoted literal gives false.
        return jsonField(key, j -> {
            if (!(j instanceof JsonPrimitive)) return null;
            final JsonPrimitive p = (JsonPrimitive)j;
            if (p.isString()) return null;
            return Boolean.parseBoolean(p.getContent());
        });
    }

    private static Function<Map<String,JsonElement>,LocalDate> dateField(final String key)
    {
        // The value must be a JSON string in the ISO yyyy-MM-dd form that LocalDate.parse accepts;
        // anything else gives null.
        return jsonField(key, j -> j instanceof JsonPrimitive && ((JsonPrimitive)j).isString() ? parseDate(((JsonPrimitive)j).getContent()) : null);
    }

    /**
     * Returns null instead of throwing when LocalDate cannot parse the text.
     */
    public static @Nullable LocalDate parseDate(final @NotNull String value)
    {
        try
        {
            return LocalDate.parse(value);
        }
        catch (DateTimeParseException ignored)
        {
        }
        return null;
    }

    private static Function<Map<String,JsonElement>,Iterable<Map<String,JsonElement>>> productsField(final String key)
    {
        // Array entries that are not objects are mapped to null and then filtered out.
        return jsonField(key, j -> j instanceof JsonArray
                ? IterableUtils.filter(IterableUtils.transform((JsonArray)j, p -> p instanceof JsonObject ? (JsonObject)p : null), Objects::nonNull)
                : Collections.emptyList());
    }

    private static <T> Function<Map<String,JsonElement>,T> jsonField(final String key, final Function<JsonElement,T> mapper)
    {
        // A missing key hands null to the mapper, which each mapper in this class turns into null
        // or an empty default.
        return json -> mapper.apply(json.get(key));
    }
}
