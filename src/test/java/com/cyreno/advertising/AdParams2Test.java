/*
 * Writes a params document as adParamsDL.json into the app's file storage, builds an AdParams2
 * over it for one country, and checks how each typed getter resolves a key through its suffixed
 * variants. Groups are lists of countries under their own keys, and each lookup also covers the
 * fallback to the caller's default when a key is missing or its value has the wrong type.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.Arrays;

/** The params lookups: most specific first (country and version, country, group and version, group, version, plain). */
@RunWith(RobolectricTestRunner.class)
public class AdParams2Test {
    /**
     * Keys suffixed with this value are picked for a country with no own or group key, so it must
     * equal the version AdParams2 matches on.
     */
    private static final String VERSION = "5.5.0.4633";

    private AdParams2 load(String country) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (OutputStream out = app.openFileOutput("adParamsDL.json", Context.MODE_PRIVATE)) {
            // G2 lists lowercase ie after G1 lists IE, so IE resolving to G1 shows the first
            // matching group wins; b values are strings parsed as booleans, and n-DE holds a
            // non-integer.
            out.write(("{\"Params\": {\"G1\": [\"GB\", \"IE\"], \"G2\": [\"ie\"],"
                    + " \"k\": \"plain\", \"k-" + VERSION + "\": \"version\", \"k-G1\": \"group\", \"k-G1-" + VERSION + "\": \"group+version\","
                    + " \"k-FR\": \"country\", \"k-FR-" + VERSION + "\": \"country+version\","
                    + " \"n\": 1, \"n-G1\": 2, \"n-DE\": \"x\", \"b\": \"true\", \"b-GB\": \"false\","
                    + " \"a\": [\"x\", \"y\"], \"a-IE\": [\"z\"], \"num\": 7}}").getBytes());
        }
        AdParams2 params = new AdParams2(app, "rules", true);
        // Each load writes the file again, so every AdParams2 sees the same document.
        params.setCountry(country);
        params.getGroupKey();
        return params;
    }

    @Test
    public void lookupsGoFromCountryToGroupToVersionToPlain() throws Exception {
        assertEquals("country+version", load("FR").getString("k", "d"));
        AdParams2 ie = load("IE");
        assertEquals("the first group listing the country wins", "G1", ie.getGroupKey());
        assertEquals("group+version", ie.getString("k", "d"));
        // US has no country or group key, so the version key wins over the plain one.
        assertEquals("version", load("US").getString("k", "d"));
        // IE falls in G1, so n-G1 gives 2 instead of the plain 1.
        assertEquals(2, ie.getInt("n", 0));
        assertEquals(1, load("US").getInt("n", 0));
        assertEquals(Arrays.asList("z"), ie.getArray("a"));
        assertEquals(Arrays.asList("x", "y"), load("US").getArray("a"));
        // b-GB holds "false", which beats the plain "true" and the caller's default of true.
        assertFalse(load("GB").getBool("b", true));
        assertTrue(load("US").getBool("b", false));
    }

    @Test
    public void missingOrUnreadableValuesGiveTheDefault() throws Exception {
        AdParams2 params = load("DE");
        assertEquals("d", params.getString("missing", "d"));
        // n-DE is "x": the lookup stops at that key and returns the default 5, not the plain value
        // 1.
        assertEquals("a value that is no integer", 5, params.getInt("n", 5));
        assertEquals(9, params.getInt("missing", 9));
        assertTrue(params.getArray("missing").isEmpty());
        // A JSON number, not a string, is read as an integer too.
        assertEquals(7, params.getInt("num", 0));
    }
}
