/*
 * Builds hex checksum text: makeChecksum adds up the bytes of a hex string, and hexInt renders the
 * sum as base-256 digits.
 */
package waterpump.yisun.com.yisunwaterpump.utils;

public class HexUtils {


    /**
     * Returns "00" for null, empty or odd-length input once spaces are removed; otherwise it sums
     * each two-character byte, e.g. "01 02 FF" gives 258, rendered "0102". Non-hex characters make
     * parseInt throw.
     */
    public static String makeChecksum(String hexdata) {
        if (hexdata == null || hexdata.equals("")) {
            return "00";
        }
        int total = 0;
        int len;
        String temp;
        int num = 0;
        hexdata = hexdata.replaceAll(" ", "");
        len = hexdata.length();
        if (len % 2 != 0) {
            return "00";
        }
        num = 0;
        while (num < len) {
            temp = hexdata.substring(num, num + 2);
            total += Integer.parseInt(temp, 16);
            num = num + 2;
        }

        return hexInt(total);
    }


    /**
     * Recurses while the high part exceeds 255, so output always has at least four lowercase
     * characters: 70000 gives high 273 and low 112, hence "0111" plus "70".
     */
    public static String hexInt(int str) {
        int high, low;
        high = str / 256;
        low = str % 256;
        String result;
        if (high > 255) {
            result = hexInt(high) + format(low);
        } else {
            result = format(high) + format(low);
        }
        return result;
    }

    private static String format(int hex) {
        String hexa = Integer.toHexString(hex);
        if (hexa.length() < 2) {
            hexa = "0" + hexa;
        }
        return hexa;
    }
}
