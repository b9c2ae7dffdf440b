/*
 * Mutable holder for a list of ShortCut entries. Adding is package-only, and getShortCuts returns
 * the live list rather than a copy.
 */
package com.cyvivio.tools;

import java.util.ArrayList;
import java.util.List;

public class ShortCuts {
    private List<ShortCut> list = new ArrayList<>();

    ShortCuts(){
    }
    void addShortcut(ShortCut shortCut) {
        list.add(shortCut);
    }
    public List<ShortCut> getShortCuts() {
        return list;
    }

    public void setShortCuts(List<ShortCut> shortCuts) {
        this.list = shortCuts;
    }
}
