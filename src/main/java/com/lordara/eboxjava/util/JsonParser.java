/*
 * Turns an incoming JSON message into flat maps, driven by a tree of JsonMappingRule records, and
 * extracts named fields from MQTT topics. buildTree links flat rules into parent and child trees
 * by id. parseJsonWithMapping walks the top-level rules, reads each node with JsonPath and renames
 * keys and values through applyKeyMapping. Array rules fill per-loop lists or indexed keys, scalar
 * rules fill the data map or the topic loop value, and rules with children recurse on each matched
 * object. parseTopic compares a concrete topic with a format holding {name} placeholders, segment
 * by segment.
 */
package com.lordara.eboxjava.util;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.lordara.eboxjava.entity.JsonMappingRule;
import com.lordara.eboxjava.entity.JsonMappingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class JsonParser {

    /**
     * Used only to parse the input into a tree whose text form feeds the scalar reads.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 解析 JSON 并按规则进行映射
     *
     * @param json         原始 JSON 字符串
     * @param mappingRules 映射规则
     * @return 解析后的结果，包含 lineDataMap、topicData、dataMap、moreLoopDataMap
     */
    public static Map<String, Object> parseJsonWithMapping(String json, List<JsonMappingRule> mappingRules) {
        // The four outputs are put into result only after every rule succeeds; if any step throws,
        // the error is printed and an empty map is returned.
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> resultMap = new HashMap<>();

        // Maps each loop id to a list of one-entry name-to-value maps.
        Map<String, List<Map<String, String>>> lineDataMap = new HashMap<>();

        // Receives only the value of scalar loop rules, under the key loop.
        Map<String, String> topicMap = new HashMap<>();

        // Holds the child results of the last rule that has children; each such rule replaces the
        // list rather than adding to it.
        List<Map<String, Object>> moreLoopDataMap = new ArrayList<>();

        try {
            JsonNode rootNode = objectMapper.readTree(json);
            for (JsonMappingRule rule : mappingRules) {
                String jsonPath = rule.getJsonPath();
                String customName = rule.getCustomName();
                String keyField = rule.getKeyField();
                String valueField = rule.getValueField();
                String prefix = rule.getPrefix();
                boolean isArray = rule.isArray();
                String parentPath = rule.getParentPath();
                boolean isLoopData = rule.isLoopData();
                String loopField = rule.getLoopField();


                List<JsonMappingValue> keyMapping = rule.getKeyMapping();
                List<JsonMappingValue> valueMapping = rule.getValueMapping();

                // Build the full JSON path for the current node
                String dynamicJsonPath = buildJsonPath(jsonPath, parentPath);

                // Array rules read jsonPath directly against the raw string, so parentPath affects
                // only non-array rules.
                if (isArray) {
                    if (null != keyField && null != valueField) {
                        List<Map<String, Object>> items = JsonPath.read(json, jsonPath);
                        if (isLoopData) {
                            for (Map<String, Object> item : items) {
                                // A missing loop, key or value field throws here and aborts the
                                // whole parse through the outer catch.
                                String line = item.get(loopField).toString();
                                String name = item.get(keyField).toString();
                                String value = item.get(valueField).toString();
                                if (item.get(keyField) != null) {
                                    name = item.get(keyField).toString();
                                }
                                String mappedName = applyKeyMapping(name, keyMapping);
                                String mappedValue = applyKeyMapping(value, valueMapping);
                                // Entries for the same loop id build up in item order. With
                                // keyField name, valueField val and a mapping from ua to voltage,
                                // the item {line "1", name "ua", val "220"} gives {"1":
                                // [{"voltage": "220"}]}.
                                lineDataMap.computeIfAbsent(line, k -> new ArrayList<>())
                                        .add(new HashMap<String, String>(1) {
                                            {
                                                put(mappedName, mappedValue);
                                            }
                                        });
                            }
                        } else {
                            int index = 0;
                            for (Map<String, Object> item : items) {
                                // The default key is prefix + keyField + "_" + index, so prefix
                                // "m_" and keyField "id" give m_id_0, m_id_1. With a keyMapping,
                                // the item's own key value replaces it before mapping. Otherwise
                                // customName, if set, is used for every item, so later items
                                // overwrite earlier ones.
                                String key = prefix != null ? prefix + keyField + "_" + index : keyField + "_" + index;
                                if (null != keyMapping && !keyMapping.isEmpty()) {
                                    if (item.get(keyField) != null) {
                                        key = item.get(keyField).toString();
                                    }
                                    key = applyKeyMapping(key, keyMapping);
                                } else if (customName != null) {
                                    key = customName;
                                }
                                String value = item.get(valueField).toString();
                                key = applyKeyMapping(key, keyMapping);
                                value = applyKeyMapping(value, valueMapping);
                                resultMap.put(key, value);
                                index++;
                            }
                        }
                    }else {
                        // Without key and value fields, each matched array element is serialized
                        // again with fastjson and parsed recursively with the child rules, giving
                        // one result map per element.
                        if(rule.getChildren()!=null&&rule.getChildren().size()>0){
                            List<Map<String, Object>> items = JsonPath.read(json, jsonPath);
                            List<Map<String, Object>> childResults = new ArrayList<>();
                            for (int i = 0; i < items.size(); i++) {
                                String toJson = JSON.toJSONString(items.get(i));
                                Map<String, Object> childResult = parseJsonWithMapping(toJson, rule.getChildren());
                                childResults.add(childResult);
                            }
                            moreLoopDataMap = childResults;
                        }
                    }
                } else {
                    if (null != keyField && null != valueField) {
                        // Scalar reads use the parent-prefixed path against the text of the parsed
                        // tree.
                        Object obj = JsonPath.read(rootNode.toString(), dynamicJsonPath);

                        // A null read becomes the string "null" rather than skipping the rule.
                        String valueS = String.valueOf(obj);
                        if (valueS != null) {
                            // The key is keyMapping applied to the keyField name itself, else
                            // customName, else prefix + keyField; prefix "dev_" and keyField
                            // "temp" give dev_temp.
                            String key = prefix != null ? prefix + keyField : keyField;
                            String value = valueS;
                            if (null != keyMapping && !keyMapping.isEmpty()) {
                                key = applyKeyMapping(keyField, keyMapping);
                            } else if (customName != null) {
                                key = customName;
                            }
                            value = applyKeyMapping(value, valueMapping);
                            // Loop rules store their value under the fixed key loop in topicData
                            // instead of dataMap, and a later loop rule overwrites it.
                            if (isLoopData) {
                                topicMap.put("loop", value);
                            } else {
                                resultMap.put(key, value);
                            }
                        }
                    } else {
                        if(rule.getChildren()!=null&&rule.getChildren().size()>0){
                            List<Map<String, Object>> childResults = new ArrayList<>();
                            // The matched object is parsed once with the child rules, so
                            // moreLoopDataMap holds a single map in this case.
                            Map<String, Object> objectMap = JsonPath.read(json, dynamicJsonPath);
                            Map<String, Object> childResult = parseJsonWithMapping(JSON.toJSONString(objectMap), rule.getChildren());
                            childResults.add(childResult);
                            moreLoopDataMap = childResults;
                        }
                    }
                }
            }

            result.put("lineDataMap", lineDataMap);
            result.put("topicData", topicMap);
            result.put("dataMap", resultMap);
            result.put("moreLoopDataMap", moreLoopDataMap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // 应用 key 映射规则
    private static String applyKeyMapping(String name, List<JsonMappingValue> keyMapping) {
        // The first matching mappingKey wins; with no match or no mappings the input comes back
        // unchanged, so unmapped names and values pass through as read.
        if (null != keyMapping && !keyMapping.isEmpty()) {
            for (JsonMappingValue mapping : keyMapping) {
                String mappingKey = mapping.getMappingKey();
                String mappingValue = mapping.getMappingValue();
                if (mappingKey.equals(name)) {
                    name = mappingValue;
                    break;
                }
            }
        }
        return name;
    }

    // 根据父节点和当前路径构建完整的 JSON 路径
    private static String buildJsonPath(String jsonPath, String parentPath) {
        if (parentPath == null || parentPath.isEmpty()) {
            return jsonPath; // 如果没有父路径，使用当前路径
        }
        // Every "[*]" is removed from the child path, so parentPath "$.data" and jsonPath
        // "items[*]" give "$.data.items".
        return parentPath + "." + jsonPath.replace("[*]", ""); // 拼接父路径和当前路径
    }


    /**
     * Returns only the rules whose parentId is 0; all other rules are reached through their
     * children lists.
     */
    public static List<JsonMappingRule> buildTree(List<JsonMappingRule> nodes) {
        // 1. 找到所有根节点（parentId为0的节点）
        List<JsonMappingRule> rootNodes = nodes.stream()
                .filter(node -> node.getParentId() == 0)
                .collect(Collectors.toList());

        // 2. 递归地为每个根节点增加子节点
        for (JsonMappingRule rootNode : rootNodes) {
            // Children are appended to each rule's existing children list, so running this twice
            // on the same rules attaches them twice. The ids must not form a cycle, or the
            // recursion never ends.
            addChildNodes(rootNode, nodes);
        }

        return rootNodes;
    }

    /**
     * Scans the whole rule list once for every node in the tree.
     */
    private static void addChildNodes(JsonMappingRule parent, List<JsonMappingRule> nodes) {
        // 3. 找到所有 parentId 为当前节点 id 的子节点
        List<JsonMappingRule> childNodes = nodes.stream()
                .filter(node -> node.getParentId().equals(parent.getId()))
                .collect(Collectors.toList());

        for (JsonMappingRule childNode : childNodes) {
            // 4. 将子节点添加到父节点的children列表
            parent.getChildren().add(childNode);

            // 5. 递归地为当前子节点增加其自己的子节点
            addChildNodes(childNode, nodes);
        }
    }


    /**
     * 解析 MQTT 主题（topic）中的动态字段
     *
     * @param topic  实际的 MQTT 主题
     * @param format 带有占位符的主题格式
     * @return 包含动态字段的 Map，key 为字段名，value 为字段值
     */
    public static Map<String, String> parseTopic(String topic, String format) throws IllegalArgumentException {

        // Returns null, not an empty map, when either argument is null or the format holds no
        // placeholder.
        if (topic == null || format == null) {
            return null;
        }
        if (!format.contains("{")) {
            return null;
        }
        // 将 topic 和 format 按 "/" 分割成各个部分
        String[] topicParts = topic.split("/");
        String[] formatParts = format.split("/");

        // 检查 topic 和 format 的段数是否匹配
        if (topicParts.length != formatParts.length) {
            // The segment counts are compared before any regex work.
            throw new IllegalArgumentException("The number of segments in topic and format do not match: " +
                    "Topic segments: " + topicParts.length + ", Format segments: " + formatParts.length);
        }

        Map<String, String> result = new HashMap<>();
        Pattern formatPattern = Pattern.compile("\\{(\\w+)\\}");
        Matcher formatMatcher = formatPattern.matcher(format);

        // 统计动态字段的数量
        int fieldCount = 0;
        // Counts placeholder occurrences so they can be checked against the group count of the
        // compiled pattern.
        while (formatMatcher.find()) {
            fieldCount++;
        }

        // 将 format 转换为正则表达式
        String regex = Pattern.quote(format);
        formatMatcher = formatPattern.matcher(format);
        while (formatMatcher.find()) {
            // Each placeholder becomes one segment group. Literal text stays quoted, so characters
            // such as "$" or "+" in the format match only themselves.
            regex = regex.replace("{" + formatMatcher.group(1) + "}", "\\E([^/]+)\\Q");
        }

        // 使用正则表达式匹配 topic
        Pattern topicPattern = Pattern.compile(regex);
        Matcher topicMatcher = topicPattern.matcher(topic);

        if (topicMatcher.matches()) {
            // 检查提取的动态字段数量是否与格式中的动态字段数量匹配
            if (topicMatcher.groupCount() != fieldCount) {
                throw new IllegalArgumentException("The number of dynamic segments in the topic does not match the format.");
            }

            // 重置 format 占位符的匹配以将其映射到正确的值
            formatMatcher = formatPattern.matcher(format);
            int groupIndex = 1;  // 正则表达式组从 1 开始索引
            while (formatMatcher.find()) {
                String fieldName = formatMatcher.group(1);
                String fieldValue = topicMatcher.group(groupIndex);
                result.put(fieldName, fieldValue);
                groupIndex++;
            }
        } else {
            // A topic with the right segment count but a different literal segment, such as "node"
            // in place of "dev", ends up here.
            throw new IllegalArgumentException("The topic does not match the format: " + topic);
        }

        return result;
    }
}
