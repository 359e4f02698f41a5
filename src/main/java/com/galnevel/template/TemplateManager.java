/*
 * Process-wide registry that reads five XML template resources and keeps one template per
 * TemplateType. loadTemplates must run before any lookup; until then both getTemplate overloads
 * log an error and return null. Lookup by channel covers only the three file templates, so the
 * binary and STEP templates are reachable only by TemplateType.
 */
package com.galnevel.template;

import com.galnevel.ChannelType;
import com.galnevel.compress.CommonUtils;
import com.galnevel.exception.TemplateException;

import java.io.FileNotFoundException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;

public final class TemplateManager {
    private static final Logger logger = LogManager.getLogger(TemplateManager.class);

    private static final TemplateManager instance = new TemplateManager();
    private static final String MTP_TEMPLATE_PATH = "templates/MTP_FILE_TEMPLATES.xml";
    private static final String ATP_TEMPLATE_PATH = "templates/ATP_FILE_TEMPLATES.xml";
    private static final String DTP_TEMPLATE_PATH = "templates/DTP_FILE_TEMPLATES.xml";
    private static final String BINARY_TEMPLATE_PATH = "templates/BINARY_TEMPLATES.xml";
    private static final String STEP_TEMPLATE_PATH = "templates/STEP_TEMPLATES.xml";
    /**
     * EnumMap keyed by type; loading again replaces each entry with a freshly parsed template.
     */
    private final Map<TemplateType, Template> templates = new EnumMap<>(TemplateType.class);

    private TemplateManager() {
    }

    public static TemplateManager getInstance() {
        return instance;
    }

    /**
     * Loads in a fixed order, and the first exception stops loading; entries already put stay in
     * the map and the exception reaches the caller.
     */
    public void loadTemplates() throws FileNotFoundException, DocumentException, TemplateException {
        Document mtpDoc = CommonUtils.readXmlResource(MTP_TEMPLATE_PATH);
        templates.put(MtpFileTemplate.getTemplateType(), new MtpFileTemplate(mtpDoc));

        Document dtpDoc = CommonUtils.readXmlResource(DTP_TEMPLATE_PATH);
        templates.put(DtpFileTemplate.getTemplateType(), new DtpFileTemplate(dtpDoc));

        Document atpDoc = CommonUtils.readXmlResource(ATP_TEMPLATE_PATH);
        templates.put(AtpFileTemplate.getTemplateType(), new AtpFileTemplate(atpDoc));

        Document binaryDoc = CommonUtils.readXmlResource(BINARY_TEMPLATE_PATH);
        templates.put(BinaryTemplate.getTemplateType(), new BinaryTemplate(binaryDoc));

        Document stepDoc = CommonUtils.readXmlResource(STEP_TEMPLATE_PATH);
        templates.put(StepTemplate.getTemplateType(), new StepTemplate(stepDoc));

    }

    /**
     * Returns null, rather than throwing, for a type that has not been loaded.
     */
    public Template getTemplate(TemplateType templateType) {
        if (!templates.containsKey(templateType)) {
            logger.error("unknown templateType {}", templateType);
            return null;
        }
        return templates.get(templateType);
    }

    /**
     * Maps the MTP, DTP and ATP channels to their file templates; any other channel, including
     * null, logs an error and yields null.
     */
    public Template getTemplate(ChannelType channelType) {
        if (ChannelType.MTP == channelType) {
            return getTemplate(TemplateType.MTP_FILE);
        } else if (ChannelType.DTP == channelType) {
            return getTemplate(TemplateType.DTP_FILE);
        } else if (ChannelType.ATP == channelType) {
            return getTemplate(TemplateType.ATP_FILE);
        } else {
            logger.error("unknown securityType {}", channelType);
        }
        return null;
    }
}
