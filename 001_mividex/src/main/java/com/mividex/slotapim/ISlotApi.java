package com.mividex.slotapim;

import java.security.cert.Certificate;

/**
 * SlotApi接口。
 */
public interface ISlotApi {
    /**
     * 密钥对算法标志。
     */
    public static final int KEYPAIR_RSA1024 = 0;
    /**
     * Values run consecutively from 0 and must stay distinct.
     */
    public static final int KEYPAIR_RSA2048 = 1;
    public static final int KEYPAIR_SM2     = 2;

    /**
     * 密钥对的使用范围。
     */
    public static final int KEYSPEC_KEYEXCHANGE = 1;
    /**
     * The usage values 1, 2 and 4 are separate bits.
     */
    public static final int KEYSPEC_SIGNATURE = 2;
    public static final int KEYSPEC_TMP = 4;

    /**
     * Hash算法标志。
     */
    public static final int HASH_ALG_MD5 = 0x80000001;
    /**
     * These are passed unchanged as hashAlg to the signing calls. All have the top bit set, so as
     * Java ints they are negative.
     */
    public static final int HASH_ALG_SHA1 = 0x80000002;
    public static final int HASH_ALG_SHA256 = 0x80000003;
    public static final int HASH_ALG_SHA384 = 0x80000004;
    public static final int HASH_ALG_SHA512 = 0x80000005;
    public static final int HASH_ALG_SM3 = 0x80000006;
    /**
     * Values increase by one from 0x80000001, so they are not bit flags and cannot be ORed
     * together.
     */
    public static final int HASH_ALG_MD5SHA1 = 0x80000007;

    /**
     * 获取设备唯一标识。
     *
     * @return 设备唯一标识，失败返回null。调用getLastErr可获取错误码。
     */
    public String getMediaId();

    /**
     * 获取密钥对列表。
     *
     * @param futureUse - 作为未来的扩展字段。
     *
     * @return 密钥对ID数组。调用getLastErr可获取错误码。
     */
    public int[] getKeyPairList(int futureUse);

    /**
     * 从密钥中读取证书。
     *
     * @param setId 密钥ID
     * @return 读出的证书数据.<br/>调用getLastErr可获取错误码。
     */
    public byte[] readCert(int setId);

    /**
     * 从密钥中读取证书。
     *
     * @param setId 密钥ID
     * @return 读出的证书类.<br/>调用getLastErr可获取错误码。
     */
    public Certificate readCertificate(int setId);

    /**
     * 校验PIN。
     *
     * @param pin 要校验的PIN。
     *
     * @return 成功返回true，失败返回false。可进一步调用getLastErr和getPinRetry查看重试次数
     */
    public boolean verifyPin(String pin);

    /**
     * 修改PIN。
     *
     * @param oldPin 原PIN。
     * @param newPin 新PIN。
     *
     * @return 成功返回true，失败返回false。可进一步调用getLastErr和getPinRetry查看重试次数
     */
    public boolean changePin(String oldPin, String newPin);

    /**
     * 获取PIN的重试次数。
     *
     * @return 获取成功返回包含重试次数的整形数组，失败返回null。调用getLastErr可获取错误码
     */
    public int[] getPinRetry();

    /**
     * 签名Hash值。
     *
     * @param setId 密钥ID
     * @param hashAlg hash算法。
     * @param data 待签名的Hash值。
     *
     * @return 返回的签名字节流数据。调用getLastErr可获取错误码
     */
    public byte[] signHashValue(int setId, int hashAlg, byte[] data);

    /**
     * 签名消息。先用指定编码对消息文本编码，再签名。
     *
     * @param setId 密钥ID
     * @param hashAlg hash算法。
     * @param msg 待签名的消息。
     * @param charSet 指定的字符集。可选 UTF-8 GBK 。其他字符集，自动使用UTF-8。
     *
     * @return 返回的签名字节流数据。调用getLastErr可获取错误码
     */
    public byte[] signMsg(int setId, int hashAlg, String msg, String charSet);

    /**
     * 获取上一次调用ISlotAPI的错误码。
     *
     * @return 上一次调用ISlotAPI的错误码。如果上次调用成功，则返回的是0。
     */
    public int getLastErr();
}
