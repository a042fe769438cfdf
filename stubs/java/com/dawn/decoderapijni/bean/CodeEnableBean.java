// Stand-in for the DL decoder SDK: a symbology and whether the engine decodes it.
package com.dawn.decoderapijni.bean;

public class CodeEnableBean {
    private final String codeName;
    private final boolean enable;

    public CodeEnableBean(String codeName, boolean enable) {
        this.codeName = codeName;
        this.enable = enable;
    }

    public String getCodeName() {
        return codeName;
    }

    public boolean isEnable() {
        return enable;
    }
}
