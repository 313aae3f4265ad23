/*
 * Picks the language code: the active consumer's language first, then the session's language, then
 * "en" when both are null or empty.
 */
package app.helper;

import session.AppSession;

public class DefaultLanguage {

    public static String getDefaultLanguage() {
        String languageCode = "";
        if (AppSession.getInstance().getConsumer().isActive()) {
            languageCode = AppSession.getInstance().getConsumer().getLanguage();
        }
        if (languageCode == null || languageCode.isEmpty()) {
            languageCode = AppSession.getInstance().getLanguage();
        }
        // No language selected as default selection, use default english
        if (languageCode == null || languageCode.isEmpty()) {
            languageCode = "en";
        }
        return languageCode;
    }
}
