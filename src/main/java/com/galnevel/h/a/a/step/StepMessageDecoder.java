/*
 * Assembles inbound STEP messages from a stream of single tag=value strings and checks their
 * framing. Each field adds its bytes plus a delimiter to a running length, and to a running
 * checksum unless it is the CheckSum field. BeginString, BodyLength and CheckSum fields also add
 * to a header length. When the CheckSum field arrives, the message is checked against the computed
 * checksum and BodyLength. A good message goes downstream as an unmodifiable ordered map, and the
 * state is then cleared for the next message; repeated checksum or body-length failures close the
 * channel with a Logout.
 */
package com.galnevel.h.a.a.step;

import com.galnevel.LogLevels;
import com.galnevel.ProtocolEnums.EncodingMode;
import com.galnevel.ProtocolEnums.FixMsgType;
import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.ValueFormatter;
import com.galnevel.config.AppConfig;
import com.galnevel.config.MessageConstant;
import com.galnevel.session.status.SessionStatus;
import com.galnevel.message.fix.FixHeader;
import com.galnevel.message.fix.FixTrailer;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * rawmsg 解码器。渐进解码 ，
 */
public class StepMessageDecoder extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LogManager.getLogger(StepMessageDecoder.class);

    /**
     * A counter reaching this value closes the channel. With 3, the third failure in a row does
     * so, because each counter resets when its check passes.
     */
    private static int maxErrorCount = 3; // 校验错误断开连接上限
    private static int maxMsgLength = 8192; // rawMsg最大长度
    private static final int CHECKSUM_LENGTH = 3; // checkSum原始长度固定
    private static String delimiter = MessageConstant.getDecodedTag(); // rawMsg分组符号
    private static final String BEGIN_STRING_TAG = FixHeader.getBeginStringTag();
    private static final String BODY_LENGTH_TAG = FixHeader.getBodyLengthTag();
    private static final String MSG_TYPE_TAG = FixHeader.getMsgTypeTag();
    private static final String CHECKSUM_TAG = FixTrailer.getCheckSumTag();


    /**
     * Bytes of all fields of the current message, each counted with a trailing delimiter.
     */
    private int stepMsgLen = 0;// 单个消息总长度
    /**
     * Bytes of the BeginString, BodyLength and CheckSum fields, which are the parts BodyLength
     * does not count.
     */
    private int headerLen = 0;// Header和Tailer长度
    private int stepCheckSum = 0; // checkSum初始值
    private Map<String,String> fields;

    private int checkSumErrCnt=0;
    private int bodyLenErrCnt=0;

    private final String taskName;

    public StepMessageDecoder(String taskName){
        this.fields=new LinkedHashMap<>();
        this.taskName=taskName;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof String)) {
            logger.error("step accept string.");
            return;
        }
        String oneFix = (String)msg;
        // 解码
        int idx = oneFix.indexOf("=");
        if (-1 == idx) {
            logger.error("step field wrong. {}, {}, {}", oneFix, fields, ctx.channel().remoteAddress());
            return;
        }
        String k = oneFix.substring(0, idx);
        String v = oneFix.substring(idx + 1);
        // Fields with an empty key or value are skipped and add nothing to the length or checksum.
        if (null == k || k.trim().isEmpty() || null == v || v.trim().isEmpty()) {
            logger.error("step field wrong. {}. {}", oneFix, ctx.channel().remoteAddress());
            return;
        }
        // 累加长度及checkSum
        accumulateLength(k, oneFix + delimiter);
        // Checked before the field is stored, so the field that crosses the limit closes the
        // channel.
        if (stepMsgLen >= maxMsgLength) {
            logger.error("task {} close channel. step Msg calStepMsgLen > max length {} > {}, msg {}", taskName,
                stepMsgLen, maxMsgLength, fields);
            FixMessageUtil.closeWithStatus(ctx, SessionStatus.EXCEED_MAX_LEN);
            return;
        }
        // 更新
        this.fields.put(k, v);
        if (CHECKSUM_TAG.equals(k.trim())) {
            // 校验checkSum及bodyLen，checkSum格式化为3位数，左侧补0
            final String receiveBodyLenStr = this.fields.get(BODY_LENGTH_TAG);
            final String msgType = this.fields.get(MSG_TYPE_TAG);
            final String logType = EncodingMode.STEP.getText();
            if (logger.isEnabled(LogLevels.getInVssLevel()) && !FixMsgType.HEART_BEAT.getMsgType().equals(msgType)) {
                logger.log(LogLevels.getInVssLevel(), "type={},task={},vssAdd={},dump={}",
                        logType, taskName,
                        ctx.channel().remoteAddress(), ByteBufUtil.hexDump(this.fields.toString().getBytes(AppConfig.getMarketCharset())));
            }
            if (validateTrailer(stepCheckSum, v,receiveBodyLenStr)) {
                // The view wraps the current map; resetState then replaces that map instead of
                // clearing it, so the forwarded map keeps its contents.
                ctx.fireChannelRead(Collections.unmodifiableMap(this.fields));
            } else {
                logger.error("calCheckSum={}, receiveCheckSum={}, calBodyLen={}, receiveBodyLen={}. checksum or bodyLen wrong", stepCheckSum, v,
                        stepMsgLen-headerLen, receiveBodyLenStr);
                // A checksum failure stops validation before body length is checked, so the
                // checksum limit is tested first.
                if (checkSumErrCnt >= maxErrorCount) {
                    logger.error("checkSum wrong exceed upper limit. {}", ctx.channel().remoteAddress());
                    FixMessageUtil.closeWithStatus(ctx, SessionStatus.CHECKSUM_WRONG);
                    return;
                } else if (bodyLenErrCnt >= maxErrorCount) {
                    logger.error("bodyLen wrong exceed upper limit. {}", ctx.channel().remoteAddress());
                    FixMessageUtil.closeWithStatus(ctx, SessionStatus.BODY_LENGTH_WRONG);
                }
            }

            // 清空map，长度和checkSum
            resetState();
            
        }
    }

    /**
     * 校验CheckSum及BodyLength
     */
    private boolean validateTrailer(int stepCheckSum, String receivecheckSum, String receiveBodyLenStr) {
        // Step 校验checkSum,格式化为三位左侧补0
        final String calCheckSum = ValueFormatter.formatFixedLength(String.valueOf(stepCheckSum), CHECKSUM_LENGTH);
        if (!receivecheckSum.equals(calCheckSum)) {
            logger.error("checkSum wrong. calCheckSum={}, receiveCheckSum={}", calCheckSum, receivecheckSum);
            checkSumErrCnt++;
            return false;
        }
        checkSumErrCnt=0;

        // For example, in a 120-byte message, "8=FIXT.1.1", "9=97" and "10=123" with delimiters
        // take 23 bytes, giving a computed body length of 97.
        int calBodyLen = stepMsgLen - headerLen;
        int receiveBodyLen = 0;
        try {
            receiveBodyLen = Integer.parseInt(receiveBodyLenStr);
        } catch (NumberFormatException e) {
            logger.error("receive bodyLen wrong. {}",receiveBodyLenStr,e);
            bodyLenErrCnt++;
            return false;
        }
        if (calBodyLen!=receiveBodyLen) {
            logger.error("bodyLen unequal. calBodyLen={}, receiveBodyLen={}", calBodyLen, receiveBodyLen);
            bodyLenErrCnt++;
            return false;
        }
        bodyLenErrCnt=0;
        return true;
    }
    private void accumulateLength(String k, String oneFix) {
        final byte[] bytes = oneFix.getBytes(AppConfig.getMarketCharset());
        stepMsgLen += bytes.length;
        if (BEGIN_STRING_TAG.equals(k.trim()) || BODY_LENGTH_TAG.equals(k.trim())
                || CHECKSUM_TAG.equals(k.trim())) {
            headerLen += bytes.length;
        }
        if (!CHECKSUM_TAG.equals(k.trim())) {
            stepCheckSum = CommonUtils.addChecksum(stepCheckSum, bytes); // 计算checkSum
        }
    }

    private void resetState(){
        stepMsgLen = 0;
        headerLen = 0;
        stepCheckSum = 0;
        this.fields=new LinkedHashMap<>();
    }

}
