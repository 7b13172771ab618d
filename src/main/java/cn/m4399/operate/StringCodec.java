package cn.m4399.operate;

public class StringCodec {
    public String encode(byte[] result) {
        // The byte form is padded and hex encoded only. It does not call encrypt as the String
        // form does.
        return AesHexCipher.bytesToHex(BytesUtil.pad(result, 2));
    }

    public String encode(String json) {
        return AesHexCipher.encrypt(json);
    }

    public String decode(String json) {
        return AesHexCipher.decrypt(json);
    }
}
