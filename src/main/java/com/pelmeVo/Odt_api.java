/*
 * Drives a USB bulk-transfer update protocol for an attached device. odt_init picks the endpoints
 * and claims the interface. Every other call then uses the shared mUsbDevice, mUsbDevConn,
 * outEndPoint and inEndPoint, so odt_init must run first. Each odt_cmd_ method builds a Message
 * with a 0x1xx command, sends it through odt_transmit, and accepts only a reply whose command is
 * that value plus 0x100. update decodes an image, patches its flag and checksums, then writes the
 * first non-empty sub-file between a set-write-area call and an end-and-reboot call, while
 * getVersion, getChipId, toUpdateState and getFlash252kbData exchange raw 64-byte packets without
 * Message framing.
 */
package com.pelmeVo;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import com.melvelin.uniplugin_btnotify.UsbHidDeviceManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class Odt_api {
    /**
     * Error kinds named after libusb's codes; as a Java enum their ordinals run from 0 to 13 in
     * declared order and do not carry libusb's numeric values.
     */
    enum libusb_error {
        LIBUSB_SUCCESS,
        LIBUSB_ERROR_IO,
        LIBUSB_ERROR_INVALID_PARAM,
        LIBUSB_ERROR_ACCESS,
        LIBUSB_ERROR_NO_DEVICE,
        LIBUSB_ERROR_NOT_FOUND,
        LIBUSB_ERROR_BUSY,
        LIBUSB_ERROR_TIMEOUT,
        LIBUSB_ERROR_OVERFLOW,
        LIBUSB_ERROR_PIPE,
        LIBUSB_ERROR_INTERRUPTED,
        LIBUSB_ERROR_NO_MEM,
        LIBUSB_ERROR_NOT_SUPPORTED,
        LIBUSB_ERROR_OTHER,
    }

    /**
     * Progress callback; the constructor sets it to null and update replaces it with its argument
     * before any flash write reports progress.
     */
    private UsbHidDeviceManager.XOtaThread mOtaThread;

    static Odt_api odt_api;
    /**
     * Lazily creates one shared instance on the first call and returns it afterwards; the
     * constructor stays public, so separate instances can still be made with new.
     */
    public static Odt_api getInstance(){
        if (odt_api == null) {
            odt_api = new Odt_api();
        }
        return odt_api;
    }

    /**
     * Every framed transfer in odt_transmit, outgoing or incoming, is exactly this many bytes.
     */
    private final int usb_pack_size = 512;
    /**
     * Passed as the sequence byte to every msg_create call; no method here changes it, so each
     * request carries 0.
     */
    private byte msg_seq = 0;   //消息序列号
    private UsbDevice mUsbDevice = null;
    private UsbDeviceConnection mUsbDevConn = null;
    UsbEndpoint outEndPoint = null, inEndPoint = null;

    public Odt_api(){
        mOtaThread = null;
    }


    /**
     * Returns early when called again with the same device and connection objects, so endpoints
     * are found and the interface claimed only once per pair.
     */
    public void odt_init(UsbDevice usb_device, UsbDeviceConnection usb_device_conn) {  //初始化hid设备端点
        if (usb_device == mUsbDevice && usb_device_conn == mUsbDevConn) {
            return;
        }
        UsbInterface usbInterface = null;
        // Cleared first so a device without a matching endpoint leaves both null rather than
        // keeping the previous device's endpoints.
        outEndPoint = inEndPoint =null;
        mUsbDevice = usb_device;
        mUsbDevConn = usb_device_conn;
        // With no configuration the search is skipped and both endpoints stay null.
        if (mUsbDevice.getConfigurationCount() > 0) {
            UsbConfiguration mConfiguration = mUsbDevice.getConfiguration(0);
            // Interfaces are scanned from the highest index down, so when several qualify the
            // last-declared one is used.
            for (int i = mConfiguration.getInterfaceCount() - 1; i >= 0; i--) {  //遍历接口个数
                usbInterface = mConfiguration.getInterface(i);
                int endPointCount = usbInterface.getEndpointCount();
                if (endPointCount > 1) {                                   //从接口开始找端点
                    for (int j = 0; j < endPointCount; j++) {                //遍历端点
                        UsbEndpoint ep = usbInterface.getEndpoint(j);
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT &&
                                (ep.getMaxPacketSize() == 512 ||
                                        ep.getMaxPacketSize() == 64)) {
                            outEndPoint = ep;
                            // The IN endpoint is taken as the other of indexes 0 and 1: an OUT
                            // endpoint at index 0 pairs with index 1 and one at index 1 pairs with
                            // index 0.
                            inEndPoint = usbInterface.getEndpoint((j + 1) % 2);
                            break;                          //找到满足条件的第一个传出端点
                        }
                    }
                }
                if (outEndPoint != null) break;                //找到接口也找到端点,就退出
            }
        }
        // usbInterface still holds the last interface tried even when nothing matched, so the
        // claim also requires outEndPoint; passing true asks Android to detach any kernel driver
        // holding the interface.
        if (usbInterface != null && outEndPoint != null) {
            mUsbDevConn.claimInterface(usbInterface, true);
        }
    }

    //把请求发给设备并等待回复
    private int odt_transmit(Message req/*请求*/, Message rsp/*回复*/, int timeout) {
        boolean isGot = false;
        byte[] data = req.msg_to_array();
        try {
            int data_size = data.length;
            int index = 0;      //send usb data start index
            int send_once;
            byte[] usb_data = new byte[usb_pack_size];
            // Example: a 700-byte request goes out as two transfers, bytes 0–511, then bytes
            // 512–699 followed by 324 zero bytes, because each transfer is always 512 bytes long.
            while (data_size > 0) {                     //byte[]数据直接发送给bulkTransfer
                if (data_size > usb_pack_size) {
                    send_once = usb_pack_size;
                } else {
                    send_once = data_size;
                }
                int i;
                for (i = 0; i < send_once; i++) {
                    usb_data[i] = data[index + i];
                }
                // Zero-fills the tail so a short last chunk never carries bytes left over from the
                // previous chunk.
                for (; i < usb_pack_size; i++) {        //清空后面剩余的空间
                    usb_data[i] = 0;
                }
                int res = mUsbDevConn.bulkTransfer(outEndPoint, usb_data, usb_pack_size, 1000);
                if (res < usb_pack_size) {              //数据一次发不完就失败
                    return -1;
                }
                data_size -= send_once;
                index += send_once;
            }
            // The deadline is checked only after each read, and each read may block up to 1000 ms,
            // so the loop always reads once and can overrun timeout by up to a second.
            long endTime = System.currentTimeMillis() + timeout;
            do {
                byte[] usb_recv_data = new byte[usb_pack_size];
                int res = mUsbDevConn.bulkTransfer(inEndPoint, usb_recv_data, usb_pack_size, 1000);
                if (res <= 0)
                    return -2;
                // All 512 bytes of the buffer are passed to the handler, and the scan stops at the
                // first byte on which it returns true.
                for (int i = 0; i < usb_pack_size; i++) {
                    if (rsp.msg_recv_handler(usb_recv_data[i])) {   //接收handler
                        isGot = true;
                        break;
                    }
                }
            } while ((System.currentTimeMillis() < endTime) && !isGot);  //超时则不在接收直接判断isGot
            if (!isGot) {
                return -3;
            }
            return 0;
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * Appends the reply body's first msg_head.length bytes to chid without clearing it first;
     * returns -1 on a transfer failure or when the reply command is not 0x210.
     */
    public int odt_cmd_handshake(ArrayList<Byte> chid) {
        Message request = new Message();
        Message response = new Message();
        // The request carries an empty body and a flag byte of 0x01, with a short 500 ms reply
        // timeout.
        request.msg_create((short) 0x110, msg_seq, (byte) 0x01/*is verify*/, new byte[]{});
        if (odt_transmit(request, response,500) != 0)
            return -1;
        if (response.msg_head.cmd != 0x210) {
            return -1;
        }
        for (int i = 0; i < response.msg_head.length; i++) {      //保存接收到的handshake数据
            chid.add(response.msg_body.content[i]);
        }
        return 0;
    }

    //flash写之前需要设置flash区域
    public int odt_cmd_set_flash_write_area(int start_address, int length, int block_length/*256*/) {
        Message request = new Message();
        Message response = new Message();
        ArrayList<Byte> data = new ArrayList<Byte>();
        data.add((byte) (start_address & 0xFF));                  //start address.
        data.add((byte) (start_address >> 8 & 0xFF));
        data.add((byte) (start_address >> 16 & 0xFF));
        data.add((byte) (start_address >> 24 & 0xFF));
        data.add((byte) (length & 0xFF));                         //flash length.
        data.add((byte) (length >> 8 & 0xFF));
        data.add((byte) (length >> 16 & 0xFF));
        data.add((byte) (length >> 24 & 0xFF));
        data.add((byte) (block_length & 0xFF));                 //size of otime package
        data.add((byte) (block_length >> 8 & 0xFF));
        data.add((byte) (block_length >> 16 & 0xFF));
        data.add((byte) (block_length >> 24 & 0xFF));
        data.add((byte) 0);
        data.add((byte) 0);
        data.add((byte) 0);
        data.add((byte) 0);
        request.msg_create((short) 0x120, msg_seq, (byte) 0, Message.toPrimitives(data));
        // Allows 100 ms per full 4 KiB of length on top of 500 ms. Example: length 0x40000 gives
        // 0x40000 / 0x1000 = 64, so 500 + 6400 = 6900 ms; from 295 × 4096 = 1,208,320 bytes upward
        // the 30000 ms cap applies.
        int timeout = 500 + length / 0x1000 * 100;
        if (timeout >= 30000) timeout = 30000;
        if (odt_transmit(request, response, timeout) != 0) {
            return -1;
        }
        if (response.msg_head.cmd != 0x220) {
            return -1;
        }
        return 0;
    }

    //把bin文件写入flash
    public int odt_cmd_write_flash_data(byte[] data) {
        Message request = new Message();
        Message response = new Message();
        request.msg_create((short) 0x121, msg_seq, (byte) 0, data);
        if (odt_transmit(request, response, 1000) != 0) {
            return -1;
        }
        if (response.msg_head.cmd != 0x221) {
            return -1;
        }
        if (response.msg_body.content[0] != 0) {
            return -1;
        }
        return 0;
    }

    //flash读之前要设置flash域
    public int odt_cmd_set_flash_read_area(int start_addr, int length, int block_length) {
        Message request = new Message();
        Message response = new Message();
        ArrayList<Byte> data = new ArrayList<Byte>();
        data.add((byte) (start_addr & 0xFF));                   //start addr
        data.add((byte) (start_addr >> 8 & 0xFF));
        data.add((byte) (start_addr >> 16 & 0xFF));
        data.add((byte) (start_addr >> 24 & 0xFF));
        data.add((byte) (length & 0xFF));                     //length
        data.add((byte) (length >> 8 & 0xFF));
        data.add((byte) (length >> 16 & 0xFF));
        data.add((byte) (length >> 24 & 0xFF));
        data.add((byte) (block_length & 0xFF));                  //package size
        data.add((byte) (block_length >> 8 & 0xFF));
        data.add((byte) (block_length >> 16 & 0xFF));
        data.add((byte) (block_length >> 24 & 0xFF));
        data.add((byte) 0);
        data.add((byte) 0);
        data.add((byte) 0);
        data.add((byte) 0);
        request.msg_create((short) 0x122, msg_seq, (byte) 0, Message.toPrimitives(data));
        if (odt_transmit(request, response, 1000) != 0) {
            return -1;
        }
        if (response.msg_head.cmd != 0x222) {
            return -1;
        }
        return 0;
    }

    //读flash写入data
    public  int odt_cmd_read_flash_data(ArrayList<Byte> read_buffer) {
        read_buffer.clear();
        Message request = new Message();
        Message response = new Message();
        request.msg_create((short) 0x0123, msg_seq, (byte) 0, new byte[]{});
        if (odt_transmit(request, response, 1000) != 0) {
            return -1;
        }
        if (response.msg_head.cmd != 0x223) {
            return -1;
        }
        for (int i = 0; i < response.msg_head.length; i++) {       //保存读到的数据
            read_buffer.add(response.msg_body.content[i]);
        }
        return 0;
    }

    //结束重启
    public int odt_cmd_end_and_reboot() {
        Message request = new Message();
        Message response = new Message();
        request.msg_create((short) 0x124, msg_seq, (byte) 0, new byte[]{});
        if (odt_transmit(request, response, 1000) != 0) {
            return -1;
        }
        if (response.msg_head.cmd != 0x224) {
            return -1;
        }
        return 0;
    }

    /**
     * Stores the first four reply body bytes, combined by Message.bytesToInt, in flash_id[0]; the
     * caller supplies an array of at least one element.
     */
    public int odt_cmd_read_flash_id(int[] flash_id) {
        Message reqMsg = new Message();
        Message rspMsg = new Message();
        reqMsg.msg_create((short) 0x125, msg_seq, (byte) 0, new byte[]{});
        if (odt_transmit(reqMsg, rspMsg, 1000) != 0) {
            return -1;
        }
        if (rspMsg.msg_head.cmd != 0x225) {
            return -1;
        }
        flash_id[0] = Message.bytesToInt(rspMsg.msg_body.content, 0);
        return 0;
    }

    /**
     * Same exchange shape as odt_cmd_read_flash_id, using 0x126/0x226 and writing into
     * flash_sr[0].
     */
    public int odt_cmd_read_flash_sr(int[] flash_sr) {
        Message reqMsg = new Message();
        Message rspMsg = new Message();
        reqMsg.msg_create((short) 0x126, msg_seq, (byte) 0, new byte[]{});
        if (odt_transmit(reqMsg, rspMsg, 1000) != 0) {
            return -1;
        }
        if (rspMsg.msg_head.cmd != 0x226) {
            return -1;
        }
        flash_sr[0] = Message.bytesToInt(rspMsg.msg_body.content, 0);
        return 0;
    }

    /**
     * Sends data as four little-endian bytes; example 0x00000102 goes out as 02 01 00 00.
     */
    public int odt_cmd_write_flash_sr(int data) {
        Message reqMsg = new Message();
        Message rspMsg = new Message();
        reqMsg.msg_create((short) 0x127, msg_seq, (byte) 0, new byte[]
                {(byte) (data & 0xFF),
                        (byte) (data >> 8 & 0xFF),
                        (byte) (data >> 16 & 0xFF),
                        (byte) (data >> 24 & 0xFF),});
        if (odt_transmit(reqMsg, rspMsg, 1000) != 0) {
            return -1;
        }
        if (rspMsg.msg_head.cmd != 0x227) {
            return -1;
        }
        return 0;
    }

    /**
     * RAM counterpart of the flash write-area command: the same 16-byte layout under 0x128, with a
     * fixed 1000 ms timeout instead of one scaled by length.
     */
    public int odt_cmd_set_ram_write_area(int start_address, int length, int block_length) {
        Message reqMsg = new Message();
        Message rspMsg = new Message();
        ArrayList<Byte> data = new ArrayList<Byte>();
        data.add((byte) (start_address & 0xFF));                  //start address.
        data.add((byte) (start_address >> 8 & 0xFF));
        data.add((byte) (start_address >> 16 & 0xFF));
        data.add((byte) (start_address >> 24 & 0xFF));
        data.add((byte) (length & 0xFF));                         //flash length.
        data.add((byte) (length >> 8 & 0xFF));
        data.add((byte) (length >> 16 & 0xFF));
        data.add((byte) (length >> 24 & 0xFF));
        data.add((byte) (block_length & 0xFF));                   //package size.
        data.add((byte) (block_length >> 8 & 0xFF));
        data.add((byte) (block_length >> 16 & 0xFF));
        data.add((byte) (block_length >> 24 & 0xFF));
        data.add((byte) 0);                                     // reserve.
        data.add((byte) 0);                                     // reserve.
        data.add((byte) 0);                                     // reserve.
        data.add((byte) 0);                                     // reserve.
        reqMsg.msg_create((short) 0x128, msg_seq, (byte) 0, Message.toPrimitives(data));
        if (odt_transmit(reqMsg, rspMsg, 1000) != 0) {
            return -1;
        }
        if (rspMsg.msg_head.cmd != 0x228) {
            return -1;
        }
        return 0;
    }

    /**
     * Sends the block under 0x129; unlike the flash write it checks only the reply command, not a
     * status byte in the body.
     */
    public int odt_cmd_write_ram_data(byte[] data) {
        Message reqMsg = new Message();
        Message rspMsg = new Message();
        reqMsg.msg_create((short) 0x129, msg_seq, (byte) 0, data);
        if (odt_transmit(reqMsg, rspMsg, 1000) != 0) {
            return -1;
        }
        if (rspMsg.msg_head.cmd != 0x229) {
            return -1;
        }
        return 0;
    }

    /**
     * RAM counterpart of odt_cmd_set_flash_read_area, using 0x12a/0x22a.
     */
    public int odt_cmd_set_ram_read_area(int start_addr, int length, int block_length) {
        Message reqMsg = new Message();
        Message rspMsg = new Message();
        ArrayList<Byte> data = new ArrayList<Byte>();
        data.add((byte) (start_addr & 0xFF));                   //start addr
        data.add((byte) (start_addr >> 8 & 0xFF));
        data.add((byte) (start_addr >> 16 & 0xFF));
        data.add((byte) (start_addr >> 24 & 0xFF));
        data.add((byte) (length & 0xFF));                     //length
        data.add((byte) (length >> 8 & 0xFF));
        data.add((byte) (length >> 16 & 0xFF));
        data.add((byte) (length >> 24 & 0xFF));
        data.add((byte) (block_length & 0xFF));                  //package size
        data.add((byte) (block_length >> 8 & 0xFF));
        data.add((byte) (block_length >> 16 & 0xFF));
        data.add((byte) (block_length >> 24 & 0xFF));
        data.add((byte) 0);  //reserve
        data.add((byte) 0);  //reserve
        data.add((byte) 0);  //reserve
        data.add((byte) 0);  //reserve
        reqMsg.msg_create((short) 0x12a, msg_seq, (byte) 0, Message.toPrimitives(data));
        if (odt_transmit(reqMsg, rspMsg, 1000) != 0) {
            return -1;
        }
        if (rspMsg.msg_head.cmd != 0x22a) {
            return -1;
        }
        return 0;
    }

    public int odt_cmd_read_ram_data(byte[] read_buffer) {
        Message reqMsg = new Message();
        Message rspMsg = new Message();
        reqMsg.msg_create((short) 0x12b, msg_seq, (byte) 0, new byte[]{});
        if (odt_transmit(reqMsg, rspMsg, 1000) != 0) {
            return -1;
        }
        if (rspMsg.msg_head.cmd != 0x22b) {
            return -1;
        }
        // Copies the smaller of the reply length and the buffer size, so a longer reply is cut to
        // fit and a shorter one leaves the buffer's tail unchanged.
        System.arraycopy(rspMsg.msg_body.content, 0, read_buffer, 0, Math.min(rspMsg.msg_head.length, read_buffer.length));
        return 0;
    }

    //跳转到RAM地址运行
    public int odt_cmd_ram_jump(int run_address) {
        Message reqMsg = new Message();
        Message rspMsg = new Message();
        reqMsg.msg_create((short) 0x12c, msg_seq, (byte) 0, new byte[]{
                (byte) (run_address & 0xFF),
                (byte) (run_address >> 8 & 0xFF),
                (byte) (run_address >> 16 & 0xFF),
                (byte) (run_address >> 24 & 0xFF)
        });
        if (odt_transmit(reqMsg, rspMsg, 1000) != 0) {
            return -1;
        }
        if (rspMsg.msg_head.cmd != 0x22c) {
            return -1;
        }
        return 0;
    }

    /**
     * Returns a new array holding a's bytes followed by b's; used to form the switch-flash body.
     */
    public static byte[] mergeByteArray(byte[] a, byte[] b) {
        byte[] merged = new byte[a.length + b.length];
        System.arraycopy(a, 0, merged, 0, a.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }

    public int odt_cmd_switch_flash(byte[] size, byte[] offset) {
        Message reqMsg = new Message();
        Message rspMsg = new Message();
        // The body is size followed directly by offset, with no length prefix for either, so the
        // device must know their widths.
        reqMsg.msg_create((short) 0x12f, msg_seq, (byte) 0, mergeByteArray(size, offset));
        if (odt_transmit(reqMsg, rspMsg, 1000) != 0) {
            return -1;
        }
        if (rspMsg.msg_head.cmd != 0x22f) {
            return -1;
        }
        return 0;
    }

    //按256字节分块读flash
    private int odt_read_flash(int start_address, int length, int block_length, ArrayList<Byte> buffer/*out*/) {
        buffer.clear();
        if (odt_cmd_set_flash_read_area(start_address, length, 256) != 0) {
            return -1;
        }
        int count = (length + 256 - 1) / 256;
        for (int i = 0; i < count; i++) {
            ArrayList<Byte> flash_buffer = new ArrayList<>();
            if (odt_cmd_read_flash_data(flash_buffer) != 0) {
                return -1;
            }
            for (int j = 0; j < flash_buffer.size(); j++) {
                buffer.add(flash_buffer.get(j));
            }
        }
        if (buffer.size() != length) {
            return -1;
        }
        return 0;
    }

    /**
     * Reads a 64-byte header at 0x48000000, checks two fields, then follows two addresses in it to
     * NUL-terminated date and time strings and parses "date time" with Date.parse. Returns
     * milliseconds since the epoch, or -1 on any read, check or parse failure.
     */
    public long getCompiledTime() {
        int file_start_addr = 0x48000000;
        ArrayList<Byte> file_header = new ArrayList<>();
        if (odt_read_flash(file_start_addr, 64, 256, file_header) != 0) {
            return -1;
        }
        // The header fields are 4-byte values at offsets 4 (checked against a fixed constant), 12
        // (flag), 20 (date string address) and 24 (time string address).
        int tag_magic = Message.bytesToInt(Message.toPrimitives(file_header), 4);
        int user_flag = Message.bytesToInt(Message.toPrimitives(file_header), 12) ;
        if (tag_magic != 0x40565053) {
            return -1;
        }
        // Only the top three bytes of the flag are compared; its lowest byte may hold any value,
        // which fits update replacing that byte with 0x41.
        if ((user_flag & 0xFFFFFF00) != 0x4F414D00) {
            return -1;
        }
        int addr_date = Message.bytesToInt(Message.toPrimitives(file_header), 20);
        int addr_time = Message.bytesToInt(Message.toPrimitives(file_header), 24);
        ArrayList<Byte> t_buf = new ArrayList<>();
        if (odt_read_flash(addr_date, 64, 256, t_buf) != 0) {
            return -1;
        }
        ArrayList<Byte> date_bytes = new ArrayList<>();
        // Copies bytes up to, not including, the first zero; if no zero appears, all 64 bytes are
        // kept.
        for (int i = 0; i < t_buf.size(); i++) {
            if (t_buf.get(i) == 0) {
                break;
            }
            date_bytes.add(t_buf.get(i));
        }
        // t_buf is reused safely because odt_read_flash clears its output buffer before filling
        // it.
        if (odt_read_flash(addr_time, 64, 256, t_buf) != 0) {
            return -1;
        }
        ArrayList<Byte> time_bytes = new ArrayList<>();
        for (int i = 0; i < t_buf.size(); i++) {
            if (t_buf.get(i) == 0) {
                break;
            }
            time_bytes.add(t_buf.get(i));
        }
        try {
            String s_time = new String(Message.toPrimitives(time_bytes), "UTF-8");
            String s_date = new String(Message.toPrimitives(date_bytes), "UTF-8");
            String total = String.format("%s %s", s_date, s_time);
            // Date.parse is the deprecated java.util.Date parser; text it cannot read raises
            // IllegalArgumentException, which the catch turns into -1.
            return Date.parse(total);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Writes a raw 64-byte request with three set header bytes and reads the reply into the same
     * array; the version text starts at byte 4 and ends at the first zero byte or at the received
     * length. Returns null if either transfer fails.
     */
    public String getVersion() {
        byte[] usb_data = new byte[64];
        usb_data[0] = (byte) 0x4B;
        usb_data[1] = (byte) 0x80;
        usb_data[2] = (byte) 0x0C;
        int res = mUsbDevConn.bulkTransfer(outEndPoint, usb_data, 64, 100);
        if (res < 0) {
            return null;
        }
        res = mUsbDevConn.bulkTransfer(inEndPoint, usb_data, 64, 100);
        if (res < 0) {
            return null;
        }

        int ver_length = 4;
        ArrayList<Byte> ver_rsp_data = new ArrayList<>();
        // If the reply is 4 bytes or fewer this loop adds nothing and an empty string is returned.
        for (int i = ver_length; i < res; i++) {
            if (usb_data[i] == 0) {
                break;
            }
            ver_rsp_data.add(usb_data[i]);
        }
        try {
            return new String(Message.toPrimitives(ver_rsp_data), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns one checksum per sub-file: entry i for i ≥ 1 is the sum of that file's bytes read as
     * unsigned values (0 when its data is null), and entry 0 is the unsigned byte sum of file 0's
     * data after those checksums are written into it.
     */
    private int[]
    calcu_resource_checksum(Spv_app spv_app) {
        int[] resource_checksums = new int[spv_app.num_of_bin_files];

        for (int i = 1; i < spv_app.num_of_bin_files; i++) {        //计算各个子文件的 checksum；
            resource_checksums[i] = 0;
            if (spv_app.bin_files[i].data == null) {
                continue;
            }
            for (int j = 0; j < spv_app.bin_files[i].data.length; j++) {
                resource_checksums[i] += (spv_app.bin_files[i].data[j] & 0xFF);
            }
        }

        // Works on a copy of file 0's first size bytes, so the decoded Spv_app data itself is not
        // modified here.
        int resource_head_size = spv_app.bin_files[0].size;
        byte[] new_resource_head_data = new byte[resource_head_size];
        for (int i = 0; i < resource_head_size; i++) {
            new_resource_head_data[i] = spv_app.bin_files[0].data[i];
        }

        // The offsets treat file 0's data as a 32-byte block followed by 16-byte entries, with
        // each checksum at bytes 12–15 of its entry. Example: i = 2 writes bytes 76–79; entry 0 is
        // written while still 0.
        for (int i = 0; i < spv_app.num_of_bin_files; i++) {         //把子文件的chksum 放到每个子文件的头里面
            byte[] checksum_byte = Message.intToBytes(resource_checksums[i]);
            for (int j = 0; j < 4; j++) {
                new_resource_head_data[i * 16 + 32 + 12 + j] = checksum_byte[j];
            }
        }
        // Recomputed over the patched copy, so the whole-header checksum includes every sub-file
        // checksum just inserted.
        resource_checksums[0] = 0;                                  //计算出整个文件的 checksum；
        for (int i = 0; i < resource_head_size; i++) {
            resource_checksums[0] += (new_resource_head_data[i] & 0xFF);
        }
        return resource_checksums;
    }

    /**
     * Sends a raw 64-byte request, waits up to 2 s, and returns the four reply bytes at offsets
     * 4–7; null if the write fails or the reply is shorter than 4 bytes.
     */
    public byte[] getChipId() {                  //获取芯片信息
        byte[] usb_data = new byte[64];
        usb_data[0] = (byte) 0x4B;
        usb_data[1] = (byte) 0x80;
        usb_data[2] = (byte) 0x0E;
        usb_data[3] = 0;
        int res = mUsbDevConn.bulkTransfer(outEndPoint, usb_data, 64, 100);
        if (res < 0) {
            return null;
        }
        res = mUsbDevConn.bulkTransfer(inEndPoint, usb_data, 64, 2000);
        if (res < 4) {
            return null;
        }
        byte[] buffer = new byte[4];
        for (int i = 0; i < 4; i++) {
            buffer[i] = usb_data[i + 4];
        }
        return buffer;
    }

    /**
     * Reads the chip id, then sends two raw packets with a 1 s pause between them and reads no
     * reply. Returns -1 if the chip id read fails, the id is not one of the listed values, or
     * either write fails, and 0 otherwise.
     */
    public int toUpdateState() {
        byte[] chip_id_buf = getChipId();
        if (chip_id_buf == null) {
            return -1;
        }
        int chip_id = Message.bytesToInt(chip_id_buf, 0);
        byte[] usb_data = new byte[64];
        usb_data[0] = 0x4B;
        usb_data[1] = (byte) 0x01;
        usb_data[2] = 0x0D;
        usb_data[3] = 0x40;
        usb_data[4] = 0;
        usb_data[5] = (byte) 0xF0;
        // The id selects byte 6: 0x03 for five listed ids and 0x0F for one other; any other id
        // returns -1 before anything is sent.
        if (chip_id == 0x49004080 || chip_id == 0x49014080 || chip_id == 0x49014480 ||
                chip_id == 0x49114480 || chip_id == 0x49214480) {
            usb_data[6] = 0x03;
        } else if (chip_id == 0x49014180) {
            usb_data[6] = 0x0F;
        } else {
            return -1;
        }
        usb_data[7] = 0;
        // Vendor and product ids go out little-endian; example vendor id 0x1234 is sent as 34 12
        // in bytes 8 and 9.
        usb_data[8] = (byte) (mUsbDevice.getVendorId() & 0xff);
        usb_data[9] = (byte) (mUsbDevice.getVendorId() >> 8 & 0xff);
        usb_data[10] = (byte) (mUsbDevice.getProductId() & 0xff);
        usb_data[11] = (byte) (mUsbDevice.getProductId() >> 8 & 0xff);

        int res = mUsbDevConn.bulkTransfer(outEndPoint, usb_data, 64, 100);
        if (res < 0) {
            return -1;
        }
        SystemClock.sleep(1000);
        // The buffer is zeroed before the second packet so only its first three bytes carry
        // values.
        for (int i = 0; i < 64; i++) {
            usb_data[i] = 0;
        }
        usb_data[0] = 0x4B;
        usb_data[1] = (byte) 0x01;
        usb_data[2] = (byte) 0xFF;
        res = mUsbDevConn.bulkTransfer(outEndPoint, usb_data, 64, 100);
        if (res < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Sends the same bytes 2–7 as toUpdateState's first packet, but with byte 1 set to 0x80, and
     * returns the whole 64-byte array once any reply bytes arrive. The reply overwrites the
     * request in place, so positions past a short reply keep the request bytes.
     */
    public byte[] getFlash252kbData() {  //读取flash 252KB数据
        byte[] usb_data = new byte[64];
        usb_data[0] = (byte) 0x4B;
        usb_data[1] = (byte) 0x80;
        usb_data[2] = (byte) 0x0D;
        usb_data[3] = (byte) 0x40;
        usb_data[4] = 0;
        usb_data[5] = (byte) 0xF0;
        usb_data[6] = 0x03;
        usb_data[7] = 0;
        int res = mUsbDevConn.bulkTransfer(outEndPoint, usb_data, 64, 100);
        if (res < 0) {
            return null;
        }
        res = mUsbDevConn.bulkTransfer(inEndPoint, usb_data, 64, 2000);
        if (res > 0) {
            return usb_data;
        }
        return null;
    }

    /**
     * Returns 0 after the image is written and the device acknowledges the end-and-reboot command,
     * and -1 if decoding, any command, or any block write fails.
     */
    public int update(InputStream inputStream, UsbHidDeviceManager.XOtaThread mOtaThread/*回调，用于ota通知进度*/) {
        this.mOtaThread = mOtaThread;
        int ret;
        Spv_app app_for_crc = new Spv_app();
        if (app_for_crc.try_decode(inputStream) != 0) {  //解码升级文件
            return -1;
        }
        // Keeps the upper 24 bits of the decoded flag and sets its low byte to 0x41; example
        // 0x12345678 becomes 0x12345641.
        int user_flag = app_for_crc.user_flag & (~0xFF);
        user_flag = user_flag | 0x41;
        byte[] new_app_datas = new byte[app_for_crc.app_datas.length];
        for (int i = 0; i < app_for_crc.app_datas.length; i++) {
            new_app_datas[i] = app_for_crc.app_datas[i];
        }
        // The patched flag goes into a copy of the raw image at offset 12, and that copy is
        // decoded again so the checksums are computed from the patched bytes.
        byte[] user_flag_bytes = Message.intToBytes(user_flag);
        for (int j = 0; j < 4; j++) {                  //修改设置的flag
            new_app_datas[j + 12] = user_flag_bytes[j];
        }
        Spv_app app = new Spv_app();
        if (app.try_decode(new_app_datas) != 0) {
            return -1;
        }
        int[] crcs = calcu_resource_checksum(app);

        // Writes each checksum at the same 32 + 16·i + 12 offsets used in calcu_resource_checksum,
        // here into the raw image copy.
        for (int i = 0; i < crcs.length; i++) {
            for (int j = 0; j < 4; j++) {
                new_app_datas[i * 16 + 32 + 12 + j] = (Message.intToBytes(crcs[i]))[j];
            }
        }
        // Decoding a third time makes app.bin_files reflect both the new flag and the inserted
        // checksums before anything is written.
        if (app.try_decode(new_app_datas) != 0) {  //用修改后的数据重新解码
            return -1;
        }
        for (int i = 0; i < app.num_of_bin_files; i++) {
            if (app.bin_files[i].size <= 0) {    //跳过空文件
                continue;
            }
            // The write area covers the file's whole data length and is announced once, before any
            // of its block writes.
            ret = odt_cmd_set_flash_write_area(app.bin_files[i].addr, app.bin_files[i].data.length, 256
                    /*write block size*/);
            if (ret != 0)
                return -1;
            int index = 0;
            int progress = 0;

            while (index < app.bin_files[i].data.length) {
                byte[] buffer;
                int end;
                if (app.bin_files[i].data.length - index >= 256/*write block size*/) {//每次最多256字节
                    end = index + 256/*write block size*/;
                } else {
                    end = app.bin_files[i].data.length;
                }
                buffer = Arrays.copyOfRange(app.bin_files[i].data, index, end);
                ret = odt_cmd_write_flash_data(buffer);//向设备写入数据
                if (ret != 0) {
                    return -1;
                }
                // Percent is computed from the end offset and reported only when it changes.
                // Example: a 1000-byte file reports 25, 51, 76 and 100; end * 100 stays within int
                // range only for files under about 21.4 MB.
                int iProgress = (end * 100) / app.bin_files[i].data.length;//按进度实现
                if (progress != iProgress) {
                    progress = iProgress;
                    this.mOtaThread.onOtaProgress(progress);
                }
                index = end;

            }
            break;                              //只写入第一个非空文件
        }
        // Reached after the first non-empty file is written, or directly when every file is empty.
        ret = odt_cmd_end_and_reboot();//重启
        if (ret != 0) {
            return -1;
        }
        return 0;
    }
}
