/*
 * Holds a character's readings as a list of PinyinInfo entries.
 */
package org.norneto.zhuanti.json;

import java.util.List;

public class CharacterDetailInfo {
    public List<PinyinInfo> pinyinInfoList;
}
