/*
 * Evaluates a branch element against a SnapshotItem and returns one text value. Each if child is
 * tried in document order: its condition children are parsed through ParserRegistry and joined,
 * and the first if whose test passes yields the value of the first child of its result. If no if
 * passes, the first child of an else element is used, or null is returned when there is no else.
 * Binary writing is not supported.
 */
package com.galnevel.f.parser;

import com.galnevel.transport.protocol.message.market.MarketSnapshot.SnapshotItem;

import io.netty.buffer.ByteBuf;

import java.util.Iterator;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

/*
<branch>
    <if>
        <condition value="notEmpty">
            <fast field="execType"/>
        </condition>
        <result>
            <list splitChar="|">
            <tags>
                <ExecType length="1" scale="1" prefix="|z="/>
            </tags>
            <fieldType type="execInfo">
                <rules>
                    <rule field="execType" returnType="1">
                        <where operator="in" mdEntryType="F,4"/>
                    </rule>
                </rules>
            </fieldType>
            </list>
        </result>
    </if>
</branch>
 */

class BranchParser implements ElementParser<SnapshotItem> {
    private static final Logger logger = LogManager.getLogger(BranchParser.class);

    private static final String BRANCH_TAG = "branch";

    private static final String IF_TAG = "if";
    private static final String ELSE_TAG = "else";

    private static final String CONDITION_TAG = "condition";
    private static final String RESULT_TAG = "result";
    private static final String VALUE_ATTR = "value";

    private static final String NOT_EMPTY = "notEmpty";
    private static final String MORE_THAN = "moreThan";

    private static final String MORE_THAN_VALUE = "moreThanValue";

    @Override
    public String parse(Element fieldElement, SnapshotItem snapshotItem) {
        Iterator<Element> ifIt = fieldElement.elementIterator(IF_TAG);
        while (ifIt.hasNext()) {
            Element ifElement = ifIt.next();

            Element conditionEl = ifElement.element(CONDITION_TAG);
            Element resultEl = ifElement.element(RESULT_TAG);
            // Each if must hold both a condition and a result; a missing one throws
            // NullPointerException and ends the whole branch.
            Objects.requireNonNull(conditionEl);
            Objects.requireNonNull(resultEl);


            //Condition子元素可能包含字符串，需要遍历子元素
            String conditionValue = conditionEl.attributeValue(VALUE_ATTR);
            // Children whose parsing fails or returns null add nothing, so str may be empty but is
            // never null.
            String str = extractChildValues(conditionEl, snapshotItem);
            // notEmpty passes when the joined child text has at least one character.
            if(NOT_EMPTY.equals(conditionValue) && null != str && !str.isEmpty()) {
                return extractFirstValue(resultEl, snapshotItem);
            } else if (MORE_THAN.equals(conditionValue)) {
                String moreThanValue = conditionEl.attributeValue(MORE_THAN_VALUE);
                if(str != null && !str.isEmpty()) {
                    float value = Float.parseFloat(str);
                    float checkValue = Float.parseFloat(moreThanValue);
                    if(value > checkValue) {
                        return extractFirstValue(resultEl, snapshotItem);
                    }
                }
            } else {
                // Any other condition value is matched literally: the if passes only when the
                // joined child text equals it exactly.
                if(conditionValue.equals(str))
                    return extractFirstValue(resultEl, snapshotItem);
            }
        }

        //如果没有else返回null
        Element elseEl = fieldElement.element(ELSE_TAG);
        // The else is checked only after every if has failed; it is not paired with any particular
        // if.
        if(null != elseEl) {
            return extractFirstValue(elseEl, snapshotItem);
        }
        return null;
    }

    /**
     * Parses every child of the condition with the parser registered for its tag name and
     * concatenates the results in order. Exceptions are logged and that child is left out.
     */
    private String extractChildValues(Element conditionEl, SnapshotItem snapshotItem) {
        StringBuilder sb = new StringBuilder();

        Iterator<Element> it = conditionEl.elementIterator();
        while (it.hasNext()) {
            Element ele = it.next();
            ElementParser elementParser =  ParserRegistry.getParser(ele.getName());

            String str = null;
            try {
                str = ParserRegistry.parseValue(elementParser, ele, snapshotItem);
            } catch (Exception e) {
                logger.error("extractValue fail. parser: {}, Element:{}", elementParser.getClass(), ele.getName(), e);
            }
            if (null != str)
                sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Only the first child element is used. Its value is returned even when it is null or its
     * parser throws, and later children are never read.
     */
    private String extractFirstValue(Element element, SnapshotItem snapshotItem) {
        Iterator<Element> it = element.elementIterator();
        while (it.hasNext()) {
            Element ele = it.next();
            ElementParser elementParser =  ParserRegistry.getParser(ele.getName());
            String str = null;
            try {
                str = ParserRegistry.parseValue(elementParser, ele, snapshotItem);
            } catch (Exception e) {
                logger.error("extractValue fail. parser: {}, Element:{}", elementParser.getClass(), ele.getName(), e);
            }
            return str;
        }
        logger.error("Branch not have sub element.element: {}", element.getName());
        // A result or else element with no child elements throws IllegalStateException.
        throw new IllegalStateException("Branch not have sub element fail.");
    }

    @Override
    public void write(ByteBuf byteBuf, Element element, SnapshotItem object) throws Exception {
        throw new UnsupportedOperationException("BranchParsers do not support binnary operation.");
    }

    public static String getTagName() {
        return BRANCH_TAG;
    }
}
