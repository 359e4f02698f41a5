/*
 * Holds shared constants for the STEP session code: the FIXT.1.1 begin string, the sending-time
 * pattern, logon response values, and the gateway CompID and field delimiter read from
 * configuration at class load.
 */
package com.galnevel.h.a.a.step;

import com.galnevel.config.AppConfig;
import com.galnevel.config.MessageConstant;

class StepConstants {
    static String BEGIN_STRING = "FIXT.1.1";
	static String MDGW_COMP_ID = AppConfig.getMdgwCompId();
    static String SENDING_TIME_FORMAT = "yyyyMMdd-HH:mm:ss.SSS";
    static final String ENCRYPT_METHOD_NONE = "0";
    static final String DEFAULT_APPL_VER_ID = "9";
    static final String SESSION_STATUS = "124";
    static final String SESSION_NAME_PREFIX = "STEP1.20_SH_";
    static final String YES = "Y";
    static String DELIMITER = MessageConstant.getDecodedTag();
}
