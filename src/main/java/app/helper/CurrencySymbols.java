/*
 * Turns an ISO 4217 currency code into a display symbol from java.util.Currency for the default
 * locale, and substitutes a fixed symbol for five codes when the platform only echoes the code
 * back. Null or empty input gives an empty string.
 */
package app.helper;

import java.util.Currency;

public class CurrencySymbols {

    public String getCurrencySymbol(String currency){
        String result ="";
        if (currency != null && !currency.isEmpty()) {
            // An unrecognised code makes Currency.getInstance throw IllegalArgumentException,
            // which propagates to the caller.
            result = Currency.getInstance(currency).getSymbol();

            if(result.equals(currency)) {
                if(currency.equals("UAH")){
                    result = "₴";
                } else if(currency.equals("RUB")){
                    result = "₽";
                } else if(currency.equals("EUR")){
                    result = "€";
                } else if(currency.equals("USD")){
                    result = "$";
                } else if(currency.equals("KWD")){
                    result = "KD";
                }
            }
        }
        return result;
    }

}
