/*
 * Plain data holder for a named binary blob: size, name, address, checksum, bytes.
 */
package com.pelmeVo;

public class Bin_file {
    public int size;
    public String name;
    public int addr;
    public int check_sum;
    public byte[] data;
}
