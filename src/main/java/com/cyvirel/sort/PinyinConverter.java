/*
 * Lazily creates one shared converter whose format gives lowercase pinyin without tone marks, then
 * converts a string one char at a time.
 */
package com.cyvirel.sort;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Spells Chinese characters in pinyin and leaves every other character as it is.
 */
public class PinyinConverter {
    private static PinyinConverter instance;
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private PinyinConverter() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static synchronized PinyinConverter getInstance() {
        if (instance == null) {
            instance = new PinyinConverter();
        }
        return instance;
    }

    public String convert(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] spellings = null;
            try {
                // A character with no reading comes back null or empty and is kept as it is; for a
                // character with several readings, only the first is used.
                spellings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.append(spellings != null && spellings.length > 0 ? spellings[0] : String.valueOf(c));
        }
        return result.toString();
    }
}
