/*
 * Mutable holder that XmlPullParseUtil fills from a dash cam XML reply; any field whose tag was
 * absent stays null.
 */
package com.alririx.ZunYue.CCkit.model;

/**
 * 行车记录仪回复的解析结果
 */
public class ParseResult {

    /**
     * A public field that the parser sets directly, unlike the other three, which go through
     * setters.
     */
    public String status;
    private String sn;
    private String macAddr;
    private String strValue;

    public String getSN() {
        return sn;
    }

    public void setSN(String sn) {
        this.sn = sn;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getStrValue() {
        return strValue;
    }

    public void setStrValue(String strValue) {
        this.strValue = strValue;
    }
}
