package com.garvira.sportal.gateway;

import java.util.Locale;

/**
 * Texts for error codes that come without a message.
 */
public class GatewayErrorText {
    /** When set, a message from the gateway is shown with its code in front: "[0200040A]..." */
    public static boolean withErrorCode = false;

    public static String getErrMsg(int errcode) {
        switch (errcode) {
            case -1:
                return "网络故障，请重新连接或联系管理员";
            case 0x02000402:
                return "无效认证服务器";
            case 0x02000404:
                return "无效会话";
            case 0x0F020001:
                return "连接VPN服务器失败";
            case 0x0F020002:
                return "VPN握手失败";
            case 0x0F020003:
                return "启动NC失败";
            default:
                return String.format(Locale.ENGLISH, "[%08X]未知错误", errcode);
        }
    }
}
