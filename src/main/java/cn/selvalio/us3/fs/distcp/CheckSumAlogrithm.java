/*
 * Source-side checksum algorithms; toString returns each one's flag, "crc32c" or "md5".
 */
package cn.selvalio.us3.fs.distcp;

/**
 * 源端校验算法
 *
 */
enum CheckSumAlogrithm {
    CRC32C("crc32c"),
    MD5("md5");

    public String flag;

    CheckSumAlogrithm(String flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        return this.flag;
    }
}
