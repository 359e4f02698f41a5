/*
 * Text template for the MTP_FILE type, built from a parsed XML document and stored under that type
 * by TemplateManager.
 */
package com.galnevel.template;

import com.galnevel.exception.TemplateException;

import org.dom4j.Document;

public class MtpFileTemplate extends TextTemplate {

    public MtpFileTemplate(Document document) throws TemplateException {
        super(TemplateType.MTP_FILE, document);
    }

    public static TemplateType getTemplateType() {
        return TemplateType.MTP_FILE;
    }
}
