/*
 * Converts an XML reply into a JSONObject in one streaming pass with a pull parser. A stack holds
 * the elements still open. Each open element collects its text and its children's values, and on
 * its end tag the finished element is added to its parent's object, or to the result when it is
 * the root. Parser or JSON errors are logged and give an empty object instead of a partial one.
 */
package com.alririx.ZunYue.common.utils;

import android.util.Xml;

import com.alririx.ZunYue.CCkit.util.CCLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 把行车记录仪的 XML 回复转成 JSON
 */
public class XmlToJson {

    /** 正在读的元素 */
    private static class Node {
        final String name;
        final JSONObject children = new JSONObject();
        final StringBuilder text = new StringBuilder();
        /**
         * Set as soon as any child start tag appears; the element's value is then its children
         * object, and any text between the children is dropped.
         */
        boolean hasChildren;

        Node(String name) {
            this.name = name;
        }
    }

    /**
     * 每个元素是其父对象的一个键；有子元素的是 JSONObject，文本叶子是字符串；
     * 同名兄弟元素按文档顺序成为 JSONArray。根元素是返回对象的唯一键。读不了时返回空对象。
     */
    public static JSONObject convertXml2Json(String xml) {
        JSONObject result = new JSONObject();
        // Null or empty input returns the empty object without creating a parser.
        if (xml == null || xml.isEmpty()) {
            return result;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            Deque<Node> stack = new ArrayDeque<>();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (!stack.isEmpty()) {
                            stack.peek().hasChildren = true;
                        }
                        stack.push(new Node(parser.getName()));
                        break;
                    case XmlPullParser.TEXT:
                        // Text outside the root element has no open node and is discarded.
                        if (!stack.isEmpty()) {
                            stack.peek().text.append(parser.getText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        Node node = stack.pop();
                        // Example: <Function><Cmd>3035</Cmd><Status>0</Status></Function> becomes
                        // {"Function":{"Cmd":"3035","Status":"0"}}. Leaf values stay trimmed
                        // strings, and an empty element such as <a/> gives "".
                        Object value = node.hasChildren ? node.children : node.text.toString().trim();
                        // accumulate turns a repeated key into a JSONArray in document order
                        (stack.isEmpty() ? result : stack.peek().children).accumulate(node.name, value);
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException | JSONException e) {
            CCLog.e("XmlToJson convert error:" + e.getMessage());
            return new JSONObject();
        }
        return result;
    }
}
