/*
 * Formats field values to configured widths and offers small string helpers. formatElementValue
 * reads the type, length, forceLen and fill-char attributes of a dom4j element. It then routes the
 * value to string formatting, which cuts by market-charset bytes and pads, or to number
 * formatting, which turns over-long values into nines and can apply a BigDecimal scale. All
 * padding ends in padLeft or padRight. The remaining methods are independent helpers for serials,
 * key-value parsing, version comparison and binary digits.
 */
package com.galnevel.compress;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

import com.galnevel.config.AppConfig;
import com.galnevel.template.TemplateKeys;

/**
 * 字段填充或截取方法。
*/
public final class ValueFormatter {

    private static final Logger logger = LogManager.getLogger(ValueFormatter.class);
    /** 版本匹配的正则表达式 */
    private static final String VERSION_REGEX = "(^[0-9]{1,2})\\.([0-9]{1,2})\\.([0-9]{1,2}).*$";
    /**
     * Three dot-separated groups of one or two digits, anchored at the start, with anything after
     * the third group ignored. '1.2.3-rc' matches with groups 1, 2 and 3, while '100.1.1' does not
     * match.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile(VERSION_REGEX);

    /** 默认空格填充*/
    private static final char PAD_SPACE = ' ';

    /** 字段类型为固定字符串数字时默认补位 */
    private static final char PAD_ZERO = '0';

    private ValueFormatter() {
        throw new IllegalAccessError("static class");
    }

    /**
     * 按element配置的字段类型填充value
     * @param element 字段配置元素
     * @param value   字段值
     * @return 格式化后的字段值
     * @throws Exception 格式化失败时记录日志后抛出
     */
    public static String formatElementValue(final Element element, final String value) throws Exception {
        String type = element.attributeValue(TemplateKeys.getTypeName());
        String lengthStr = element.attributeValue(TemplateKeys.getLengthName());
        String forceLenStr = element.attributeValue(TemplateKeys.getForceLenName());
        String fillCharStr = element.attributeValue(TemplateKeys.getFillCharName());
        // When length is missing or blank the value is returned untouched, even when it is null.
        if (null == lengthStr || lengthStr.trim().isEmpty()) {
            return value;
        }

        boolean forceLen = false;
        char fillChar = PAD_SPACE;
        try {
            // Boolean.parseBoolean is true only for 'true' in any letter case; all other text
            // leaves forceLen false.
            if (null != forceLenStr && !forceLenStr.trim().isEmpty()) {
                forceLen = Boolean.parseBoolean(forceLenStr.trim());
            }

            // Only the first character of the trimmed attribute is used, so a whitespace-only
            // attribute keeps the default space.
            if (null != fillCharStr && !fillCharStr.trim().isEmpty()) {
                fillChar = fillCharStr.trim().charAt(0);
            }

            // lengthStr is not trimmed, so ' 8' makes parseInt throw, and the catch logs and
            // rethrows that exception.
            int length = Integer.parseInt(lengthStr);
            // Null or empty values are padded as '' whatever the type: length 3 with forceLen and
            // fill '0' gives '000', and without forceLen gives ''.
            if (value == null || value.isEmpty()) {
                return formatStringPadded("", length, forceLen, fillChar);
            }

            // Cl and Cr take byte-based string formatting and Nr and Nl take numeric formatting.
            // Any other type, null included, is formatted as Cl after a warning.
            if (TemplateKeys.getClName().equals(type) || TemplateKeys.getCrName().equals(type)) {
                return formatByType(value, type, length, forceLen, fillChar);
            } else if (TemplateKeys.getNrName().equals(type) || TemplateKeys.getNlName().equals(type)) {
                return formatNumber(element, value, type, length, forceLen, fillChar);
            } else {
                //按Cl格式化
                logger.warn("Unknown Type {} , format as {} ", type, TemplateKeys.getClName());
                return formatByType(value, TemplateKeys.getClName(), length, forceLen, fillChar);
            }
        } catch (Exception e) {
            // The original exception is rethrown, so callers see, for example, the
            // NumberFormatException from a bad length or number.
            logger.error("Format Error, value {}, element {}.", value, element.getName(), e);
            throw e;
        }
    }

    /**
     * Cr pads on the left and every other type passed in pads on the right; both keep the leading
     * bytes of an over-long value.
     */
    private static String formatByType(final String value, final String type,
                                       final int length, final boolean forceLen, final char fillChar) {
        //固定长度 - 字串，左侧补位
        if (TemplateKeys.getCrName().equals(type)) {
            return formatStringLeftPadded(value, length, forceLen, fillChar);
        } else {
            return formatStringPadded(value, length, forceLen, fillChar);
        }
    }

    private static String formatNumber(final Element element, final String value, final String type,
                                       final int length, final boolean forceLen, final char fillChar) {
        if (null == value || value.trim().isEmpty()) {
            logger.error("number is empty. elementName: {}", element.getName());
            return value;
        }
        //固定长度 - 数值右对齐
        if (TemplateKeys.getNrName().equals(type)) {
            // With a scale attribute the text is parsed as a BigDecimal, so non-numeric text
            // throws up to formatElementValue.
            Attribute scale = element.attribute(TemplateKeys.getScaleName());
            if (null != scale) {
                int scaleValue = Integer.parseInt(scale.getValue());
                return formatDecimal(new BigDecimal(value), length, forceLen, fillChar, scaleValue);
            }
            return formatNineOverflowPadded(value, length, forceLen, fillChar);
        } else {
            //可变长度 - 数值
            Attribute scale = element.attribute(TemplateKeys.getScaleName());
            if (null != scale) {
                int scaleValue = Integer.parseInt(scale.getValue());
                return formatDecimalPadded(new BigDecimal(value), length, forceLen, fillChar, scaleValue);
            }
            return formatNineOverflow(value, length, forceLen, fillChar);
        }
    }

    /**
     * 实现单位字节大小固定长度的字串补位，在尾部补位
     * @param value     补位串
     * @param length    单位字节大小
     * @param forceLen  是否达到长度
     * @param padChar   填充字符
     * @return 补位或截取后的字串
     */
    public static String formatStringPadded(final String value, final int length, final boolean forceLen,final char padChar) {
        // Overflow is measured in bytes of the market charset, and the value is cut to the longest
        // start that fits in length bytes: with length 4, "ab中文" (6 bytes in GBK) becomes "ab中".
        // When padding, the byte count is also what sets how many pad characters are added.
        int oLen = value.getBytes(AppConfig.getMarketCharset()).length;
        if (oLen > length) {
            return cutToBytes(value, length);
        } else if (forceLen) {
            // The pad count is length minus the byte count: 'ab' at length 5 with fill '*' becomes
            // 'ab***'. A value already at length bytes gets no padding.
            return padRight(value, length, oLen, padChar);
        } else {
            return value;
        }
    }

    /**
     * Pads in front instead of behind, so '12' at length 5 with fill '0' becomes '00012'.
     */
    private static String formatStringLeftPadded(final String value, final int length, final boolean forceLen,final char padChar) {
        int oLen = value.getBytes(AppConfig.getMarketCharset()).length;
        if (oLen > length) {
            return cutToBytes(value, length);
        } else if (forceLen) {
            return padLeft(value, length, oLen, padChar);
        } else {
            return value;
        }
    }

    /**
     * 固定长度字段补零补位
     * @param value     待补位字段
     * @param length    字段长度
     * @return 补位处理后的字段
     */
    public static String formatFixedLength(final String value, final int length) {
        // Pads with '0' on the left without any forceLen setting, so '7' at length 3 becomes
        // '007'.
        final int oLen = value.getBytes(AppConfig.getMarketCharset()).length;
        if (oLen > length) {
            return cutToBytes(value, length);
        } else {
            return padLeft(value, length, oLen, PAD_ZERO);
        }
    }

    /**
     * The longest start of value that fits in length bytes of the market charset.
     */
    private static String cutToBytes(final String value, final int length) {
        // Starts from at most length characters, then drops one trailing character at a time until
        // the encoded bytes fit. For 'ab中文' at length 4 it starts with all four characters (6
        // bytes) and stops at 'ab中'. Length 0 gives ''.
        String cut = value.substring(0, Math.min(length, value.length()));
        while (cut.getBytes(AppConfig.getMarketCharset()).length > length) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut;
    }

    private static String formatNineOverflow(final String value, final int length, final boolean forceLen,final char padChar) {
        // Width is counted here in characters, not charset bytes. An over-long number is not cut
        // but replaced by length nines, so '12345' at length 3 becomes '999'.
        final int oLen = value.length();
        if (oLen > length) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < length; i++) {
                buf.append("9");
            }
            return buf.toString();
        } else if (forceLen) {
            return padRight(value, length, oLen, padChar);
        } else {
            return value;
        }
    }

    private static String formatNineOverflowPadded(final String value, final int length, final boolean forceLen,final char padChar) {
        // Padding goes in front, so '42' at length 5 with fill '0' becomes '00042'.
        final int oLen = value.length();
        if (oLen > length) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < length; i++) {
                buf.append("9");
            }
            return buf.toString();
        } else if (forceLen) {
            return padLeft(value, length, oLen, padChar);
        } else {
            return value;
        }
    }

    private static String formatDecimal(final BigDecimal value, final int length, final boolean forceLen,
                                        final char padChar, final int scale) {
        // Rounds HALF_UP to scale digits, so 2.675 at scale 2 gives '2.68'. The width check then
        // counts every character, including the sign and the point.
        String sValue = value.setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
        final int oLen = sValue.length();
        if (oLen > length) {
            StringBuilder buf = new StringBuilder();
            // The overflow value keeps the configured shape: length 6 with scale 2 gives '999.99',
            // and scale 0 gives length nines.
            int iCount = scale > 0 ? length - scale - 1 : length;
            for (int i = 0; i < iCount; i++) {
                buf.append("9");
            }
            if (scale > 0) {
                buf.append(".");
            }
            for (int i = 0; i < scale; i++) {
                buf.append("9");
            }
            return buf.toString();
        } else if (forceLen) {
            // Type Nr with a scale pads on the left, which right-aligns the number.
            return padLeft(sValue, length, oLen, padChar);
        } else {
            return sValue;
        }
    }

    private static String formatDecimalPadded(final BigDecimal value, final int length, final boolean forceLen,
                                        final char padChar, final int scale) {
        // Rounding and overflow work as in formatDecimal; with forceLen, '1.5' at scale 2 and
        // length 6 with fill '#' becomes '1.50##'.
        String sValue = value.setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
        final int oLen = sValue.length();
        if (oLen > length) {
            StringBuilder buf = new StringBuilder();
            int iCount = scale > 0 ? length - scale - 1 : length;
            for (int i = 0; i < iCount; i++) {
                buf.append("9");
            }
            if (scale > 0) {
                buf.append(".");
            }
            for (int i = 0; i < scale; i++) {
                buf.append("9");
            }
            return buf.toString();
        } else if (forceLen) {
            // Type Nl with a scale pads on the right, while Nl without a scale goes through
            // formatNineOverflow, which also pads on the right.
            return padRight(sValue, length, oLen, padChar);
        } else {
            return sValue;
        }
    }

    /**
     * @param value source
     * @param length the target length
     * @param valueLength current length of value
     * @param insert insert char
     * @return new value
     */
    private static String padRight(final String value, final int length, final int valueLength, final char insert) {
        // valueLength is used as given, not recomputed: string callers pass a byte count and
        // numeric callers a character count. When it reaches length or more, nothing is added.
        StringBuilder buf = new StringBuilder(value);
        for (int i = length - valueLength; i > 0; i--) {
            buf.append(insert);
        }
        return buf.toString();
    }

    /**
     * 并将字符串以tail结尾，如果字符串不是以tail结尾，那么仅在字符串尾部添加tail。
     * @param  value 操作字串
     * @param  tail 结尾
     * @return 字符串
     */
    public static String ensureTrailingChar(final String value, final char tail) {
        // Null or blank input becomes just the tail character. Otherwise the value is trimmed
        // first, so '/data ' with '/' becomes '/data/' and 'a/' stays 'a/'.
        if (null == value || value.trim().isEmpty()) {
            return String.valueOf(tail);
        }
        String newValue = value.trim();
        char[] tmpValue = newValue.toCharArray();
        if (tail != tmpValue[tmpValue.length - 1]) {
            newValue += tail;
        }
        return newValue;
    }

    /**
     * 流水号增加步长值，左侧补零至原长度后替换str中首个@@。
     * @param str 当前流水号所在的字段值
     * @param serial 记录前一次操作流水号，获取其原来的长度
     * @param step 步长
     * @return 新值
     */
    public static String incrementSerial(final String str, final String serial, final int step) {
        // serial must parse as an int. '0099' with step 1 gives 100, which is padded back to
        // '0100'; a sum longer than serial gets no padding, so '99' plus 1 gives '100'.
        int result = Integer.parseInt(serial) + step;
        String newValue = String.valueOf(result);
        newValue = padLeft(newValue, serial.length(), newValue.length(), '0');
        return str.replaceFirst("@@", newValue);
    }

    /**
     *
     * @param str 执行串
     * @param regex 以regex分隔行组
     *
     * @return 分割key-value集合
     */
    public static Map<String,String> parseKeyValues(final String str,
                                                    final String regex) {
        Map<String, String> kvMap = new HashMap<>();
        if(CommonUtils.isBlank(str) || null == regex) {
            return kvMap;
        }

        // regex is a regular expression, so a '|' separator would need escaping; with ';',
        // 'a=1;b=2' yields a=1 and b=2.
        for(String kv : str.split(regex)) {
            if(!kv.contains("=")) {
                logger.warn("not find = about {}, test {}", kv, str);
                continue;
            }
            // A limit of 2 splits only at the first '=', so 'k=a=b' maps k to 'a=b'. A repeated
            // key overwrites the earlier value.
            String[] strs = kv.split("=", 2);
            kvMap.put(strs[0], strs[1]);
        }
        return kvMap;
    }

    /**
     * 版本比较：l > r: 返回大于0的数； l = r: 返回0； l < r  返回小于0的数.
     * <pre>
     *     规则如前两个任意版本号，各个版本的L.R.F之间逐个比较，
     *     版本号内容和版本号内容长度比较：先比较长度，长度不同，即返回；长度相等，直接返回比较结果.
     *     比较规则：
     *               1.1.1 > 1.0.1  R 大
     *               1.1.1 > 1.1.0  F 大
     *               1.1.2 < 1.1.10 长度大
     *               1.1.2 > 1.1.1
     *     不符合定义的版本返回0
     * </pre>
     * @param l l版本号
     * @param r r版本号
     * @return  >0 l版本大;   =0 相等;   <0  r版本大
     */
    public static int compareVersions(final String l, final String r) {
        if (CommonUtils.isBlank(l) && CommonUtils.isBlank(r)) {
            logger.warn("version and otherVersion both empty.");
            return 0;
        }

        if(CommonUtils.isBlank(l)) {
            logger.warn("version is emtpy. otherVersion {}.", r);
            return -1;
        }

        if(CommonUtils.isBlank(r)) {
            logger.warn("otherVersion {} is emtpy. version {}.", l);
            return 1;
        }

        try {
            //解析版本比较
            Matcher lVersion = VERSION_PATTERN.matcher(l);
            Matcher rVersion = VERSION_PATTERN.matcher(r);
            // If either side fails to match at its start, the versions are reported equal, and any
            // exception likewise yields 0.
            if (lVersion.find() && rVersion.find()) {

                //L版本比较
                int lCompare;
                // Group results come straight from compareStrings and are not clamped: '1.2.0'
                // against '1.10.0' returns 1 minus 2, which is -1.
                if( 0 != (lCompare = ValueFormatter.compareStrings(lVersion.group(1),
                        rVersion.group(1)))) {
                    return lCompare;
                }

                //R版本比较
                int rCompare;
                if ( 0 != (rCompare = ValueFormatter.compareStrings(lVersion.group(2),
                        rVersion.group(2)))) {
                    return rCompare;
                }

                return ValueFormatter.compareStrings(lVersion.group(3),
                        rVersion.group(3));
            }
            logger.error("not found Pattern. version {} and otherVersion {}.", l, r);
            return 0;
        } catch (Exception e) {
            logger.error("version {} and otherVersion {} pattern error.", l, r, e);
            return 0;
        }
    }

    /**
     * 版本L.R.F内容比较，先比较长度，长度不相等，返回长度差；长度相等，比较字面值大小.
     * @param l 版本字串
     * @param r 版本字串
     * @return > 0  l大
     *          = 0  相等
     *         < 0  r大
     */
    public static int compareStrings(final String l, final String r) {
        if(null == l && null == r) {
            return 0;
        }
        if(null == l) {
            return -1;
        }
        if(null == r) {
            return 1;
        }
        int lLength = l.length();
        int rLength = r.length();
        if(lLength != rLength) {
            // The length difference is returned directly, so a leading zero makes '01' rank above
            // '9'.
            return lLength-rLength;
        }

        // Equal-length digit strings compare lexically, which matches numeric order: '09' against
        // '10' gives -1.
        return l.compareTo(r);
    }

    /**
     * @param value source
     * @param length the target length
     * @param valueLength current length of value
     * @param insert insert char
     * @return new value
     */
    private static String padLeft(final String value, final int length, final int valueLength, final char insert) {
        // Each pad character is inserted at index 0, and the count follows the same
        // caller-supplied length as in padRight.
        StringBuilder buf = new StringBuilder(value);
        for (int i = length - valueLength; i > 0; i--) {
            buf.insert(0, insert);
        }
        return buf.toString();
    }

    /**
     * 二进制转字符串工具
     * @param binary  二进制字串
     * @return 转换后的ASCII码字符串
     */
    public static String binaryToString(final String binary) {
        // Each space-separated token becomes one character, so '01000001 01000010' gives 'AB'. Two
        // spaces in a row make an empty token, which becomes the character with code 0.
        String[] binaryBytes = splitBySpace(binary);
        char[] chars = new char[binaryBytes.length];
        for(int i = 0; i < binaryBytes.length; i++) {
            chars[i] = binaryToChar(binaryBytes[i]);
        }

        return String.valueOf(chars);
    }

    /**
     * 二进制转字符工具
     * @param binaryByte 一个二进制串
     * @return 转换后的ASCII码字符
     */
    public static char binaryToChar(final String binaryByte) {
        int[] digitArray = toDigitArray(binaryByte);
        int value = 0;
        for(int i=0; i< digitArray.length; i++) {
            // The last digit has weight 1 and each earlier digit doubles, so '101' gives 4 + 0 + 1
            // = 5. Digits are not checked, so a '2' adds twice its weight.
            value = value + (digitArray[digitArray.length-1-i] << i);
        }
        //按ASCII码转换
        return (char)value;
    }

    /**
     * 转换list字串为int数组
     * @param digitStr 字串形式数字列表
     * @return 整形数字列表
     */
    public static int[] toDigitArray(final String digitStr) {
        char[] charArray = digitStr.toCharArray();
        int[] digitArray = new int[charArray.length];
        for (int i=0; i<charArray.length; i++) {
            // Subtracting 48, the code of '0', maps '0' to '9' onto 0 to 9; any other character
            // maps to its code minus 48.
            digitArray[i] = charArray[i] - 48;
        }
        return digitArray;
    }

    /**
     * 字串通过空格分隔
     * @param str 字串
     * @return 空格分割后的字符串数组
     */
    public static String[] splitBySpace(final String str) {
        return str.split(" ");
    }
}
