/*
 * Converts an HTML fragment into a JSON string of nested node maps. parse lets jsoup wrap the
 * fragment in a body and hands the body's direct children to the recursive toNodes. It then
 * serializes the result with the shared Jackson mapper. toNodes keeps text and element nodes in
 * document order and descends into each element's children.
 */
package cn.mirevo.teach.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * 把题目的 HTML 转成小程序 rich-text 的 nodes JSON 数组：
 * 元素为 {"name":"p","attrs":{...},"children":[...]}，文本为 {"type":"text","text":"..."}。
 */
public class HtmlToJson {

    /**
     * html 为 null 时返回 null，否则返回 JSON 数组文本（空串得到 "[]"）
     */
    public static String parse(String html) {
        if (html == null) {
            return null;
        }
        // parseBodyFragment tolerates partial markup, so "<p>a" becomes one p element holding the
        // text "a".
        List<Map<String, Object>> nodes = toNodes(Jsoup.parseBodyFragment(html).body().childNodes());
        try {
            return JacksonUtils.getInstance().writeValueAsString(nodes);
        } catch (JsonProcessingException e) {
            // The checked exception is rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException("html to json failed", e);
        }
    }

    private static List<Map<String, Object>> toNodes(List<Node> children) {
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (Node child : children) {
            Map<String, Object> node = new LinkedHashMap<>();
            if (child instanceof TextNode) {
                node.put("type", "text");
                // getWholeText keeps whitespace as in the source, neither trimmed nor collapsed.
                node.put("text", ((TextNode) child).getWholeText());
            } else if (child instanceof Element) {
                node.put("name", ((Element) child).tagName());
                // The attrs and children keys are added only when non-empty, so an empty br
                // element maps to just {"name":"br"}.
                if (child.attributesSize() > 0) {
                    Map<String, String> attrs = new LinkedHashMap<>();
                    for (Attribute attribute : child.attributes()) {
                        attrs.put(attribute.getKey(), attribute.getValue());
                    }
                    node.put("attrs", attrs);
                }
                if (child.childNodeSize() > 0) {
                    node.put("children", toNodes(child.childNodes()));
                }
            } else {
                // 注释等其他节点不展示
                continue;
            }
            nodes.add(node);
        }
        return nodes;
    }
}
