/*
 * Base for templates whose XML root holds a properties element, an optional status element, and a
 * products element containing addition and product sections. The constructor resolves these
 * elements once, and subclasses render them into a write target of type T.
 */
package com.galnevel.template;

import com.galnevel.exception.TemplateException;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.field.codec.FieldMap;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class StructuredTemplate<T> extends BaseTemplate {

    protected final TemplateType templateType;
    protected final Element propertiesElement;
    protected final Element statusElement;
    protected final Element additionalElement;
    protected final Element productElement;

    StructuredTemplate(TemplateType templateType, Document document) throws TemplateException {
        this.templateType = templateType;

        if (null == document.getRootElement()) {
            throw new TemplateException("template error." + "name: " + templateType);
        }

        Element root = document.getRootElement();
        this.propertiesElement = root.element(TemplateKeys.getPropertiesName());
        this.statusElement = root.element(TemplateKeys.getStatusName());

        // products is required, because its addition and product children are looked up on it
        // directly; a missing child just leaves the matching field null.
        Element productsElement = root.element(TemplateKeys.getProductsName());
        this.additionalElement = productsElement.element(TemplateKeys.getAdditionName());
        this.productElement = productsElement.element(TemplateKeys.getProductName());
    }

    public abstract void writeStatus(T writeTarget, FieldMap body);

    public abstract void writeAdditional(T writeTarget, FieldMap body);

    public abstract void writeProduct(T writeTarget, MarketSnapshot.SnapshotItem mdProduct);
}
