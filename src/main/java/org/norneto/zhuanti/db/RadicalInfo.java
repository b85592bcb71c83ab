package org.norneto.zhuanti.db;

/**
 * Entity of table "bushou": one radical, grouped by its stroke count (999 for 难检字).
 */
public class RadicalInfo {

    int id;
    int biHua;
    String bushou;
    int sort;

    public RadicalInfo(int id, int biHua, String bushou, int sort) {
        this.id = id;
        this.biHua = biHua;
        this.bushou = bushou;
        this.sort = sort;
    }

    public int getStrokeCount() {
        return biHua;
    }

    public String getName() {
        return bushou;
    }
}
