/*
 * Pulls a verification code of six or more digits from an SMS body that carries either of two
 * marker strings. The code is searched for only in the text before the marker, and any failure
 * gives an empty string.
 */
package app.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsCodeParser {

    public String extractVerificationCode(String msgBody) {

        String result = "";
        try {

            if (msgBody != null && (msgBody.contains("pLdgKzfH/Q+") || msgBody.contains("SFEpO3c3L+D"))) {
                // Text before the first marker is split[0]; a message starting with the marker
                // gives an empty first part and so no code.
                String[] splitResult = msgBody.split(Pattern.quote("SFEpO3c3L+D"));

                // One part means the first marker is missing (or ends the message): try the second.
                if (splitResult.length == 1) {
                    splitResult = msgBody.split(Pattern.quote("pLdgKzfH/Q+"));
                }

                // Example: in "Your code 123456 expires" the first run of at least six digits,
                // 123456, is returned; five digits would not match.
                Pattern pattern = Pattern.compile("\\d{6,}");
                Matcher matcher = pattern.matcher(splitResult[0]);

                if (matcher.find()) {
                    result = matcher.group();
                }
            }

        } catch (Exception e) {}

        return result;
    }

}
