package cn.evvinix.run.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled regular expression that hands back the captured groups of a whole-string match.
 */
public class PatternMatcher {
    private final Pattern pattern;

    public PatternMatcher(String regex) {
        pattern = Pattern.compile(regex);
    }

    /** Groups 1..n of the match, or null when input is null or does not match. */
    public String[] matchGroups(String input) {
        if (input == null) {
            return null;
        }
        Matcher m = pattern.matcher(input);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = m.group(i + 1);
        }
        return groups;
    }
}
