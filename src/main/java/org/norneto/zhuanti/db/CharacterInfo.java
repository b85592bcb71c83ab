package org.norneto.zhuanti.db;

/**
 * Entity of table "hanzi": one character with its input codes and its meanings. Pinyin readings
 * are numbered and comma separated, e.g. "hao3,hao4"; the two detail blobs hold encoded JSON.
 */
public class CharacterInfo {

    int codePoint;
    String character;
    String radical;
    int outsideRadicalStrokes;
    int strokeCount;
    String pinyin;
    String wubi;
    String cangjie;
    String zhengma;
    String sijiao;
    int commonFlag;
    byte[] detailData;
    byte[] simpleDetailData;

    public int getCodePoint() {
        return codePoint;
    }

    public String getCharacter() {
        return character;
    }

    public String getRadical() {
        return radical;
    }

    public int getOutsideRadicalStrokes() {
        return outsideRadicalStrokes;
    }

    public int getStrokeCount() {
        return strokeCount;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getWubi() {
        return wubi;
    }

    public String getCangjie() {
        return cangjie;
    }

    public String getZhengma() {
        return zhengma;
    }

    public String getSijiao() {
        return sijiao;
    }

    public int getCommonFlag() {
        return commonFlag;
    }

    public byte[] getDetailData() {
        return detailData;
    }

    public byte[] getSimpleDetailData() {
        return simpleDetailData;
    }
}
