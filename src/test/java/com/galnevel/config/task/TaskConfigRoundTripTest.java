package com.galnevel.config.task;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Type;

import org.junit.Test;

import com.galnevel.FileType;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.task.entity.TcpEzeiAddress.TcpAddressEntry;
import com.google.gson.reflect.TypeToken;

public class TaskConfigRoundTripTest {

    private static final String FILE_BLOCK = "{\"taskName\":\"file-tcp\",\"transportType\":1,\"serviceType\":1,"
            + "\"envNum\":\"1\",\"userName\":\"user\",\"password\":\"secret\",\"flushFile\":true,"
            + "\"fileStoreDir\":\"./data/files\",\"subTypeList\":[\"REFERENCE_FILE\",\"NOTICE_FILE\"],"
            + "\"addressList\":[{\"remoteIp\":\"127.0.0.1\",\"localIp\":\"127.0.0.1\"}]}";

    private static TcpTaskConfig fileTask(String json) {
        Type type = new TypeToken<TaskConfigWrapper<FileType, TcpAddressEntry>>() { }.getType();
        TcpTaskConfig task = new TcpTaskConfig();
        task.loadFromWrapper(CommonUtils.fromJson(json, type));
        return task;
    }

    @Test
    public void blankEnvNumOrEmptyTypesAreRefused() {
        assertFalse(fileTask(FILE_BLOCK.replace("\"envNum\":\"1\"", "\"envNum\":\" \"")).checkIntegrity());
        assertFalse(fileTask(FILE_BLOCK.replace("[\"REFERENCE_FILE\",\"NOTICE_FILE\"]", "[]")).checkIntegrity());
    }
}
