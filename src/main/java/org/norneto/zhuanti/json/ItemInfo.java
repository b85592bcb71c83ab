/*
 * One item: a main string plus a list of example strings.
 */
package org.norneto.zhuanti.json;

import java.util.List;

public class ItemInfo {
    public String main;
    public List<String> examples;
}
