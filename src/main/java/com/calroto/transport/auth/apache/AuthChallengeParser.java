/*
 * Splits a challenge into its scheme and name=value parameters and returns only the parameters. It
 * walks the text after the first space with a regex that must match at each position, so anything
 * that is not a parameter list raises MalformedChallengeException.
 */
package com.calroto.transport.auth.apache;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an authentication challenge such as {@code Layer realm="r", nonce="n"}.
 */
public class AuthChallengeParser {
    /**
     * Matches a name, optional spaces around =, then either a quoted value without embedded quotes
     * or an unquoted run without commas or spaces, ending at a comma or the end of input.
     */
    private static final Pattern PARAM = Pattern.compile("\\s*([A-Za-z0-9_-]+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)\\s*(,|$)");

    /**
     * @return the challenge's parameters by name, quotes removed
     */
    public static Map<String, String> extractParams(String challenge) throws MalformedChallengeException {
        if (challenge == null) {
            throw new MalformedChallengeException("No challenge");
        }
        String trimmed = challenge.trim();
        int space = trimmed.indexOf(' ');
        // After trim, a scheme alone, such as "Layer", has no space (-1) and is rejected.
        if (space <= 0) {
            throw new MalformedChallengeException("No scheme or parameters: " + challenge);
        }
        Map<String, String> params = new HashMap<String, String>();
        Matcher matcher = PARAM.matcher(trimmed);
        int position = space + 1;
        while (position < trimmed.length()) {
            // The match must start exactly at the current position, so skipped text fails. In
            // Layer realm="r"; nonce="n", the semicolon stops the first match, and nonce is found
            // later than position.
            if (!matcher.find(position) || matcher.start() != position) {
                throw new MalformedChallengeException("Malformed parameters: " + challenge);
            }
            // Group 3 is the quoted content, so realm="a b" gives a b. Unquoted values come from
            // group 2, and a repeated name keeps its last value.
            params.put(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
            position = matcher.end();
        }
        return params;
    }
}
