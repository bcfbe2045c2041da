package com.zendenex;

import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/* Currency helpers: maps each currency to a locale that uses it. */
public class Utils
{
    public static SortedMap<Currency,Locale> currencyLocaleMap;
    static {
        // Ordered by currency code. When several locales share a currency, the one listed last
        // overwrites the earlier ones.
        currencyLocaleMap = new TreeMap<>(new Comparator<Currency>() {
            @Override
            public int compare(Currency c, Currency c1) {
                return c.getCurrencyCode().compareTo(c1.getCurrencyCode());}
        });
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                // Locales without a usable country end up in the catch and are skipped.
                Currency currency = Currency.getInstance(locale);
                currencyLocaleMap.put(currency, locale);
            } catch (Exception exc)
            {
                // Locale has no currency
            }
        }
    }
    /**
     * An unknown code throws IllegalArgumentException. A known code with no matching locale
     * returns null.
     */
    public static Locale localeFromCurrencyCode(String currencyCode){
        Currency currency = Currency.getInstance(currencyCode);
        return currencyLocaleMap.get(currency);
    }
    /**
     * A known code with no matching locale gets the symbol for the default locale.
     */
    public static String getCurrencySymbol(String currencyCode){
        Currency currency = Currency.getInstance(currencyCode);
        Locale locale = currencyLocaleMap.get(currency);
        return locale == null ? currency.getSymbol() : currency.getSymbol(locale);
    }
}
