/*
 * Turns the sub-items of a SnapshotItem into one delimited text or one binary run, driven by a
 * list element. The tags child maps each field name to its formatting element. Each fieldType
 * child, indexMdEntry or cenbidMdEntry, lists rules that pick which fields to emit for which entry
 * types. parse rebuilds both maps on every call. write builds them once, caches them on the
 * instance and reuses them whatever element later calls pass. The class of the first sub-item
 * picks index or detail handling for the whole list.
 */
package com.galnevel.f.parser;

import com.galnevel.transport.protocol.message.market.MarketSnapshot.DetailSnapshotBody;
import com.galnevel.transport.protocol.message.market.MarketSnapshot.IndexSnapshotBody;
import com.galnevel.transport.protocol.message.market.MarketSnapshot.SnapshotBody;
import com.galnevel.transport.protocol.message.market.MarketSnapshot.SnapshotItem;
import com.galnevel.field.codec.fields.FieldAccessor;
import com.galnevel.compress.ValueFormatter;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

/*
    references elementParser:
        dynamic.md.tradingPhaseStocks:
        <list splitChar="|" desc="股票分组代码">
          <tags>
            <TradingPhaseCode length="1" desc="证券交易市场操作阶段"/>

          </tags>
          <fieldType type="cenbidMdEntry">
            <rules>
              <rule field="TradingPhaseCode">
                <where mdEntryType="1"/>
              </rule>
            </rules>
          </fieldType>
        </list>
 */

public class ListParser implements ElementParser<SnapshotItem> {
    private static final Logger logger = LogManager.getLogger(ListParser.class);

    private final static String INDEX_MD_ENTRY = "indexMdEntry";
    private final static String CENBID_MD_ENTRY = "cenbidMdEntry";

    private final static String LIST_TAG =  "list";

    private final static String SPLIT_CHAR_ATTR = "splitChar";
    private static final String TAGS_TAG = "tags";
    private static final String PREFIX_ATTR = "prefix";
    
    private static final String FIELD_TYPE_TAG = "fieldType";
    private static final String TYPE_ATTR = "type";

    private static final String RULES_TAG = "rules";
    private static final String RULE_TAG = "rule";
    private static final String FIELD_ATTR = "field";

    private static final String WHERE_TAG = "where";
    private static final String MD_ENTRY_TYPE_ATTR = "mdEntryType";

    /**
     * This cache is used only by write and is keyed by tag name. It is volatile so the
     * unsynchronised null check in write sees the maps that loadTagsAndRules publishes.
     */
    private volatile Map<String, Element> tagElements = null;
    /**
     * This cache is used only by write. It maps keys of the form type_entryType, such as
     * cenbidMdEntry_F, to the ordered field names to emit.
     */
    private volatile Map<String,List<String>>  ruleFields = null;

    @Override
    public String parse(Element fieldElement, SnapshotItem snapshotItem) throws Exception {
        List<? extends SnapshotBody> items = snapshotItem.getSubItems();
        // With no sub-items the result is an empty string, and neither tags nor rules are read.
        if(null == items || items.isEmpty()) {
            return "";
        }

        Attribute splitCharAttr = fieldElement.attribute(SPLIT_CHAR_ATTR);
        String splitChar = "";
        if(null != splitCharAttr) {
            // splitChar is decoded by ValueFormatter.binaryToString; without the attribute, values
            // are joined with no separator.
            splitChar = ValueFormatter.binaryToString(splitCharAttr.getValue());
        }

        /*
            <tags>
                <ExecID length="16" scale="0" prefix="|i="/>
                <OrderID length="16" scale="0" prefix="|U="/>
                <ExecType length="1" scale="1" prefix="|z="/>
                <ExecVol length="20" scale="4" prefix="|a="/>
                <ExecPx length="20" scale="4" prefix="|f="/>
            </tags>
         */
        Element tagsElement = fieldElement.element(TAGS_TAG);
        // This map is built fresh on each parse and shadows the cached field, so parse never reads
        // or fills the write cache. A duplicate tag name keeps the last element, and a list
        // without tags throws NullPointerException below.
        Map<String, Element> tagElements = new HashMap<>();
        Iterator<Element> tagIt = tagsElement.elements().iterator();
        while (tagIt.hasNext()) {
            Element tagElement = tagIt.next();
            String fieldName = tagElement.getName();
            tagElements.put(fieldName, tagElement);
        }

        /*
        <fieldType type="cenbidMdEntry">
            <rules>
                <rule field="OrderID field4 field5">
                    <where length="12" mdEntryType="F"/>
                </rule>
                <rule field="ExecType" returnType="1">
                    <where operator="in" mdEntryType="F,4"/>
                </rule>
            </rules>
        </fieldType>
         */
        Map<String, List<String>>  ruleFields = new HashMap<>();

        // Only the fieldType types indexMdEntry and cenbidMdEntry are kept; others are logged and
        // ignored.
        Iterator<Element> ruleFieldElList = fieldElement.elements(FIELD_TYPE_TAG).iterator();
        while (ruleFieldElList.hasNext()) {
            Element fieldTypeElement = ruleFieldElList.next();

            String typeName = fieldTypeElement.attributeValue(TYPE_ATTR);
            // Spaces around the type name are trimmed before matching, and a fieldType without a
            // type attribute throws NullPointerException here.
            typeName = typeName.trim();
            if(INDEX_MD_ENTRY.equals(typeName)) {
                collectRules(fieldTypeElement, ruleFields, INDEX_MD_ENTRY);
            } else if (CENBID_MD_ENTRY.equals(typeName)) {
                collectRules(fieldTypeElement, ruleFields, CENBID_MD_ENTRY);
            } else {
                logger.warn("unknown type:{}. element:{}", typeName, fieldElement.getName());
            }
        }

        StringBuilder sb = new StringBuilder();
        // The first sub-item's class decides for the whole list. Every later item is cast to that
        // same class, so a mixed list throws ClassCastException while the text is built.
        if(items.get(0) instanceof IndexSnapshotBody) {
            sb.append(buildIndexValue(ruleFields, tagElements, splitChar, items));
        } else if (items.get(0) instanceof DetailSnapshotBody) {
            sb.append(buildCenbidValue(ruleFields, tagElements, splitChar, items));
        } else {
            logger.error("unknown clazz {}", items.get(0).getClass());
            throw new ClassCastException("type error.");
        }

        return sb.toString();
    }

    @Override
    public void write(ByteBuf buf, Element fieldElement, SnapshotItem snapshotItem) throws Exception {
        List<? extends SnapshotBody> items = snapshotItem.getSubItems();
        if(null == items || items.isEmpty()) {
            // With no sub-items nothing is written and the cache is left unbuilt.
            return;
        }

        // The first call builds the cache under the lock, and later calls skip the lock once both
        // fields are set. From then on, the fieldElement passed in is not read for tags or rules.
        if(null == tagElements || null == ruleFields) {//双重检查加锁
            loadTagsAndRules(fieldElement);
        }
        if(items.get(0) instanceof IndexSnapshotBody) {
            // Unlike parse, write puts no split character or prefix between fields.
            writeIndexValue(buf, ruleFields, tagElements, items);
        } else if (items.get(0) instanceof DetailSnapshotBody) {
            writeCenbidValue(buf, ruleFields, tagElements, items);
        } else {
            logger.error("unknown clazz {}", items.get(0).getClass());
            throw new ClassCastException("type error.");
        }
    }

    /**
     * Both maps are filled before they are assigned, so another thread's unsynchronised check
     * never sees a partly built map; the check needs both maps to be non-null.
     */
    private synchronized void loadTagsAndRules(Element fieldElement) {
        // The check is repeated under the lock so that a thread which waited does not rebuild maps
        // another thread has just published.
        if(null != tagElements && null != ruleFields)
            return;
        Element tagsElement = fieldElement.element(TAGS_TAG);
        Map<String, Element> tags = new HashMap<>();
        Iterator<Element> tagIt = tagsElement.elements().iterator();
        while (tagIt.hasNext()) {
            Element tagElement = tagIt.next();
            String fieldName = tagElement.getName();
            tags.put(fieldName, tagElement);
        }

        Map<String,List<String>> rules = new HashMap<>();

        Iterator<Element> ruleFieldElList = fieldElement.elements(FIELD_TYPE_TAG).iterator();
        while (ruleFieldElList.hasNext()) {
            Element fieldTypeElement = ruleFieldElList.next();

            String typeName = fieldTypeElement.attributeValue(TYPE_ATTR);
            typeName = typeName.trim();
            if(INDEX_MD_ENTRY.equals(typeName)) {
                collectRules(fieldTypeElement, rules, INDEX_MD_ENTRY);
            } else if (CENBID_MD_ENTRY.equals(typeName)) {
                collectRules(fieldTypeElement, rules, CENBID_MD_ENTRY);
            } else {
                logger.warn("unknown type:{}. element:{}", typeName, fieldElement.getName());
            }
        }
        tagElements = tags;
        ruleFields = rules;
    }

    /**
     * Walks the items in order and, for each item, the fields its trimmed entry type selects,
     * appending each tag's prefix and then the formatted value. The split character goes before
     * every field except the very first of the whole list, not only between items. For example,
     * two items of type 1, the rule [A], prefix "|a=" and split "|" give "|a=v1||a=v2".
     */
    private String buildIndexValue(Map<String,List<String>>  ruleFields, Map<String, Element> tagElements, String splitChar, List<? extends SnapshotBody> items) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(SnapshotBody snapshotBody : items) {
            IndexSnapshotBody indexSnapshotBody = (IndexSnapshotBody) snapshotBody;
            String mdEntryType = indexSnapshotBody.getMdEntryType();
            mdEntryType = mdEntryType.trim();
            String key = INDEX_MD_ENTRY + "_" + mdEntryType;
            // Entry types with no rule are logged and skipped and add nothing.
            List<String> fields = ruleFields.get(key);
            if(null != fields && !fields.isEmpty()) {    //不该产生空
                for(String field : fields) {
                    final Element tagElement = tagElements.get(field);
                    field = field.trim();
                    String value = FieldAccessor.formatField(tagElement, field, indexSnapshotBody);
                    String valueStr = null;
                    try {
                        // A formatting failure falls back to the unformatted accessor value, so
                        // one bad field does not stop the rest of the list.
                        valueStr = ValueFormatter.formatElementValue(tagElement, value);
                    } catch (Exception e) {
                        logger.error("Format Error. value:{}, element:{}", value, tagElement.getName(), e);
                        valueStr = value;
                    }

                    if(first) {
                        first = false;
                        // Without a prefix attribute, attributeValue gives null, which
                        // StringBuilder appends as the text "null".
                        sb.append(tagElement.attributeValue(PREFIX_ATTR)).append(valueStr);
                    } else
                        sb.append(splitChar).append(tagElement.attributeValue(PREFIX_ATTR)).append(valueStr);
                }
            } else {
                logger.warn("{} no have field", key);
            }
        }
        return sb.toString();
    }

    /**
     * Follows the same walk as buildIndexValue, but for DetailSnapshotBody items and with keys
     * that start with cenbidMdEntry.
     */
    private String buildCenbidValue(Map<String,List<String>>  ruleFields, Map<String, Element> tagElements, String splitChar, List<? extends SnapshotBody> items) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(SnapshotBody snapshotBody : items) {
            DetailSnapshotBody detailSnapshotBody = (DetailSnapshotBody) snapshotBody;
            String mdEntryType = detailSnapshotBody.getMdEntryType();
            mdEntryType = mdEntryType.trim();
            // The key must match the ones collectRules builds: the type name, an underscore, then
            // the trimmed entry type.
            String key = CENBID_MD_ENTRY + "_" + mdEntryType;
            List<String> fields = ruleFields.get(key);
            if(null != fields && !fields.isEmpty()) {
                for(String field : fields) {
                    final Element tagElement = tagElements.get(field);
                    field = field.trim();
                    String value = FieldAccessor.formatField(tagElement, field, detailSnapshotBody);

                    String valueStr = null;
                    try {
                        // As in the index build, a formatting failure keeps the raw accessor
                        // value.
                        valueStr = ValueFormatter.formatElementValue(tagElement, value);
                    } catch (Exception e) {
                        logger.error("Format Error. value:{}, element:{}", value, tagElement.getName(), e);
                        valueStr = value;
                    }

                    if(first) {
                        sb.append(tagElement.attributeValue(PREFIX_ATTR)).append(valueStr);
                        first = false;
                    } else
                        sb.append(splitChar).append(tagElement.attributeValue(PREFIX_ATTR)).append(valueStr);
                }
            } else {
                logger.warn("{} no have field", key);
            }
        }
        return sb.toString();
    }

    /**
     * Binary form of buildIndexValue: for each item, FieldAccessor writes the fields its entry
     * type selects, in rule order.
     */
    private void writeIndexValue(ByteBuf buf, Map<String,List<String>>  ruleFields, Map<String, Element> tagElements, List<? extends SnapshotBody> items) {
        for(SnapshotBody snapshotBody : items) {
            IndexSnapshotBody indexSnapshotBody = (IndexSnapshotBody) snapshotBody;
            String mdEntryType = indexSnapshotBody.getMdEntryType();
            mdEntryType = mdEntryType.trim();
            String key = INDEX_MD_ENTRY + "_" + mdEntryType;
            List<String> fields = ruleFields.get(key);
            if(null != fields && !fields.isEmpty()) {    //不该产生空
                for(String field : fields) {
                    final Element tagElement = tagElements.get(field);
                    field = field.trim();
                    // All bytes come from FieldAccessor.writeField; this loop adds no separator,
                    // prefix or count.
                    FieldAccessor.writeField(buf,tagElement, field, indexSnapshotBody);
                }
            } else {
                logger.warn("{} no have field", key);
            }
        }
    }

    /**
     * Detail-body counterpart of writeIndexValue, using cenbidMdEntry keys.
     */
    private void writeCenbidValue(ByteBuf buf, Map<String,List<String>>  ruleFields, Map<String, Element> tagElements, List<? extends SnapshotBody> items) {
        for(SnapshotBody snapshotBody : items) {
            DetailSnapshotBody detailSnapshotBody = (DetailSnapshotBody) snapshotBody;
            String mdEntryType = detailSnapshotBody.getMdEntryType();
            mdEntryType = mdEntryType.trim();
            String key = CENBID_MD_ENTRY + "_" + mdEntryType;
            List<String> fields = ruleFields.get(key);
            if(null != fields && !fields.isEmpty()) {
                for(String field : fields) {
                    final Element tagElement = tagElements.get(field);
                    field = field.trim();
                    // Each item's field bytes follow the previous item's directly, and the number
                    // of items is not written.
                    FieldAccessor.writeField(buf, tagElement, field, detailSnapshotBody);
                }
            } else {
                logger.warn("{} no have field", key);
            }
        }
    }

    /**
     * Adds one map entry per entry type listed in each rule's where element. For example,
     * field="OrderID field4 field5" with mdEntryType="F,4" under cenbidMdEntry gives the keys
     * cenbidMdEntry_F and cenbidMdEntry_4, both mapped to [OrderID, field4, field5].
     */
    private void collectRules(Element fieldTypeElement, Map<String,List<String>>  ruleFields, String type) {
        Element rulesEl = fieldTypeElement.element(RULES_TAG);
        // A fieldType without rules, or a rule without where, throws NullPointerException.
        List<Element> rules = rulesEl.elements(RULE_TAG);
        for(Element rule : rules) {
            String fieldAttr = rule.attributeValue(FIELD_ATTR);
            Element whereEl = rule.element(WHERE_TAG);
            // Only the mdEntryType attribute of where is read; other where attributes, such as
            // operator or length, do not change the map.
            String mdEntryTypeAttr = whereEl.attributeValue(MD_ENTRY_TYPE_ATTR); //按照规则可能多个类型使用逗号分隔
            String[] fieldAttrs = fieldAttr.split(" ");
            String[] mdEntryTypeAttrs = mdEntryTypeAttr.split(",");
            for(String mdEntryType : mdEntryTypeAttrs) {
                if(null != mdEntryType && !mdEntryType.trim().isEmpty()) {
                    // A later rule for the same key replaces the earlier one rather than adding to
                    // it. Blank types, as in "F,,4", are logged and skipped.
                    ruleFields.put(type + "_" + mdEntryType.trim(), Arrays.asList(fieldAttrs));
                } else {
                    logger.error("parse wrong.filedAttr:{}, mdEntryTypeAttr:{}", fieldAttr, mdEntryTypeAttr);
                }
            }
        }
    }

    public static String getTagName() {
        return LIST_TAG;
    }
}
