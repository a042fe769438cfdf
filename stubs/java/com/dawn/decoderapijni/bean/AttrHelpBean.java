// Stand-in for the DL decoder SDK: one settable attribute of a symbology and its current value.
package com.dawn.decoderapijni.bean;

public class AttrHelpBean {
    private final String attrName;
    private final String value;

    public AttrHelpBean(String attrName, String value) {
        this.attrName = attrName;
        this.value = value;
    }

    public String getAttrName() {
        return attrName;
    }

    public String getValue() {
        return value;
    }
}
