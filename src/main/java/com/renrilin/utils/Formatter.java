package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Utility class for formatting times and numbers.
 */
public class Formatter {

    public static final String FORMAT_KEY = "format";

    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";


    private static Base16 base16 = new Base16();

    /**
     * Lower bounds at which a size is shown as "0.9" of the next unit. Each is 1000 of the unit
     * below it in binary terms, so DISPLAY_MEGABYTE is 1,024,000 bytes.
     */
    private interface DisplayUnit {

        public final static long DISPLAY_KILOBYTE = 1000;

        public final static long DISPLAY_MEGABYTE = 1024 * 1000;

        public final static long DISPLAY_GIGABYTE = 1024 * 1024 * 1000;

        public final static long DISPLAY_TERABYTE = 1024 * 1024 * 1024 * 1000L;

        public final static long DISPLAY_PETABYTE = 1024L * 1024 * 1024 * 1024 * 1000;

    }

    /**
     * Thread-local cache for some NumberFormats. This saves us from the cost of creating these format objects which
     * don't change.
     */
    private static class Formats {
        /**
         * DecimalFormat is not thread-safe, so each thread gets its own instance instead of
         * sharing one.
         */
        private static ThreadLocal<Formats> FORMATS = new ThreadLocal<Formats>() {
            protected Formats initialValue() {
                return new Formats();
            }
        };

        public static DecimalFormat getFileSizeDecimalFormat() {
            return FORMATS.get().fileSizeDecimalFormat;
        }

        public final DecimalFormat fileSizeDecimalFormat = new DecimalFormat("0.0");
    }

    public static String getShortLocalDateString(Date date) {
        return getShortLocalDateString(date, null);
    }

    public static String getShortLocalDateString(Date date, String defaultValue) {
        // Uses the default locale and time zone. A null date returns defaultValue.
        return date == null ? defaultValue : DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    public static String getIsoDateString(Date date) {
        return getIsoDateString(date, null);
    }

    public static String getIsoDateString(Date date, String defaultValue) {
        return date == null ? defaultValue : getDateString(date, "yyyy-MM-dd");
    }

    public static String getDateString(Date date) {
        return date != null ? getDateString(date.getTime(), DEFAULT_DATE_FORMAT) : null;
    }

    public static String getDateString(Date date, String pattern) {
        return date != null ? getDateString(date.getTime(), pattern) : null;
    }

    public static String getDateString(long timeMs, String pattern) {
        return Time.getTimeString(new Date(timeMs), pattern);
    }

    public static String getHourMinuteString(int hmMs) {
        return getHourMinuteString((long) hmMs);
    }

    public static String getHourMinuteString(long hmMs) {
        // Seconds are truncated and hours are not capped. For example, 5,400,000 ms gives "01:30"
        // and 360,000,000 ms gives "100:00".
        long totalMin = hmMs / 60000L;
        long numHours = totalMin / 60;
        long numMinutes = totalMin % 60;

        DecimalFormat dc = new DecimalFormat("00");

        return dc.format(numHours) + ":" + dc.format(numMinutes);
    }

    public int getTimeZoneOffset(String timeZoneString) {
        // An unrecognised ID gives the GMT zone, so the result is 0. The raw offset is in
        // milliseconds and ignores daylight saving.
        return TimeZone.getTimeZone(timeZoneString).getRawOffset();
    }

    public static String getNumberString(long num, String pattern) {
        // num is in hundredths. For example, 12345 with "0.00" gives "123.45".
        double dnum = (double) num / 100;
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(dnum);
    }

    public static String getNumberString(Integer num, String pattern) {
        if (num == null)
            return "";
        return getNumberString(num.intValue(), pattern);

    }

    public static String getNumberString(int num, String pattern) {
        double dnum = (double) num / 100;
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(dnum);
    }

    public static String getNumberString(double num, String pattern) {
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(num);
    }

    /**
     * num must not be null. Drops only an exact ".00" ending, so 5.0 gives "5" and 5.5 gives
     * "5.50".
     */
    public static String getTruncatedPriceString(Double num) {
        DecimalFormat df = new DecimalFormat("0.00");
        String price = df.format(num.doubleValue());
        if (price.substring(price.length() - ".00".length()).equals(".00")) {
            price = price.substring(0, price.length() - ".00".length());
        }
        return price;
    }

    /**
     * amount is in cents. For example, 123456 gives "1,234.56".
     */
    public static String getPriceString(int amount) {
        DecimalFormat df = new DecimalFormat("#,##0.00");
        return df.format((double) amount / 100);
    }

    /**
     * Formats an amount in cents as a price, dropping a trailing ".00".
     */
    public static String getTruncatedPriceString(int amount) {
        String tgt = getPriceString(amount);
        if (tgt.endsWith(".00")) {
            tgt = tgt.substring(0, tgt.length() - ".00".length());
        }
        return tgt;
    }

    public static String formatPhoneString(String phone) {
        if (phone == null)
            return null;
        // Strips all non-digits, then one leading 0 or 1. For example, "1-234-567-8900" gives
        // "(234)567-8900". Any result other than 10 digits returns the input unchanged.
        String digits = phone.replaceAll("\\D", "").replaceAll("^[01]", "");
        if (digits.length() == 10) {
            return "(" + digits.substring(0, 3) + ")" + digits.substring(3, 6) + "-" + digits.substring(6, 10);
        }
        return phone;

    }

    /**
     * Each step drops the finer unit. For example, 90,000 ms gives "1min 30sec", and 3,725,000 ms
     * gives "1hr 2min" with the seconds lost.
     */
    public static String getDurationString(long millis) {
        if (millis < 1000 * 1) {
            return millis + "ms";
        }
        if (millis < 1000 * 60) {
            return (millis / 1000) + "sec ";
        }
        long seconds = millis / 1000;
        if (seconds < 3600) {
            return (seconds / 60) + "min " + (seconds % 60) + "sec";
        }
        {
            long totalMin = millis / 60000;
            return (totalMin / 60) + "hr " + (totalMin % 60) + "min";
        }
    }

    /**
     * Returns a time string formatted as a <tt>String</tt> in the following format minutes:seconds, hours:minutes:seconds
     */
    public static String getAudioTimeString(long timeInSeconds) {
        // Under a minute the minutes are an unpadded "0". From one minute on, every field is
        // padded to two digits. For example, 45 gives "0:45", 125 gives "02:05" and 3725 gives
        // "01:02:05".
        if (timeInSeconds < 60) {
            return "0:" + padTime(timeInSeconds);
        } else if (timeInSeconds < 3600) {
            long min = timeInSeconds / 60;
            long seconds = (timeInSeconds - (min * 60));
            return padTime(min) + ":" + padTime(seconds);
        } else {
            long hours = timeInSeconds / 3600;
            timeInSeconds -= hours * 3600;
            long min = (timeInSeconds > 0) ? timeInSeconds / 60 : 0;
            long seconds = (timeInSeconds > 0) ? timeInSeconds - (min * 60) : 0;
            return padTime(hours) + ":" + padTime(min) + ":" + padTime(seconds);
        }
    }

    private static String padTime(long time) {
        return ((time < 10) ? "0" + time : "" + time);
    }

    public static String getElapsedTimeString(long millis, boolean round) {
        return Time.getElapsedTimeString(millis, round);
    }

    public static String getElapsedTimeString(long millis) {
        return Time.getElapsedTimeString(millis);
    }

    public static String getFileSizeString(Long bytes, String defaultValue) {

        if (bytes == null) {
            return defaultValue;
        }

        return getFileSizeString(bytes);

    }

    public static String getFileSizeString(Long bytes) {

        if (bytes != null && bytes > 0) {
            double size = bytes;
            // Thresholds are binary: 2^50, 2^40, 2^30, 2^20 and 1024 bytes. A size from the
            // decimal DisplayUnit floor up to the binary unit shows as "0.9" of that unit. For
            // example, 1,000 to 1,023 bytes give "0.9 KB" and 1,610,612,736 bytes give "1.5 GB".
            if (bytes >= 1125899906842624L) {
                size = size / 1.125899906842624E15;
                return Formats.getFileSizeDecimalFormat().format(size) + " PB";
            } else if (bytes >= DisplayUnit.DISPLAY_PETABYTE) {
                return "0.9 PB";
            } else {
                if (bytes >= 1099511627776L) {
                    size = size / 1.099511627776E12;
                    return Formats.getFileSizeDecimalFormat().format(size) + " TB";
                } else if (bytes >= DisplayUnit.DISPLAY_TERABYTE) {
                    return "0.9 TB";
                } else {
                    if (bytes >= 1073741824L) {
                        size = size / 1.073741824E09;
                        return Formats.getFileSizeDecimalFormat().format(size) + " GB";
                    } else if (bytes >= DisplayUnit.DISPLAY_GIGABYTE) {
                        return "0.9 GB";
                    } else {
                        if (bytes >= 1048576L) {
                            size = size / 1.048576E06;
                            return Formats.getFileSizeDecimalFormat().format(size) + " MB";
                        } else if (bytes >= DisplayUnit.DISPLAY_MEGABYTE) {
                            return "0.9 MB";
                        } else {
                            if (bytes >= 1024L) {
                                size = size / 1024.0;
                                return Formats.getFileSizeDecimalFormat().format(size) + " KB";
                            } else if (bytes >= DisplayUnit.DISPLAY_KILOBYTE) {
                                return "0.9 KB";
                            } else {
                                // Sizes below 1000 bytes print as a whole count: "1 Byte", "999
                                // Bytes".
                                return String.valueOf((int) size) + " " + plural("Byte", (int) size);
                            }

                        }
                    }

                }

            }

        } else {
            // Null, zero and negative sizes all show as "0 MB", not as bytes.
            return "0 MB";
        }

    }

    /**
     * Prepare a string for safe inclusion in JavaScript by escaping double-quotes and escaping new-lines.
     * 
     */
    public static String safeScript(String str) {
        // Quotes become \" and line feeds become a literal \n. Carriage returns are removed, so a
        // CRLF ending yields a single \n. str must not be null.
        str = str.replaceAll("\"", "\\\\\"");
        str = str.replaceAll("\n", "\\\\n");
        str = str.replaceAll("\r", "");
        return str;
    }

    /**
     * URL-encodes the string as UTF-8; null gives an empty string.
     */
    public static String urlEncode(String str) {
        if (str == null) {
            return "";
        }
        String result = null;
        try {
            // Java requires every platform to support UTF-8, so the catch is not expected to run.
            // Spaces encode as "+" because URLEncoder produces form encoding.
            result = URLEncoder.encode(str, "UTF-8");
        }
        catch (UnsupportedEncodingException e) { // we should always support utf-8
        }
        return result;
    }

    /**
     * HTML-encodes the string; null gives an empty string.
     */
    public static String htmlEncode(String str) {
        if (str == null) {
            return "";
        }
        return HTMLEncoder.encode(str);
    }

    
    /**
     * HTML-encodes the string, optionally replacing new lines; null gives an empty string.
     */
    public static String htmlEncode(String str, boolean replaceNewLines) {
        if (str == null) {
            return "";
        }
        return HTMLEncoder.encode(str,replaceNewLines);
    }    
    
    
    /**
     * Keeps the last len characters, prefixed with "...", if the string is longer than len.
     */
    public static String leftTrim(String str, int len) {
        if (str == null) {
            return "";
        }
        // The result is len + 3 characters long. For example, ("abcdef", 3) gives "...def".
        return str.length() > len ? "..." + str.substring(str.length() - len) : str;
    }

    /**
     * Keeps the first len characters, followed by "...", if the string is longer than len.
     */
    public static String rightTrim(String str, int len) {
        if (str == null) {
            return "";
        }
        // indexOf never returns less than len, and anything above len is reset to len, so for len
        // >= 0 the cut always falls at len. A negative len ends up as 0. For example, ("abcdef",
        // 3) gives "abc...".
        int idx = str.indexOf(" ", len);
        if (idx < 0 || idx > len) {
            idx = len;
        }
        if (idx < 0) {
            idx = 0;
        }
        return str.length() > len ? str.substring(0, idx) + "..." : str;
    }

    public static String base16Encode(String str) {
        // Uses the platform default charset, and base16Decode decodes with the same default, so a
        // round trip holds only under one charset.
        return null != str ? base16.encode(str.getBytes()) : null;
    }

    public static String base16Decode(String str) {
        return new String(base16.decode(str));
    }

    public String createNoBreakString(String str) {
        if (str == null) {
            return "";
        }
        char[] chars = str.toCharArray();
        StringBuffer buffer = new StringBuffer(str.length());
        for (char element : chars) {
            switch (element) {
                case ' ':
                    // Only plain spaces are replaced. Tabs and other whitespace pass through
                    // unchanged.
                    buffer.append("&nbsp;");
                    break;
                default:
                    buffer.append(element);
                    break;
            }
        }
        return buffer.toString();
    }

    /**
     * Masks a credit card number, keeping only the first four and the last four characters.
     * 
     * @param ccn
     *            String with credit card number
     * @return masked number, or the unmodified string if it has 8 characters or fewer
     */
    public static String maskCreditCardNumber(String ccn) {
        int len = ccn.length();
        if (len > 8) {
            // mask all but first four and the last four digits with 'x'
            int maskLen = len - 8;
            // ccn must not be null. For example, "1234567890123456" gives "1234xxxxxxxx3456".
            return ccn.substring(0, 4) + repeatChar('x', maskLen) + ccn.substring(len - 4);
        } else
            return ccn;
    }

    /**
     * Sort a collection using default sort order. Returns a new <code>List</code> that is sorted according to the
     * natural ordering of its elements. Will not change order of elements in the passed collection.
     * 
     * @param c
     *            <code>Collection</code> of objects to sort.
     * @return <code>List</code> containing sorted elements.
     * @see java.util.Collections#sort(java.util.List)
     * @see java.util.List
     * @see java.util.Collection
     */
    public static List order(Collection c) {
        return order(c, (Comparator) null);

    }

    /**
     * Sort a collection. Returns a new <code>List</code> that is sorted according to comparing
     * elements with the given comparator. Will not change order of elements in the passed collection.
     * 
     * @param c
     *            <code>Collection</code> of objects to sort.
     * @param comparator
     *            <code>Comparator</code> that is used to determine order.
     * @return <code>List</code> containing sorted elements.
     * @see java.util.Collections#sort(java.util.List)
     * @see java.util.List
     * @see java.util.Collection
     * @see java.util.Comparator
     */
    public static List order(Collection c, Comparator comparator) {
        if (c == null) {
            return new ArrayList();
        }
        // Sorting a copy leaves c untouched. A null comparator means natural ordering, so elements
        // must then be mutually Comparable. A null c gives an empty list.
        List sortedList = new ArrayList(c);
        Collections.sort(sortedList, comparator);
        return sortedList;
    }



    /**
     * Repeat a char. A cheap and dirty way to pad a string.
     */
    private static String repeatChar(char c, int num) {
        StringBuffer buf = new StringBuffer(num);
        for (int i = 0; i < num; i++) {
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Obscure all but the last four characters of a number with 'X'.
     */
    public static String obscureNumber(String src) {

        String obscured = "";
        if (src == null) {
            return obscured;
        } else if (src.length() <= 4) {
            obscured = src;
        } else {
            // Keeps the last four characters. For example, "123456789" gives "XXXXX6789", and
            // strings of four or fewer characters are returned as they are.
            String beginning = src.substring(0, src.length() - 4);
            String end = src.substring(src.length() - 4);
            obscured = beginning.replaceAll(".", "X") + end;
        }
        return obscured;

    }

    /**
     * Returns true if a number is obscured.
     */
    public static boolean isObscured(String src) {
        boolean obscured = false;
        // True only when every character before the last four is 'X'. For example, "XXXX1234" is
        // true, "XX1X1234" is false, and strings of four or fewer characters are false.
        if (src != null && !"".equals(src) && src.length() > 4) {
            String prefix = src.substring(0, src.length() - 4);

            for (int i = 0; i < prefix.length(); i++) {
                if (prefix.charAt(i) == 'X') {
                    if (i == prefix.length() - 1) {
                        obscured = true;
                    }
                } else {
                    break;
                }
            }
        } else {
            obscured = false;
        }
        return obscured;
    }

    /**
     * Put an 's' on the end of a noun unless num is 1.
     */
    public static String plural(String str, long num) {
        // Returns null for a null str. Any num other than 1, including 0 and negatives, adds "s".
        if (str == null) {
            return str;
        }
        if (num != 1) {
            return str + "s";
        }
        return str;

    }

    /**
     * Builds a delineated list from a List using a specified delimiter.
     * 
     * @param objects
     * @param separator
     *            delimiter
     */
    public static String buildDelineatedList(List objects, String separator) {
        // objects must not be null. A null array passed to buildDelineatedString gives "".
        return buildDelineatedString(objects.toArray(), separator);
    }

    /**
     * Builds a delineated list from an array using a specified delimiter.
     * 
     * @param objects
     *            Object array.
     * @param separator
     *            delimiter
     */
    public static String buildDelineatedString(Object[] objects, String separator) {
        if (objects != null && objects.length > 0) {
            StringBuffer buffer = new StringBuffer();
            String prefix = "";
            for (Object element : objects) {
                // Null elements appear as the text "null". The separator goes before every element
                // except the first.
                if (element == null) {
                    buffer.append(prefix + element);
                } else {
                    buffer.append(prefix + element.toString());
                }
                prefix = separator;
            }
            return buffer.toString();
        } else {
            return "";
        }

    }

    /**
     * Builds a delineated list from an array delimited by commas.
     * 
     * @param objects
     *            Object array.
     */
    public static String buildCommaDelineatedString(Object[] objects) {
        return buildDelineatedString(objects, ",");
    }

    /**
     * Will break a string of text to a certain length with a break string if necessary. This algorithm does not
     * discriminate between spaces, html tags, and words. Returns null if src is null.
     */
    public static String breakString(String src, int lineLength, String lineBreak) {

        if (src == null) {
            return src;
        }

        StringBuilder sb = new StringBuilder(src.length());
        int startPos = 0;
        int endPos = startPos + lineLength;
        boolean breakTheLine = false;
        // Each pass copies lineLength characters and puts lineBreak before every chunk but the
        // first. For example, ("abcdefg", 3, "|") gives "abc|def|g". lineLength must be positive,
        // or startPos never moves past its start.
        while (startPos < src.length()) {
            if (breakTheLine) {
                sb.append(lineBreak);
            }
            if (endPos <= src.length()) {                
                sb.append(src.substring(startPos, endPos));
            } else {
                if (startPos < src.length()) {
                    sb.append(src.substring(startPos));
                } else {
                    throw new DebugRuntimeException("breakString algorithm has failed. startPos is greater than src length.",
                            new Object[] { "src=" + src, "lineLength=" + lineLength, "lineBreak=" + lineBreak, "startPos=" + startPos, "endPos="
                                    + endPos });
                }
            }
            startPos = endPos;
            endPos = startPos + lineLength;
            breakTheLine = true;
        }

        return sb.toString();
    }

    /**
     * Pads a string with padCharacter to make the size fieldWidth. Pads on the left.
     * @param value
     *            String to be padded.
     * @param fieldWidth
     *            Total width of resulting padded field
     * @param padCharacter
     *            Character to pad String with
     * @deprecated 
     * @return Padded String
     */
    @Deprecated
    public static String padString(String value, int fieldWidth, String padCharacter) {
        // An empty padCharacter passes this check and adds nothing, so the result is just value.
        if (padCharacter == null || padCharacter.length() > 1) {
            throw new IllegalArgumentException("Cannot pad a string with a null character or one that is too long. Provided character="
                    + padCharacter);
        }

        if (value == null) {
            value = "";
        }

        StringBuffer paddedString = new StringBuffer(fieldWidth);
        for (int i = 0; i < fieldWidth - value.length(); i++) {
            paddedString.append(padCharacter);
        }
        paddedString.append(value);

        // A value longer than fieldWidth gets no padding and reaches this check, so it throws
        // rather than returning a string wider than fieldWidth.
        if (paddedString.length() > fieldWidth) {
            throw new DebugRuntimeException("Padding algorithm has failed.", new Object[] { "value=" + value, "fieldWidth=" + fieldWidth,
                    "padCharacter=" + padCharacter });
        }

        return paddedString.toString();
    }

    /**
     * Pads a string with spaces on the right to make the size len.
     * 
     * @param str
     *            String to be padded.
     * @param len
     *            Total width of resulting padded field
     * @return Padded String
     */
    public static String padRight(String str, int len) {
        return padString(str, len, ' ', false);
    }

    /**
     * Pads a string with spaces on the left to make the size len.
     * 
     * @param str
     *            String to be padded.
     * @param len
     *            Total width of resulting padded field
     * @return Padded String
     */
    public static String padLeft(String str, int len) {
        return padString(str, len, ' ', true);
    }

    /**
     * Pads a string with padCharacter either on the left or the right to make the size fieldWidth.
     * 
     * @param str
     *            String to be padded.
     * @param n
     *            Total width of resulting padded field
     * @param c
     *            Character to pad String with
     * @param paddingLeft
     *            Set to true for padding left; false for padding right
     * @return Padded String
     */
    public static String padString(String str, int n, char c, boolean paddingLeft) {
        StringBuilder buff = new StringBuilder(str);
        int strLength = buff.length();
        if (n <= 0 || n <= strLength) {
            return str;
        } else {
            // Both branches add exactly n - strLength characters. For example, ("ab", 5, ' ',
            // false) appends for i = 3, 4, 5, giving "ab   ". A null str throws from the
            // StringBuilder constructor.
            for (int i = 0; i <= n; i++) {
                if (paddingLeft) {
                    if (i < (n - strLength)) {
                    	buff.insert(0, c);
                    }
                } else {
                    if (i > strLength) {
                    	buff.append(c);
                    }
                }
            }
            return buff.toString();
        }
    }

    public static String removeLeadingSlashes(String src) {
        if (src == null) {
            return src;
        }
        // Removes the whole run of leading forward or back slashes, not just one.
        String result = src.replaceFirst("^[\\/\\\\]+", "");
        return result;
    }

    public static String removeTrailingSlashes(String src) {
        if (src == null) {
            return src;
        }
        String result = src.replaceFirst("[\\/\\\\]+$", "");
        return result;
    }

    public static String translateBackslashesToForwardSlashes(String src) {
        if (src == null) {
            return src;
        }
        src = src.replaceAll("\\\\", "/");
        return src;
    }

    public static String pruneSpaceEscapes(String src) {
        if (src == null) {
            return src;
        }
        // Undoes escapeSpaces for one level of escaping: "a\ b" becomes "a b".
        src = src.replaceAll("\\\\ ", " ");
        return src;
    }

    public static String escapeSpaces(String src) {
        if (src == null) {
            return src;
        }

        src = src.replaceAll(" ", "\\\\ ");
        return src;
    }
    
    /**
     * Shortens a string longer than totalLength by cutting out its middle and joining the start and the last
     * endLength characters with "..". Returns an empty string if str is null or totalLength is not greater than
     * endLength + 1.
     */
    public static String midTrim(String str, int totalLength, int endLength){

        // With totalLength = endLength + 2, no start characters remain and the result is ".." plus
        // the end.
        if (totalLength <= endLength +1 || str == null){
            return "";
        }
        if (str.length() <= totalLength){
            return str;
        }
        int effectiveLength = totalLength - 2;
        // The start and end portions are taken directly from str and joined with
        // "..". For example, ("abcdefghijklmnop", 10, 4) gives "abcd" + ".." + "mnop", exactly
        // totalLength characters.
        String startString = str.substring(0, effectiveLength-endLength);
        String endString = str.substring(str.length() - endLength);
        return startString + ".." + endString;
    }

    
     public static void main(String args[]){
    
    	 System.out.println(midTrim("abc-def-hij-klm-nop-qus-tuv-wxy.z123", 18, 4));
    	 System.out.println(midTrim("abc-def-hij-klm", 18, 4));
    	 System.out.println(midTrim("abc-def-hij-klm-no", 18, 4));
         System.out.println(midTrim("abc-def-hij-klm-nop", 18, 4));
         System.out.println(midTrim("abc-def-hij-klm-nop-", 18, 4));
    	 System.out.println(midTrim("abc-def-hij-klm-nop-q", 18, 4)); 
        
    	 System.out.println(midTrim("123", 3, 4));
    	 System.out.println(midTrim("123", 3, 3));
    	 System.out.println(midTrim("123", 3, 2)); 
    	 System.out.println(midTrim("123", 3, 1)); 
    	
    	 System.out.println(midTrim("1234", 3, 4));
    	 System.out.println(midTrim("1234", 3, 3));
    	 System.out.println(midTrim("1234", 3, 2));
    	 System.out.println(midTrim("1234", 3, 1));
    	
    	 System.out.println(midTrim("12345", 4, 4));
    	 System.out.println(midTrim("12345", 4, 3));
    	 System.out.println(midTrim("12345", 4, 2));
    	 System.out.println(midTrim("12345", 4, 1));
        
    	 System.out.println(midTrim(null, 6, 0)); 
    	 System.out.println(midTrim("1234567890", 6, 4)); 
    	 System.out.println(midTrim("1234567890", 6, 3)); 
    	 System.out.println(midTrim("1234567890", 6, 2));
    	 System.out.println(midTrim("1234567890", 6, 1));
    	 System.out.println(midTrim("1234567890", 6, 0));     	 
     }
     
     private static void testPlural(String str, int num){
    	 System.out.println("str=" + str + ", num=" + num + ", result=" + plural(str, num));
     }
    
}
