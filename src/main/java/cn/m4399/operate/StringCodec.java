/*
 * encode(byte[]) pads the bytes with BytesUtil.pad(bytes, 2) and hex-encodes them; the string
 * methods pass through to AesHexCipher.
 */
package cn.m4399.operate;

public class StringCodec {
    public String encode(byte[] bytes) {
        return AesHexCipher.bytesToHex(BytesUtil.pad(bytes, 2));
    }

    public String encode(String json) {
        return AesHexCipher.encrypt(json);
    }

    public String decode(String hex) {
        return AesHexCipher.decrypt(hex);
    }
}
