/*
 * Round-trips frames through Message. One instance builds a frame with msg_create and serializes
 * it with msg_to_array, and a second rebuilds it from single bytes passed to msg_recv_handler. The
 * tests check command, length and body over several body sizes. They also check that a receiver
 * that rejected a corrupted frame still completes the next intact one.
 */
package com.pelmeVo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageTest {

    /** Feeds frame byte by byte; true when the last byte completes a frame. */
    private static boolean receive(Message receiver, byte[] frame) {
        for (int i = 0; i < frame.length; i++) {
            if (receiver.msg_recv_handler(frame[i])) {
                // A frame that reports completion before its final byte fails here.
                assertEquals("completed at the last byte", frame.length - 1, i);
                return true;
            }
        }
        return false;
    }

    @Test
    public void framesOfEveryLengthAreReceivedWhole() {
        // The sizes sit on either side of 128 and 256, where a length no longer fits in one signed
        // or unsigned byte. Zero covers the empty body.
        for (int length : new int[]{0, 1, 127, 128, 200, 256}) {
            byte[] body = new byte[length];
            for (int i = 0; i < length; i++) {
                // i * 7 wraps when cast to byte: i = 20 gives 140, stored as -116, so bodies also
                // carry negative bytes.
                body[i] = (byte) (i * 7);
            }
            Message sent = new Message();
            sent.msg_create((short) 0x01A1, (byte) 3, (byte) 1, body);
            Message received = new Message();

            assertTrue("length " + length, receive(received, sent.msg_to_array()));
            assertEquals((short) 0x01A1, received.msg_head.cmd);
            assertEquals(length, received.msg_head.length & 0xffff);
            if (length > 0) {
                assertArrayEquals(body, received.msg_body.content);
            }
        }
    }

    @Test
    public void corruptFrameIsRejectedAndTheNextOneFound() {
        Message sent = new Message();
        sent.msg_create(Message.MSG_CMD_WRITE_FLASH_DATA, (byte) 0, (byte) 0, new byte[]{1, 2, 3});
        byte[] frame = sent.msg_to_array();
        byte[] corrupt = frame.clone();
        // Only the low bit of byte 15 is flipped, and that alone must stop the frame from
        // completing.
        corrupt[15] ^= 0x01;
        Message received = new Message();

        assertFalse(receive(received, corrupt));
        // The same receiver is reused, so its state after the rejection must still accept a good
        // frame.
        assertTrue(receive(received, frame));
    }
}
