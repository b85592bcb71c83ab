/*
 * One reading: pinyin, charType and fanti strings plus a list of ItemInfo entries.
 */
package org.norneto.zhuanti.json;

import java.util.List;

public class PinyinInfo {
    public String pinyin;
    public String charType;
    public String fanti;
    public List<ItemInfo> items;
}
