/*
 * Parses a package image, held as bytes, a file or a stream, into the public fields. All three
 * try_decode overloads end in the byte-array one. It checks for a minimum size of 0x1000 bytes, a
 * magic word and the top three bytes of the user flag, then reads header words at offsets 4 to 28.
 * Next it reads a table of 16-byte file entries from offset 32, copying each entry's data, and
 * finally two NUL-terminated strings for the build date and time. Each overload returns 0 on
 * success and -1 on the first failed check or exception, and fields set before a failure keep
 * their values.
 */
package com.pelmeVo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Application pkg file (40ODT)
 */
public class  Spv_app {
    private final int const_tag_magic = 0x40565053;
    public byte[]        app_datas;         // raw datas
    public int           app_size;
    public int           tag_magic;         // Tag magic, must be const_tag_magic
    public int           encrypt_addr;      // Encrypted data address
    public int           user_flag;         // User flags
    public int           encrypt_size;      // Size of the encrypted data
    public int           build_date_addr;   // build date
    public int           build_time_addr;   // build time
    public int           num_of_bin_files;  // Number of bin files
    public Bin_file[]    bin_files;         // Bin file block

    public String        build_date;
    public String        build_time;

    public int try_decode(byte[] bin_datas){
        if (bin_datas.length < 0x1000){
            return -1;
        }
        app_datas = bin_datas;
        app_size = bin_datas.length;

        // Header words are read through Message.bytesToInt at fixed offsets; offset 0 is not read.
        tag_magic =  Message.bytesToInt(app_datas, 4);  // Tag magic, must be const_tag_magic
        if (tag_magic != const_tag_magic){
            return -1;
        }

        encrypt_addr = Message.bytesToInt(app_datas, 8);
        user_flag = Message.bytesToInt(app_datas, 12); // User flags
        // Only the low byte of the user flag is free; the upper three bytes must match the
        // constant.
        if ((user_flag&0xffffff00) != 0x4f414d00){
            return -1;
        }

        encrypt_size = Message.bytesToInt(app_datas,   16);
        build_date_addr = Message.bytesToInt(app_datas,   20);
        build_time_addr = Message.bytesToInt(app_datas,   24);
        num_of_bin_files = Message.bytesToInt(app_datas,  28);
        // The table must fit after the 32-byte header. With the 0x1000 minimum size, (4096 - 32) /
        // 16 allows at most 254 entries.
        if (num_of_bin_files < 0 || num_of_bin_files > (app_size - 32) / 16){
            return -1;
        }
        bin_files = new Bin_file[num_of_bin_files];

        try {
            for (int ii = 0; ii < num_of_bin_files; ii++) {
                Bin_file bin_file = new Bin_file();
                // Entry ii starts at 32 + ii * 16 and holds a 4-byte name with NUL bytes removed,
                // then the address, size and checksum words. For ii = 2 the name is bytes 64 to
                // 67.
                bin_file.name = new String(Arrays.copyOfRange(app_datas, 32 + ii * 16 + 0, 32 + ii * 16 + 4)).replaceAll("\0", "");
                bin_file.addr = Message.bytesToInt(app_datas, 32 + ii * 16 + 4);
                bin_file.size = Message.bytesToInt(app_datas, 32 + ii * 16 + 8);
                bin_file.check_sum = Message.bytesToInt(app_datas, 32 + ii * 16 + 12);

                // An entry with a size of zero or less keeps a null data array.
                if (bin_file.size > 0) {
                    // Only the low 24 bits of the address are a file offset, so 0x08001000 reads
                    // from offset 0x1000. The bound is written as size > app_size - data_start, so
                    // start plus size cannot overflow.
                    int data_start = bin_file.addr&0x00ffffff;
                    if (data_start > app_size || bin_file.size > app_size - data_start) {
                        return -1;
                    }
                    bin_file.data = Arrays.copyOfRange(app_datas, data_start, data_start + bin_file.size);
                }
                bin_files[ii] = bin_file;
            }
        }catch(Exception e){
            return -1;
        }

        ArrayList<Byte> build_date_datas = new ArrayList<>();
        // The build date runs from the masked address to the first zero byte or the end of the
        // image. It is made into a String with the platform default charset.
        int ii = build_date_addr&0x00ffffff;
        if (ii >= app_size){
            return -1;
        }
        while(ii < app_size && app_datas[ii] != 0){
            build_date_datas.add(app_datas[ii]);
            ii++;
        }
        build_date = new String(Message.toPrimitives(build_date_datas));
        build_date_datas.clear();

        // The same list, cleared above, collects the build time in the same way.
        ii = build_time_addr&0x00ffffff;
        if (ii >= app_size){
            return -1;
        }
        while(ii < app_size && app_datas[ii] != 0){
            build_date_datas.add(app_datas[ii]);
            ii++;
        }
        build_time = new String(Message.toPrimitives(build_date_datas));
        return 0;
    }
    public int try_decode(String pkg_path){
        FileInputStream fis = null;
        byte[]  odt_buff;

        try{
            fis = new FileInputStream(pkg_path);
            File odt = new File(pkg_path);
            // The buffer is sized from the file length and filled with one read; any exception
            // during this gives -1.
            odt_buff = new byte[(int) odt.length()];
            fis.read(odt_buff);
            fis.close();
        }catch(Exception e){
            return -1;
        }

        return try_decode(odt_buff);
    }
    public int try_decode(InputStream is){
        ArrayList<Byte> odt_datas = new ArrayList<>();
        try{
            // The stream is read to its end in 512-byte chunks. Each byte is boxed into the list,
            // then the list is unboxed into one array for the byte-array decoder.
            byte[] raw = new byte[512];
            int readLens;

            while((readLens = is.read(raw)) != -1){
                for (int ii=0; ii<readLens; ii++) {
                    odt_datas.add(raw[ii]);
                }
            }
        }catch(Exception e){
            return -1;
        }

        return try_decode(Message.toPrimitives(odt_datas));
    }
}
