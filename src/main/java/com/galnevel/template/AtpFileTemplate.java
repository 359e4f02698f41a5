/*
 * Text template for the ATP_FILE type, built from a parsed XML document and stored under that type
 * by TemplateManager.
 */
package com.galnevel.template;

import com.galnevel.exception.TemplateException;

import org.dom4j.Document;

public class AtpFileTemplate extends TextTemplate {

    public AtpFileTemplate(Document document) throws TemplateException {
        super(TemplateType.ATP_FILE, document);
    }

    public static TemplateType getTemplateType() {
        return TemplateType.ATP_FILE;
    }
}
