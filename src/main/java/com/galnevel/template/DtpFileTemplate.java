/*
 * Text template for the DTP_FILE type, built from a parsed XML document and stored under that type
 * by TemplateManager.
 */
package com.galnevel.template;

import com.galnevel.exception.TemplateException;

import org.dom4j.Document;

public class DtpFileTemplate extends TextTemplate {

    public DtpFileTemplate(Document document) throws TemplateException {
        super(TemplateType.DTP_FILE, document);
    }

    public static TemplateType getTemplateType() {
        return TemplateType.DTP_FILE;
    }
}
