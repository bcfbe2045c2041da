/*
 * Unit-checks the small value types and helpers the screens build on: the favourites list,
 * location parsing, colour fading and currency lookup, none of which starts an activity.
 */
package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: favourites and location parsing, colour fading, currencies. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void favouritesParseSkipEmptiesAndCollapseDuplicates() {
        // "3,,17,3," yields the ids 3 and 17; after removing 3 and adding 5007, two ids remain,
        // and printing then reparsing keeps the same set.
        Favourites favourites = new Favourites("3,,17,3,");
        assertTrue(favourites.hasCity(17));
        assertFalse(favourites.hasCity(5));
        favourites.remove(3);
        favourites.add(5007);
        assertEquals(new Favourites(favourites.toString()).items, favourites.items);
        assertEquals(2, favourites.items.size());
        assertEquals("", new Favourites("").toString());
    }

    @Test
    public void locationsRoundTripAndDefaultToNormal() throws Exception {
        Location parsed = new Location(new JSONObject("{\"cityId\":7,\"cityName\":\"London\",\"countryName\":\"United Kingdom\",\"isBestCity\":true}"));
        assertEquals("normal", parsed.type);
        assertTrue(parsed.isBestCity);
        // toString ends every field with a comma, including the default type.
        assertEquals("7,London,United Kingdom,normal,", parsed.toString());
        Location again = new Location(parsed.toJSON());
        assertEquals(parsed.toString(), again.toString());

        // With cityName missing, parsing keeps cityId but leaves countryName null, even though the
        // JSON has it.
        Location broken = new Location(new JSONObject("{\"cityId\":9,\"countryName\":\"Spain\"}"));
        assertEquals(9, broken.cityId);
        assertNull(broken.countryName);
    }

    @Test
    public void coloursFadeChannelByChannel() {
        RGBColour blue = new RGBColour(51, 203, 253);
        RGBColour green = new RGBColour(0, 232, 136);
        assertEquals(blue.toInt(), blue.fadeTo(green, 0f));
        assertEquals(green.toInt(), blue.fadeTo(green, 1f));
        // At the halfway point each channel is truncated: red 51 to 0 gives 25 (0x19), green 203
        // to 232 gives 217 (0xD9), and blue 253 to 136 gives 194 (0xC2).
        assertEquals(0xFF19D9C2, blue.fadeTo(green, 0.5f));
        // A red of 256 gives opaque black, so it adds nothing to the green or blue bits.
        assertEquals(0xFF000000, new RGBColour(256, 0, 0).toInt());
    }

    @Test
    public void currenciesMapToALocaleThatUsesThem() {
        Locale euro = Utils.localeFromCurrencyCode("EUR");
        assertEquals("EUR", java.util.Currency.getInstance(euro).getCurrencyCode());
        assertTrue(Utils.getCurrencySymbol("USD").endsWith("$"));
        // XAU comes back unchanged as its own symbol.
        assertEquals("XAU", Utils.getCurrencySymbol("XAU"));
        try {
            // A malformed code surfaces as IllegalArgumentException.
            Utils.localeFromCurrencyCode("XYZ1");
            throw new AssertionError("an unknown code must throw");
        } catch (IllegalArgumentException expected) {
        }
    }
}
