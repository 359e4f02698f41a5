package com.galnevel.config.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Type;

import org.junit.Test;

import com.galnevel.ChannelType;
import com.galnevel.FileType;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.MessageConstant;
import com.galnevel.config.task.entity.TcpEzeiAddress.TcpAddressEntry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

public class TaskConfigRoundTripTest {

    private static final String FILE_BLOCK = "{\"taskName\":\"file-tcp\",\"transportType\":1,\"serviceType\":1,"
            + "\"envNum\":\"1\",\"userName\":\"user\",\"password\":\"secret\",\"flushFile\":true,"
            + "\"fileStoreDir\":\"./data/files\",\"subTypeList\":[\"REFERENCE_FILE\",\"NOTICE_FILE\"],"
            + "\"addressList\":[{\"remoteIp\":\"127.0.0.1\",\"localIp\":\"127.0.0.1\"}]}";

    private static final String MD_BLOCK = "{\"taskName\":\"md-tcp\",\"transportType\":1,\"serviceType\":2,"
            + "\"envNum\":\"1\",\"userName\":\"user\",\"password\":\"secret\",\"vssDataFlowPattern\":\"STEP\","
            + "\"vssPort\":9129,\"vssIp\":\"127.0.0.1\",\"flushFile\":true,\"fileStoreDir\":\"./data/md\","
            + "\"subTypeList\":[\"MTP\",\"DTP\"],"
            + "\"addressList\":[{\"remoteIp\":\"127.0.0.1\",\"localIp\":\"127.0.0.1\"}]}";

    private static TcpTaskConfig fileTask(String json) {
        Type type = new TypeToken<TaskConfigWrapper<FileType, TcpAddressEntry>>() { }.getType();
        TcpTaskConfig task = new TcpTaskConfig();
        task.fillWrapper(CommonUtils.fromJson(json, type));
        return task;
    }

    private static TcpSecondaryTaskConfig mdTask(String json) {
        Type type = new TypeToken<TaskConfigWrapper<ChannelType, TcpAddressEntry>>() { }.getType();
        TcpSecondaryTaskConfig task = new TcpSecondaryTaskConfig();
        task.fillWrapper(CommonUtils.fromJson(json, type));
        return task;
    }

    private static JsonObject parse(String json) {
        return new JsonParser().parse(json).getAsJsonObject();
    }

    @Test
    public void blocksComeBackAsTheyWereReadAndThePasswordIsMasked() {
        TcpTaskConfig file = fileTask(FILE_BLOCK);
        assertTrue(file.checkIntegrity());
        assertEquals(parse(FILE_BLOCK), parse(CommonUtils.toJson(file.createWrapper(false))));

        TcpSecondaryTaskConfig md = mdTask(MD_BLOCK);
        assertTrue(md.checkIntegrity());
        assertEquals(parse(MD_BLOCK), parse(CommonUtils.toJson(md.createWrapper(false))));

        TaskConfigWrapper<?, ?> masked = md.createWrapper(true);
        assertEquals(MessageConstant.getMask(), masked.getPassword());
    }

    @Test
    public void blankEnvNumOrEmptyTypesAreRefused() {
        assertFalse(fileTask(FILE_BLOCK.replace("\"envNum\":\"1\"", "\"envNum\":\" \"")).checkIntegrity());
        assertFalse(fileTask(FILE_BLOCK.replace("[\"REFERENCE_FILE\",\"NOTICE_FILE\"]", "[]")).checkIntegrity());
        assertFalse(mdTask(MD_BLOCK.replace("[\"MTP\",\"DTP\"]", "[]")).checkIntegrity());
    }
}
