package org.norneto.zhuanti.pinyin;

import java.util.ArrayList;
import java.util.List;

public final class PinyinToneConverter {


    private static List<String> entries = new ArrayList<String>();

    /**
     * Convert pinyin (with tone mark) to pinyin (with tone digit)
     * @param input Pinyin string to convert
     * @param tone5 Whether to append "5" instead of "0" when the input has no tone mark
     * @return Pinyin string with tone digit
     */
    public static String toNumberedPinyin(String input, boolean tone5) {
        final String vowels = "aeiouv";
        // Four marks per vowel, tones 1 to 4, in the order of vowels, so index / 4 picks the vowel
        // and index % 4 + 1 is the tone: 'ǎ' is at 2, giving 'a' and tone 3.
        final String toneMark = "āáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜ";
        // ü becomes v first, so plain ü also comes out as v.
        final String s = input.replace("ü", "v");
       boolean hasTone = false;
        String result = "";
        // Scans from the end and stops at the last char outside a–z; input is expected to hold
        // only lowercase letters and tone-marked vowels.
        for (int i = s.length() - 1; i >= 0; i--) {
            char ch = s.charAt(i);
            if (ch < 'a' || ch > 'z') {
                int index = toneMark.indexOf(ch);
                int toneIndex = index % 4;
                char newChar = vowels.charAt((index - toneIndex) / 4);
                result = s.replace(String.valueOf(ch), String.valueOf(newChar)) + String.valueOf(toneIndex + 1);
                hasTone = true;
                break;
            }
        }
        if (!hasTone) {
            return tone5 ? s + "5" : s + "0";
        } else {
            return result;
        }
    }
}
