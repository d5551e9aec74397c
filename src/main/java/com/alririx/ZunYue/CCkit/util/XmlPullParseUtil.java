/*
 * Walks a dash cam XML reply with a pull parser and copies the trimmed text of the Status, SN, MAC
 * or MacAddr, and String elements into one ParseResult; all other elements are skipped.
 */
package com.alririx.ZunYue.CCkit.util;

import android.text.TextUtils;
import android.util.Xml;

import com.alririx.ZunYue.CCkit.model.ParseResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * 解析行车记录仪的 XML 回复
 */
public class XmlPullParseUtil {

    /** 读取 Status、SN、MAC/MacAddr、String；读不了时返回 null */
    public static ParseResult parse(String xml) {
        // Null or empty input returns null, the same as malformed XML, so callers cannot tell the
        // two apart.
        if (TextUtils.isEmpty(xml)) {
            return null;
        }
        ParseResult result = new ParseResult();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Tag names match case-sensitively, and a repeated tag overwrites the earlier
                    // value, so the last occurrence wins.
                    if ("Status".equals(name)) {
                        // nextText reads up to the matching end tag; if the element has child
                        // elements it throws, and the whole parse returns null.
                        result.status = parser.nextText().trim();
                    } else if ("SN".equals(name)) {
                        result.setSN(parser.nextText().trim());
                    } else if ("MAC".equals(name) || "MacAddr".equals(name)) {
                        result.setMacAddr(parser.nextText().trim());
                    } else if ("String".equals(name)) {
                        result.setStrValue(parser.nextText().trim());
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            CCLog.e("XmlPullParseUtil parse error:" + e.getMessage());
            // Any fields already filled are discarded along with the result.
            return null;
        }
        return result;
    }
}
