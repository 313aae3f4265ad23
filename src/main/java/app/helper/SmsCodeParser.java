package app.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsCodeParser {

    /**
     * Returns the first run of six or more digits before a marker string. Returns "" when the
     * message is null, has no marker or no such digits, or parsing throws.
     */
    public String extractVerificationCode(String msgBody) {

        String result = "";
        try {

            new StringBuilder().append("sms message: ").append(msgBody);

            if (msgBody != null && (msgBody.contains("pLdgKzfH/Q+") || msgBody.contains("SFEpO3c3L+D"))) {
                String[] splitResult = msgBody.split("SFEpO3c3L+D");

                if (splitResult.length == 0) {
                    splitResult = msgBody.split("pLdgKzfH/Q+");
                }

                Pattern pattern = Pattern.compile("\\d{6,}");
                Matcher matcher = pattern.matcher(splitResult[0]);

                if (matcher.find()) {
                    result = matcher.group();
                }

                new StringBuilder().append("sms verification code: ").append(result);
            }

        } catch (Exception e) {}

        return result;
    }

}
