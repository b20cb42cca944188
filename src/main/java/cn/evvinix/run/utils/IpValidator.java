/*
 * Checks whether strings are IPv4 or IPv6 addresses through one shared instance. The IPv4 check
 * reads four dotted groups from a regex match and tests each group's range and form. The IPv6
 * check splits on colons, marks the one allowed "::" as a single empty segment, and counts 16-bit
 * groups. An embedded IPv4 tail counts as two groups and goes through the IPv4 check.
 */
package cn.evvinix.run.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IpValidator implements Serializable {
    private static final IpValidator instance = new IpValidator();

    public static IpValidator getInstance() {
        return instance;
    }

    private final PatternMatcher ipv4Pattern = new PatternMatcher("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    public boolean isValidIpv4(String ip) {
        String[] groups = ipv4Pattern.matchGroups(ip);
        if (groups != null) {
            // Groups 0 to 3 are taken as the four octets; a null result means the regex did not
            // match.
            for (int index = 0; index <= 3; index++) {
                String ipSegment = groups[index];
                if (ipSegment == null || ipSegment.length() == 0) {
                    return false;
                }

                int iIpSegment = 0;
                try {
                    iIpSegment = Integer.parseInt(ipSegment);
                } catch (NumberFormatException e) {
                    return false;
                }

                if (iIpSegment > 255) {
                    return false;
                }

                // Leading zeros are rejected: "01" fails, while "0" on its own passes.
                if (ipSegment.length() > 1 && ipSegment.startsWith("0")) {
                    return false;
                }

            }
            return true;
        }
        return false;
    }

    public boolean isValidIpv6(String ip) {
        boolean isAbnormalIpv6 = false;
        if (ip.contains("::")) {
            isAbnormalIpv6 = true;
            int startPos = ip.indexOf("::");
            int endPos = ip.lastIndexOf("::");
            // "::" may appear only once; "1::2::3" is rejected.
            if (startPos != endPos) {
                return false;
            }
        }

        if (ip.startsWith(":") && !ip.startsWith("::")) {
            return false;
        }
        if (ip.endsWith(":") && !ip.endsWith("::")) {
            return false;
        }

        String[] segments = ip.split(":");
        if (isAbnormalIpv6) {
            List<String> list = new ArrayList<>(Arrays.asList(segments));

            // String.split drops trailing empty strings, so for a trailing "::" an empty segment
            // is added back. A leading "::" splits into two leading empty strings, and one of them
            // is removed. Either way, the compression leaves one empty segment, as an inner "::"
            // does ("1::2" gives "1", "", "2").
            if (ip.endsWith("::")) {
                list.add("");
            } else if (ip.startsWith("::")) {
                if (!list.isEmpty()) {
                    list.remove(0);
                }
            }
            segments = list.toArray(new String[list.size()]);
        }

        if (segments.length > 8) {
            return false;
        }

        int numCount = 0;
        int compressPartCount = 0;
        for (int idx = 0; idx < segments.length; idx++) {
            String seg = segments[idx];
            if (seg.length() == 0) {
                compressPartCount++;
                numCount++;
                // Two empty segments in a row mean an empty segment beyond the one left by "::",
                // so the address is rejected.
                if (compressPartCount > 1) {
                    return false;
                }
                continue;
            } else {
                compressPartCount = 0;
            }

            if (seg.contains(".")) {
                if (!ip.endsWith(seg) || idx > segments.length - 1 || idx > 6) {
                    return false;
                }
                if (isValidIpv4(seg)) {
                    numCount = numCount + 2;
                    continue;
                }
                return false;
            }

            if (seg.length() > 4) {
                return false;
            }

            Integer dec = 0;
            try {
                dec = Integer.valueOf(seg, 16);
                if (dec < 0 || dec > 65535) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
            numCount++;
        }

        // Without "::", at least 8 groups are needed; the earlier check allows at most 8 segments.
        // With "::", any count that got this far is accepted.
        return numCount < 8 && !isAbnormalIpv6 ? false : true;
    }

}
