/*
 * Compiles a new pattern on each call; group 1 captures the wait-time digits, which may be empty.
 */
package com.velvelor.breezeptt.ratelimit;

import java.util.regex.Pattern;

public class RateLimitPattern {

    public static Pattern getPattern() {
        return Pattern.compile("\\s*本板禁止快速連續推文，請再等\\s*(\\d*)\\s*秒\\s*");
    }

}
