/*
 * Exercises JsonParser's static methods without Spring. buildTree links rules by parent id,
 * parseJsonWithMapping applies the resulting tree to a JSON string and returns a map with dataMap,
 * topicData, lineDataMap and moreLoopDataMap, and parseTopic takes placeholder values from an MQTT
 * topic. The helpers build rules with sub id 1 and mapping groups from from/to pairs. parse always
 * goes through buildTree, so tests can pass child rules next to their parents.
 */
package com.lordara.eboxjava.util;

import com.lordara.eboxjava.entity.JsonMappingRule;
import com.lordara.eboxjava.entity.JsonMappingValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mapping rules of JsonParser: JSONPath and parent path, key and value mapping, arrays,
 * per-loop data, child rules, the rule tree and the topic format. Plain JUnit, no Spring.
 */
class JsonParserTest {

    /**
     * A parentId of 0 marks a root rule, as buildTreeNestsRulesByParentId shows.
     */
    private static JsonMappingRule rule(long id, long parentId, String jsonPath, String keyField, String valueField) {
        JsonMappingRule rule = new JsonMappingRule();
        rule.setId(id);
        rule.setSubId(1);
        rule.setParentId(parentId);
        rule.setJsonPath(jsonPath);
        rule.setKeyField(keyField);
        rule.setValueField(valueField);
        return rule;
    }

    /** Pairs "from", "to", ... as one mapping group. */
    private static List<JsonMappingValue> mapping(String... pairs) {
        // pairs.length / 2 rounds down, so an odd last string is ignored.
        JsonMappingValue[] values = new JsonMappingValue[pairs.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new JsonMappingValue();
            values[i].setMappingKey(pairs[2 * i]);
            values[i].setMappingValue(pairs[2 * i + 1]);
        }
        return Arrays.asList(values);
    }

    private static Map<String, Object> parse(String json, JsonMappingRule... rules) {
        return JsonParser.parseJsonWithMapping(json, JsonParser.buildTree(Arrays.asList(rules)));
    }

    @Test
    void flatRulesReadPathsAndMapKeysAndValues() {
        // A relative path ("volt") is read under the parent path "$.meter", and customName renames
        // the key to "Ua".
        JsonMappingRule volt = rule(1, 0, "volt", "volt", "volt");
        volt.setParentPath("$.meter");
        volt.setCustomName("Ua");
        // amp has both a key mapping and a customName; the result key "Ia" shows the key mapping
        // wins.
        JsonMappingRule amp = rule(2, 0, "$.meter.amp", "amp", "amp");
        amp.setKeyMapping(mapping("amp", "Ia"));
        amp.setCustomName("ignored");
        JsonMappingRule sw = rule(3, 0, "$.meter.sw", "Sw", "sw");
        sw.setValueMapping(mapping("on", "1", "off", "0"));
        // The key field "f" with prefix "E_" gives "E_f", and the number 50 comes out as the text
        // "50".
        JsonMappingRule freq = rule(4, 0, "$.meter.freq", "f", "f");
        freq.setPrefix("E_");

        // "extra" matches no rule and must be absent from dataMap.
        Map<String, Object> result = parse("{\"meter\":{\"volt\":220.5,\"amp\":5.2,\"sw\":\"on\",\"freq\":50,\"extra\":1}}",
                volt, amp, sw, freq);

        // parent path + path, customName, keyMapping before customName, valueMapping, prefix;
        // the field no rule names is left out
        assertEquals(Map.of("Ua", "220.5", "Ia", "5.2", "Sw", "1", "E_f", "50"), result.get("dataMap"));
        // Without loop or child rules the other three entries are still present, as empty
        // collections.
        assertEquals(Collections.emptyMap(), result.get("topicData"));
        assertEquals(Collections.emptyMap(), result.get("lineDataMap"));
        assertEquals(Collections.emptyList(), result.get("moreLoopDataMap"));
    }

    @Test
    void arrayRulesKeyEachItem() {
        // "t9" has no mapping and passes through under its own key.
        JsonMappingRule mapped = rule(1, 0, "$.temps[*]", "ch", "v");
        mapped.setArray(true);
        mapped.setKeyMapping(mapping("t1", "T1", "t2", "T2"));
        // Without a key mapping the keys come from the item index ("r_id_0", "r_id_1"), not from
        // the id values; the value 3 maps to "three" through its text "3".
        JsonMappingRule indexed = rule(2, 0, "$.raw[*]", "id", "v");
        indexed.setArray(true);
        indexed.setPrefix("r_");
        indexed.setValueMapping(mapping("3", "three"));
        // Every item writes under "last", so the second item's "3" is what remains.
        JsonMappingRule named = rule(3, 0, "$.raw[*]", "id", "v");
        named.setArray(true);
        named.setCustomName("last");

        Map<String, Object> result = parse("{\"temps\":[{\"ch\":\"t1\",\"v\":21.5},{\"ch\":\"t2\",\"v\":22.0},{\"ch\":\"t9\",\"v\":1}],"
                + "\"raw\":[{\"id\":\"a\",\"v\":1},{\"id\":\"c\",\"v\":3}]}", mapped, indexed, named);

        // with a key mapping: the item's own key, mapped (an unmapped key passes through);
        // without: prefix + keyField + "_" + index; customName: one key, the last item wins
        assertEquals(Map.of("T1", "21.5", "T2", "22.0", "t9", "1",
                "r_id_0", "1", "r_id_1", "three", "last", "3"), result.get("dataMap"));
    }

    @Test
    void loopArrayGroupsItemsByTheirLoop() {
        // Items are grouped by their "line" value. E2 gets two single-entry maps in item order and
        // E3 one; "p" maps to "P" and "-" to "0".
        JsonMappingRule lines = rule(1, 0, "$.lines[*]", "name", "val");
        lines.setArray(true);
        lines.setLoopData(true);
        lines.setLoopField("line");
        lines.setKeyMapping(mapping("p", "P"));
        lines.setValueMapping(mapping("-", "0"));

        Map<String, Object> result = parse("{\"lines\":[{\"line\":\"E2\",\"name\":\"p\",\"val\":1200},{\"line\":\"E2\",\"name\":\"Q\",\"val\":\"-\"},"
                + "{\"line\":\"E3\",\"name\":\"p\",\"val\":800.5}]}", lines);

        assertEquals(Map.of("E2", List.of(Map.of("P", "1200"), Map.of("Q", "0")), "E3", List.of(Map.of("P", "800.5"))),
                result.get("lineDataMap"));
        // Loop items go only to lineDataMap, never to dataMap.
        assertEquals(Collections.emptyMap(), result.get("dataMap"));
    }

    @Test
    void numericItemKeysAreReadAsText() {
        JsonMappingRule lines = rule(1, 0, "$.lines[*]", "name", "val");
        lines.setArray(true);
        lines.setLoopData(true);
        lines.setLoopField("line");
        JsonMappingRule channels = rule(2, 0, "$.ch[*]", "no", "v");
        channels.setArray(true);
        channels.setKeyMapping(mapping("1", "T1"));

        // The key values 7 and 1 are JSON numbers, yet they are keyed as "7" and matched by the
        // mapping key "1", so they are compared as text.
        Map<String, Object> result = parse("{\"lines\":[{\"line\":\"E2\",\"name\":7,\"val\":1}],\"ch\":[{\"no\":1,\"v\":21.5}]}",
                lines, channels);

        assertEquals(Map.of("E2", List.of(Map.of("7", "1"))), result.get("lineDataMap"));
        assertEquals(Map.of("T1", "21.5"), result.get("dataMap"));
    }

    @Test
    void loopRulesAndChildRulesGiveEachPartItsLoop() {
        // A root loop rule whose value d1 is mapped to M1.
        JsonMappingRule loop = rule(1, 0, "$.dev", "dev", "dev");
        loop.setLoopData(true);
        loop.setValueMapping(mapping("d1", "M1"));
        // An array rule with no key or value fields; rules 3 and 4 are its children through parent
        // id 2.
        JsonMappingRule feeders = rule(2, 0, "$.feeders[*]", null, null);
        feeders.setArray(true);
        JsonMappingRule feederLoop = rule(3, 2, "$.loop", "loop", "loop");
        feederLoop.setLoopData(true);
        JsonMappingRule feederKw = rule(4, 2, "$.kw", "kw", "kw");
        feederKw.setCustomName("P");
        // main and mainUa are left out of the first parse and used only in the second.
        JsonMappingRule main = rule(5, 0, "$.main", null, null);
        JsonMappingRule mainUa = rule(6, 5, "$.u", "u", "u");
        mainUa.setCustomName("Ua");

        Map<String, Object> result = parse("{\"dev\":\"d1\",\"feeders\":[{\"loop\":\"F1\",\"kw\":12.5},{\"loop\":\"F2\",\"kw\":7.25}]}",
                loop, feeders, feederLoop, feederKw);

        // the loop rule's mapped value goes to topicData only; each array item is parsed with
        // the child rules
        assertEquals(Map.of("loop", "M1"), result.get("topicData"));
        assertEquals(Collections.emptyMap(), result.get("dataMap"));
        // The cast is unchecked; each element is a result map of the same shape as the top-level
        // one.
        List<Map<String, Object>> children = (List<Map<String, Object>>) result.get("moreLoopDataMap");
        assertEquals(2, children.size());
        assertEquals(Map.of("loop", "F1"), children.get(0).get("topicData"));
        assertEquals(Map.of("P", "12.5"), children.get(0).get("dataMap"));
        assertEquals(Map.of("loop", "F2"), children.get(1).get("topicData"));
        assertEquals(Map.of("P", "7.25"), children.get(1).get("dataMap"));

        // an object is parsed with its child rules as a one-element list, and the last rule with
        // children replaces the earlier ones' results
        children = (List<Map<String, Object>>) parse("{\"feeders\":[{\"loop\":\"F1\",\"kw\":12.5}],\"main\":{\"u\":230}}",
                feeders, feederLoop, feederKw, main, mainUa).get("moreLoopDataMap");
        // feeders alone would give one child here too, but the "Ua" data shows it is main's result
        // that is kept.
        assertEquals(1, children.size());
        assertEquals(Map.of("Ua", "230"), children.get(0).get("dataMap"));
    }

    @Test
    void anyFailureEmptiesTheWholeResult() {
        JsonMappingRule ua = rule(1, 0, "$.meter.volt", "Ua", "Ua");
        JsonMappingRule absent = rule(2, 0, "$.meter.amp", "Ia", "Ia");

        // Truncated JSON gives an empty map rather than an exception.
        assertTrue(parse("{\"meter\":", ua).isEmpty());
        // a path the message does not hold
        assertTrue(parse("{\"meter\":{\"volt\":220}}", ua, absent).isEmpty());
    }

    @Test
    void buildTreeNestsRulesByParentId() {
        JsonMappingRule root = rule(1, 0, "$.a[*]", null, null);
        JsonMappingRule otherRoot = rule(2, 0, "$.b", "b", "b");
        JsonMappingRule child = rule(3, 1, "$.c[*]", null, null);
        JsonMappingRule grandChild = rule(4, 3, "$.d", "d", "d");

        // Input comes in reverse order, with children listed before their parents.
        List<JsonMappingRule> tree = JsonParser.buildTree(Arrays.asList(grandChild, child, otherRoot, root));

        // Roots keep their input order: otherRoot came before root.
        assertEquals(List.of(otherRoot, root), tree);
        assertEquals(List.of(child), root.getChildren());
        assertEquals(List.of(grandChild), child.getChildren());
        // A rule without children has an empty list, not null.
        assertTrue(otherRoot.getChildren().isEmpty());
    }

    @Test
    void parseTopicTakesPlaceholdersFromTheTopic() {
        // The first argument is the topic and the second the template; each {name} segment becomes
        // a map entry.
        assertEquals(Map.of("loop", "E1"), JsonParser.parseTopic("ingest/E1/data", "ingest/{loop}/data"));
        assertEquals(Map.of("project", "p", "loop", "L2"), JsonParser.parseTopic("p/L2", "{project}/{loop}"));
        // literal text is matched as written
        assertEquals(Map.of("loop", "E1"), JsonParser.parseTopic("$dev/E1/a+b", "$dev/{loop}/a+b"));
        // no placeholder or no input: nothing to take
        assertNull(JsonParser.parseTopic("ingest/E1/data", "ingest/+/data"));
        // A null topic or a null template gives null, not an exception.
        assertNull(JsonParser.parseTopic(null, "ingest/{loop}/data"));
        assertNull(JsonParser.parseTopic("ingest/E1/data", null));
    }

    @Test
    void parseTopicRejectsTopicsOfAnotherShape() {
        // segment count, literal text, an empty placeholder
        assertThrows(IllegalArgumentException.class, () -> JsonParser.parseTopic("ingest/E1/x/data", "ingest/{loop}/data"));
        // The literal segment "info" does not match "data".
        assertThrows(IllegalArgumentException.class, () -> JsonParser.parseTopic("ingest/E1/info", "ingest/{loop}/data"));
        // "." in the template is taken literally, so "data" does not match "dat.".
        assertThrows(IllegalArgumentException.class, () -> JsonParser.parseTopic("in.gest/E1/data", "in.gest/{loop}/dat."));
        // An empty segment cannot fill a placeholder.
        assertThrows(IllegalArgumentException.class, () -> JsonParser.parseTopic("ingest//data", "ingest/{loop}/data"));
    }
}
