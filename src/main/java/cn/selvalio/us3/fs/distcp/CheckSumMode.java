/*
 * Source-side checksum modes; toString returns the flag, so converting to a string yields "undo",
 * "randome" or "all".
 */
package cn.selvalio.us3.fs.distcp;

/**
 * 源端检验模式，分为
 *  undo：不进行检验
 *  randome：随机检验
 *  all：全检验,耗时较长
 *
 */
enum CheckSumMode {
    UNDO("undo"),
    RANDOME("randome"),
    ALL("all");

    public String flag;

    CheckSumMode(String flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        return this.flag;
    }


}
