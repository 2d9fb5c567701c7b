/*
 * Encodes and decodes framed binary messages. A frame is a 14-byte little-endian header (magic,
 * command, sequence, flag, body length, header CRC32), optionally followed by a body and its own
 * CRC32. To send, msg_create fills msg_head and msg_body and computes both checksums, then
 * msg_to_array serializes them. To receive, bytes are fed one at a time to msg_recv_handler, a
 * state machine that writes into the same msg_head and msg_body. It returns true when a frame with
 * valid checksums is complete, so receiving overwrites whatever msg_create had set.
 */
package com.pelmeVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

public class Message {
    /**
     * Written and matched on the wire least significant byte first.
     */
    public final int msg_magic=0x58585542;

    public static final short msg_cmd_type_req=(short) 0x0100;
    public static final short msg_cmd_type_rsp=(short) 0x0200;
    public static final short msg_cmd_type_ntf=(short) 0x0300;


    //message command handshake
    public static final short MSG_CMD_HANDSHAKE	=(short) 0x0010;
    //message command flash
    public static final short MSG_CMD_SET_FLASH_WRITE_AREA	=(short) 0x0020;
    public static final short MSG_CMD_WRITE_FLASH_DATA	=(short) 0x0021;
    public static final short MSG_CMD_SET_FLASH_READ_AREA	=(short) 0x0022;
    public static final short MSG_CMD_READ_FLASH_DATA	=(short) 0x0023;
    public static final short MSG_CMD_END_AND_REBOOT	=(short) 0x0024;
    public static final short MSG_CMD_READ_FLASH_ID	=(short) 0x0025;
    public static final short MSG_CMD_READ_FLASH_SR	=(short) 0x0026;
    public static final short MSG_CMD_WRITE_FLASH_SR	=(short) 0x0027;
    //message command RAM read or write
    public static final short MSG_CMD_SET_RAM_WRITE_AREA	=(short) 0x0028;
    public static final short MSG_CMD_WRITE_RAM_DATA	=(short) 0x0029;
    public static final short MSG_CMD_SET_RAM_READ_AREA	=(short) 0x002A;
    public static final short MSG_CMD_READ_RAM_DATA	=(short) 0x002B;
    public static final short MSG_CMD_RAM_JUMP	=(short) 0x002C;

    public static final short MSG_CMD_SWITCH_FLASH	 =(short) 0x002f;

    /**
     * Header fields in wire order; crc covers only the first 10 serialized bytes, which is
     * everything before crc itself.
     */
    public class msg_head_type{
        public int magic=0;
        public short cmd=0;
        public byte seq=0;
        public byte flag=0;
        public short length=0;
        public int crc=0;
    }

    /**
     * In a received frame content holds exactly msg_head.length bytes, and crc is the CRC32 of
     * content alone.
     */
    public class msg_body_type{
        public byte[] content=new byte[0];
        public int  crc=0;
    }


    public msg_head_type msg_head;
    public msg_body_type msg_body;

    public Message(){
        this.msg_head = new msg_head_type();
        this.msg_body = new msg_body_type();
    }

    /**
     * Reads four bytes starting at index as a little-endian int; the loop starts from b[index+3],
     * so that byte ends up most significant. For {0x01,0x02,0x03,0x04} at index 0 the result is
     * 0x04030201. The & 0xff stops negative bytes from filling the upper bits, and index+3 must
     * lie inside b.
     */
    public static int bytesToInt(byte[] b, int index) {
        int num=0;
        for(int i=0;i < 4;i++){
            num <<= 8;
            num |= (b[ index+3-i] & 0xff);
        }
        return  num;
    }

    /**
     * Unboxes the list into a new array of the same length; a null element would throw.
     */
    public static byte[] toPrimitives(ArrayList<Byte> oBytes)
    {
        byte[] bytes = new byte[oBytes.size()];

        for(int i = 0; i < oBytes.size(); i++) {
            bytes[i] = oBytes.get(i).byteValue();
        }

        return bytes;
    }

    /**
     * Fills header and body for sending, and body must not be null. The header CRC32 is taken over
     * the serialized header after magic, cmd, seq, flag and length are set, so these must be
     * assigned first. The length field keeps only the low 16 bits of body.length, so it describes
     * bodies of up to 65535 bytes. An empty body leaves msg_body from an earlier use untouched,
     * which msg_to_array skips because the length is 0.
     */
    public void msg_create(short cmd,byte seq,byte flag,byte[] body)
    {
        byte[] msg_head_buf;
        this.msg_head.magic=msg_magic;
        this.msg_head.cmd=cmd;
        this.msg_head.seq=seq;
        this.msg_head.flag=flag;
        this.msg_head.length=(short) body.length;

        CRC32 msg_head_crc=new CRC32();
        msg_head_buf=this.msg_head_to_array();
        // Ten bytes are magic 4, cmd 2, seq 1, flag 1 and length 2; the trailing four hold the old
        // crc and are left out.
        msg_head_crc.update(msg_head_buf,0,10);
        this.msg_head.crc=(int)msg_head_crc.getValue();

        if(this.msg_head.length!=0){
            // Copied so that later changes to the caller's array cannot change the message after
            // its checksum is taken.
            this.msg_body.content= Arrays.copyOf(body,body.length);
            CRC32 msg_body_crc=new CRC32();
            msg_body_crc.update(this.msg_body.content);
            this.msg_body.crc=(int)msg_body_crc.getValue();
        }
    }
    /**
     * Serializes the 14-byte header with multi-byte fields low byte first, e.g. cmd 0x0021 becomes
     * 0x21, 0x00. msg_recv_handler also uses this to recompute the header CRC from the parsed
     * fields.
     */
    public byte[] msg_head_to_array()
    {
        ArrayList<Byte> msg_to_bytes = new ArrayList<Byte>();
        msg_to_bytes.add((byte)this.msg_head.magic);
        msg_to_bytes.add((byte)(this.msg_head.magic>>8));
        msg_to_bytes.add((byte)(this.msg_head.magic>>16));
        msg_to_bytes.add((byte)(this.msg_head.magic>>24));
        msg_to_bytes.add((byte)(this.msg_head.cmd));
        msg_to_bytes.add((byte)(this.msg_head.cmd>>8));
        msg_to_bytes.add(this.msg_head.seq);
        msg_to_bytes.add(this.msg_head.flag);
        msg_to_bytes.add((byte)(this.msg_head.length));
        msg_to_bytes.add((byte)(this.msg_head.length>>8));
        msg_to_bytes.add((byte)(this.msg_head.crc));
        msg_to_bytes.add((byte)(this.msg_head.crc>>8));
        msg_to_bytes.add((byte)(this.msg_head.crc>>16));
        msg_to_bytes.add((byte)(this.msg_head.crc>>24));
        return Message.toPrimitives(msg_to_bytes);
    }
    /**
     * Body bytes followed by the body CRC32 low byte first, so the result is content.length + 4
     * bytes long.
     */
    public byte[] msg_body_to_array()
    {
        ArrayList<Byte> msg_to_bytes = new ArrayList<Byte>();
        for (int k=0;k<this.msg_body.content.length;k++){
            msg_to_bytes.add(this.msg_body.content[k]);
        }
        msg_to_bytes.add((byte)(this.msg_body.crc));
        msg_to_bytes.add((byte)(this.msg_body.crc>>8));
        msg_to_bytes.add((byte)(this.msg_body.crc>>16));
        msg_to_bytes.add((byte)(this.msg_body.crc>>24));
        return  Message.toPrimitives(msg_to_bytes);

    }
    /**
     * Full frame: 14 header bytes, plus content.length + 4 body bytes when the header length is
     * nonzero. A zero length sends the header alone, which matches the receiver finishing right
     * after the header CRC in that case.
     */
    public byte[] msg_to_array(){
        ArrayList<Byte> msg_to_bytes = new ArrayList<Byte>();
        byte[] bytes = this.msg_head_to_array();
        for (int k=0;k<bytes.length;k++){
            msg_to_bytes.add(bytes[k]);
        }
        if(this.msg_head.length!=0){
            bytes = this.msg_body_to_array();
            for (int k=0;k<bytes.length;k++){
                msg_to_bytes.add(bytes[k]);
            }
        }

        return Message.toPrimitives(msg_to_bytes);
    }

    /**
     * Parser states in the order a frame's fields arrive. msg_step holds the current state, and
     * msg_field_offset counts the bytes already taken within a multi-byte field or within content.
     */
    final int msg_step_magic=0;
    final int msg_step_cmd=1;
    final int msg_step_seq=2;
    final int msg_step_flag=3;
    final int msg_step_length=4;
    final int msg_step_head_crc=5;
    final int msg_step_content=6;
    final int msg_step_body_crc=7;
    private int msg_step=0;
    private int msg_field_offset=0;

    /**
     * Drops any partly received frame so that the next byte is tested as the first magic byte.
     */
    public void msg_recv_init(){
        this.msg_step=msg_step_magic;
        this.msg_field_offset=0;
    }

    /**
     * Consumes one received byte and advances the parser. It returns true only on the byte that
     * completes a frame with matching checksums, and msg_head and msg_body keep that frame until
     * more bytes are fed. When a byte breaks the expected sequence, b_continue loops to feed that
     * same byte to the magic state, so a frame starting there is not lost.
     */
    public boolean msg_recv_handler(byte msg_char )
    {
        CRC32 crc = new CRC32();
        boolean b_state=false;
        boolean b_continue=false;
        do{
            b_continue=false;
            switch (this.msg_step)
            {
                case msg_step_magic:
                    // on a mismatch the same byte is checked again as the first magic byte
                    if(this.msg_field_offset==0){
                        if(msg_char==(byte)msg_magic){
                            this.msg_field_offset++;
                        }
                    }else if(this.msg_field_offset==1){
                        if(msg_char==(byte)(msg_magic>>8)){
                            this.msg_field_offset++;
                        }
                        else{
                            this.msg_field_offset=0;
                            b_continue=true;
                        }
                    }else if(this.msg_field_offset==2){
                        if(msg_char==(byte)(msg_magic>>16)){
                            this.msg_field_offset++;
                        }
                        else{
                            this.msg_field_offset=0;
                            b_continue=true;
                        }
                    }else if(this.msg_field_offset==3){
                        if(msg_char==(byte)(msg_magic>>24)){
                            this.msg_field_offset=0;
                            // Full magic seen: the header fields are cleared because the cmd,
                            // length and crc steps build on the previous value, crc by adding
                            // bytes into it.
                            this.msg_head.magic=msg_magic;
                            this.msg_head.cmd=0;
                            this.msg_head.seq=0;
                            this.msg_head.flag=0;
                            this.msg_head.length=0;
                            this.msg_head.crc=0;

                            this.msg_step=msg_step_cmd;
                        }
                        else{
                            this.msg_field_offset=0;
                            b_continue=true;
                        }
                    }
                    break;
                case msg_step_cmd:
                    if(this.msg_field_offset==0){
                        // The & 0xff stops a negative byte from setting the high bits before the
                        // second byte is ORed in.
                        this.msg_head.cmd=(short)(msg_char & 0xff);
                        this.msg_field_offset++;
                    }else if(this.msg_field_offset==1){
                        // The shift sign-extends a negative byte, but the cast to short keeps only
                        // the low 16 bits; bytes 0x21 then 0x80 give cmd 0x8021.
                        this.msg_head.cmd|=(short) (msg_char<<8);
                        this.msg_field_offset=0;
                        this.msg_step=msg_step_seq;
                    }
                    break;
                case msg_step_seq:
                    this.msg_head.seq=msg_char;
                    this.msg_step=msg_step_flag;
                    break;
                case msg_step_flag:
                    this.msg_head.flag=msg_char;
                    this.msg_step=msg_step_length;
                    break;
                case msg_step_length:
                    if(this.msg_field_offset==0){
                        this.msg_head.length=(short)(msg_char & 0xff);
                        this.msg_field_offset++;
                    }else if(this.msg_field_offset==1){
                        // Same assembly as cmd. A length above 0x7fff is negative as a short and
                        // is read back as unsigned with & 0xffff further on.
                        this.msg_head.length|=(short)(msg_char<<8);
                        this.msg_field_offset=0;
                        this.msg_step=msg_step_head_crc;
                    }
                    break;
                case msg_step_head_crc:
                    // Adds byte k at bit 8*k. A negative byte sign-extends into the higher bits,
                    // so the masks after bytes 0 to 2 clear everything above the bytes received so
                    // far; the fourth byte fills the top 8 bits and needs no mask. For example,
                    // bytes 0x01, 0xFF give 0x01, then 0x01 + 0xFFFFFF00 masked to 0xFF01.
                    this.msg_head.crc+=msg_char<<this.msg_field_offset*8;
                    switch (this.msg_field_offset)
                    {
                        case 0:
                            this.msg_head.crc&=0xff;
                            break;
                        case 1:
                            this.msg_head.crc&=0xffff;
                            break;
                        case 2:
                            this.msg_head.crc&=0xffffff;
                            break;
                    }
                    this.msg_field_offset++;
                    if(this.msg_field_offset>=4){
                        this.msg_field_offset=0;

                        byte[] msg_head_buf;
                        // The header is rebuilt from the parsed fields and its first 10 bytes are
                        // checksummed again, the same span that msg_create covered.
                        msg_head_buf = this.msg_head_to_array();

                        crc.update(msg_head_buf,0,10);

                        if((int)crc.getValue()==this.msg_head.crc){

                            crc.reset();
                            // A zero-length frame ends here, with no body or body CRC expected.
                            if(this.msg_head.length==0){
                                b_state=true;
                                this.msg_step=msg_step_magic;
                            }
                            else{
                                // The length is read as unsigned, so 0x8000 gives a 32768-byte
                                // buffer rather than a negative size.
                                this.msg_body.content=new byte[this.msg_head.length & 0xffff];
                                this.msg_body.crc=0;
                                this.msg_step=msg_step_content;
                            }

                        }
                        else{
                            // On a bad header CRC the frame is dropped and this last CRC byte is
                            // rechecked as a possible start of magic.
                            this.msg_step=msg_step_magic;
                            b_continue=true;
                        }
                    }
                    break;
                case msg_step_content:
                    // Bytes go straight into the buffer sized from the header, and the state
                    // changes once that many bytes are stored.
                    this.msg_body.content[this.msg_field_offset++]=msg_char;
                    if(this.msg_field_offset>=(this.msg_head.length & 0xffff)){
                        this.msg_field_offset=0;
                        this.msg_step=msg_step_body_crc;
                    }
                    break;
                case msg_step_body_crc:
                    // Same byte-by-byte assembly and masking as the header CRC; the OR relies on
                    // msg_body.crc having been zeroed when the buffer was allocated.
                    this.msg_body.crc|=msg_char<<this.msg_field_offset*8;
                    switch (this.msg_field_offset)
                    {
                        case 0:
                            this.msg_body.crc&=0xff;
                            break;
                        case 1:
                            this.msg_body.crc&=0xffff;
                            break;
                        case 2:
                            this.msg_body.crc&=0xffffff;
                            break;
                    }
                    this.msg_field_offset++;
                    if(this.msg_field_offset>=4){
                        this.msg_field_offset=0;

                        crc.update(this.msg_body.content);

                        // The CRC32 made at the top of this call is still empty here, so it covers
                        // only the content. Match or not, the parser returns to the magic state,
                        // and on a mismatch the last byte is rechecked as a start of magic.
                        if((int)crc.getValue()==this.msg_body.crc){
                            b_state=true;
                        }
                        else{
                            b_continue=true;
                        }
                        this.msg_step=msg_step_magic;
                    }
                    break;
                // Unknown state: go back to hunting for magic without reprocessing this byte.
                default:
                    this.msg_step=msg_step_magic;
            }
        }while (b_continue);

        return  b_state;
    }

    /**
     * Inverse of bytesToInt, little-endian: 0x04030201 gives {0x01,0x02,0x03,0x04}.
     */
    public static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);//将n的低位放在字节数组的第一个元素
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }
}
