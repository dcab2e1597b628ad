/*
 * Holds the integer error codes that the slot API stores as its last error, grouped by source:
 * driver, Bluetooth, USB OTG, COS and slot API. Hex literals with the top bit set are negative
 * ints in Java, so most codes are below zero while ERROR_NO_ERROR is zero. isPinError recognizes
 * the password-retry series by masking off its low four bits.
 */
package com.mividex.slotapim;

public class ErrorNo {
    /**
     * Zero is the success value: SlotApiBase treats a native return of 0 as success and stores it,
     * so getLastErr returns 0 after a successful call.
     */
    public final static int ERROR_NO_ERROR = 0;

    //--------------------------------【SLOT DRIVER 】---------------------------------
    public final static int ERROR_DRV_AUDIO_INIT                = 0xE0601500;
    /**
     * AudioKey.connect stores this code when the audio link reports STATE_DISCONNECTED.
     */
    public final static int ERROR_DRV_AUDIO_COMM                = 0xE0601501;
    public final static int ERROR_DRV_AUDIOKEY_DATA             = 0xE0601502;
    public final static int ERROR_DRV_PARAM                     = 0xE0601503;
    public final static int ERROR_DRV_IOCTL_NOTSUPPORT          = 0xE0601504;
    public final static int ERROR_DRV_AUDIO_NOTREADY            = 0xE0601505;
    public final static int ERROR_DRV_AUDIO_VER_UNKNOWN         = 0xE0601506;
    public final static int ERROR_DRV_AUDIO_CANCLE              = 0xE0601507;
    public final static int ERROR_DRV_AUDIO_ROUTECHANGE         = 0xE0601508;
    public final static int ERROR_DRV_AUDIO_PPSERR              = 0xE0601509;
    public final static int ERROR_DRV_AUDIO_BUSY                = 0xE060150a;
    public final static int ERROR_DRV_AUDIO_PPSOLDVERSION       = 0xE060150b;
    //--------------------------------【BLUETOOTH 】---------------------------------
    public final static int ERROR_BT_INIT                       = 0xE0601700;
    public final static int ERROR_BT_COMM                       = 0xE0601701;
    public final static int ERROR_SERIALKEY_DATA                = 0xE0601702;
    public final static int ERROR_BT_DISCONNECT                 = 0xE0601703;
    //-----------------------------【USB OTG DEVICE】-----------------------------
    public final static int ERROR_OTG_CONNECT_ERROR             = 0xE0601801;
    //---------------------------------------------------------------------------


    public final static int ERROR_COS_FILE_TYPE_WRONG           = 0xE0616981;
    /**
     * None of the COS codes in this block falls inside 0xE06163C0 to 0xE06163CF, so isPinError
     * returns -1 for each of them.
     */
    public final static int ERROR_COS_ACCESS_DENIED             = 0xE0616982;
    public final static int ERROR_COS_RAND_WRONG                = 0xE0616984;
    public final static int ERROR_COS_CONDITION_MISS            = 0xE0616985;
    public final static int ERROR_COS_FILE_NO_SELECTED          = 0xE0616986;
    public final static int ERROR_COS_NO_PROTECT                = 0xE0616987;
    public final static int ERROR_COS_PROTECT_WRONG             = 0xE0616988;
    public final static int ERROR_COS_APDU_WRONG                = 0xE0616A80;
    public final static int ERROR_COS_FUNCTION_UNSUPORT         = 0xE0616A81;
    public final static int ERROR_COS_FILE_NO_FOUND             = 0xE0616A82;
    public final static int ERROR_COS_RECODE_NO_FOUND           = 0xE0616A83;
    public final static int ERROR_COS_NO_SPACE                  = 0xE0616A84;
    public final static int ERROR_COS_TLV_DATA_WRONG            = 0xE0616A85;
    public final static int ERROR_COS_P1P2_WRONG                = 0xE0616A86;
    public final static int ERROR_COS_DATA_NO_FOUND             = 0xE0616A88;
    public final static int ERROR_COS_OUT_SIZE                  = 0xE0616B00;
    public final static int ERROR_COS_INS_WRONG                 = 0xE0616D00;
    public final static int ERROR_COS_CLA_WRONG                 = 0xE0616E00;
    public final static int ERROR_COS_APDU_PART_WRONG           = 0xE0616FEB;
    public final static int ERROR_COS_DRV_NEED_INIT             = 0xE0616FF0;
    public final static int ERROR_COS_DRV_OVERTIME              = 0xE0616FFB;
    public final static int ERROR_COS_KEYID_NO_FOUND            = 0xE0619403;
    public final static int ERROR_COS_USER_CANCELED             = 0xE0616FF8;
    public final static int ERROR_COS_KEY_TIMEOUT               = 0xE0616FF9;
    public final static int ERROR_COS_BUTTON_BROKEN             = 0xE0616FFE;
    public final static int ERROR_COS_HANDSHARK_WRONG           = 0xE0616FFF;

    /**
     * The sixteen retry codes differ only in their low hex digit, which equals the count in the
     * name, from 0xF down to 0x0; isPinError depends on this layout.
     */
    public final static int ERROR_COS_PASSWORD_RETRY_15         = 0xE06163CF;
    public final static int ERROR_COS_PASSWORD_RETRY_14         = 0xE06163CE;
    public final static int ERROR_COS_PASSWORD_RETRY_13         = 0xE06163CD;
    public final static int ERROR_COS_PASSWORD_RETRY_12         = 0xE06163CC;
    public final static int ERROR_COS_PASSWORD_RETRY_11         = 0xE06163CB;
    public final static int ERROR_COS_PASSWORD_RETRY_10         = 0xE06163CA;
    public final static int ERROR_COS_PASSWORD_RETRY_9          = 0xE06163C9;
    public final static int ERROR_COS_PASSWORD_RETRY_8          = 0xE06163C8;
    public final static int ERROR_COS_PASSWORD_RETRY_7          = 0xE06163C7;
    public final static int ERROR_COS_PASSWORD_RETRY_6          = 0xE06163C6;
    public final static int ERROR_COS_PASSWORD_RETRY_5          = 0xE06163C5;
    public final static int ERROR_COS_PASSWORD_RETRY_4          = 0xE06163C4;
    public final static int ERROR_COS_PASSWORD_RETRY_3          = 0xE06163C3;
    public final static int ERROR_COS_PASSWORD_RETRY_2          = 0xE06163C2;
    public final static int ERROR_COS_PASSWORD_RETRY_1          = 0xE06163C1;
    public final static int ERROR_COS_PASSWORD_RETRY_0          = 0xE06163C0;
    /**
     * Although it follows the retry series, this code lies in the 0xE06169xx range, so isPinError
     * returns -1 for it rather than a count.
     */
    public final static int ERROR_COS_PIN_LOCKED                = 0xE0616983;

    /**
     * 电量低错误。
     */
    public final static int ERROR_COS_ENERGY_LOW                = 0xE0616FD0;

//--------------------------------【SLOT API】---------------------------------

    /**
     * 无效句柄
     */
    public final static int ERROR_SLOT_INVALID_HANDLE           = 0xE0603005;
    public final static int ERROR_SLOT_ERROR_OS                 = 0xE0603018;
    /**
     * 通信超时
     */
    public final static int ERROR_SLOT_TIMEOUT                  = 0xE0603008;
    public final static int ERROR_SLOT_UNSUPPORTED_STRUCT       = 0xE0603019;
    /**
     * 缓存中不存在PIN
     */
    public final static int ERROR_SLOT_CACHEPIN_NOT_EXISTED     = 0xE060300D;
    /**
     * 配置文件格式错误
     */
    public final static int ERROR_SLOT_XML_DATA_FMT             = 0xE060300E;
    /**
     * 取不到授权机构公钥
     */
    public final static int ERROR_SLOT_PUBKEY_NOT_EXISTED       = 0xE0603020;
    /**
     * 不存在证书
     */
    public final static int ERROR_SLOT_CERT_NOT_EXISTED         = 0xE0603021;
    /**
     * SlotApiBase.signMsg stores this when the message cannot be encoded in the chosen charset.
     */
    public final static int ERROR_SLOT_INVALID_PARAM            = 0xE0603004;
    public final static int ERROR_SLOT_CANCEL                   = 0xE0603007;
    /**
     * 密钥信息不存在。
     */
    public final static int ERROR_SLOT_INFO_NOT_FOUND           = 0xE0603011;
    public final static int ERROR_SLOT_INFO_FULL                = 0xE0603012;
    public final static int ERROR_SLOT_INFO_EXISTED             = 0xE0603013;
    public final static int ERROR_SLOT_INFO_ACCESS              = 0xE0603015;
    /**
     * readCertificate stores this both when no certificate bytes were read and when the bytes fail
     * to parse as X.509.
     */
    public final static int ERROR_SLOT_INFO_INVALID             = 0xE0603014;
    public final static int ERROR_SLOT_MEMORY_NOT_ENOUGH       = 0xE060300C;

    /**
     * These two codes are written as decimal literals; like the hex codes above, they are negative
     * ints.
     */
    public final static int ERROR_SLOT_GETHASHVALUE             = -530567145;
    public final static int ERROR_SLOT_RESPSMDEC                = -530567146;

    /**
     * 设备需要激活
     */
    public final static int ERROR_DEV_NEED_TO_BE_ACTIVATED  = 0x60606003;

    /**
     * 判断是否Pin错误，是则返回剩余重试次数，否则返回-1。
     */
    public static int isPinError(int errorCode) {
        // 0xE06163Cx，低4位为剩余重试次数
        if (((errorCode ^ ErrorNo.ERROR_COS_PASSWORD_RETRY_0) >> 4) == 0)
        {
            // Example: 0xE06163C3 XOR 0xE06163C0 is 3, which shifts to 0, so 3 remaining tries are
            // returned. Any code outside 0xE06163C0 to 0xE06163CF leaves a nonzero value after the
            // shift. This includes codes with the top bit clear, whose XOR is negative and stays
            // negative under the signed shift.
            return errorCode & 0x0F;
        } else {
            // -1 also covers success, because 0 XOR the base is negative, so callers must not read
            // -1 as a count.
            return -1;
        }
    }
}
