/*
 * Computes a 16-bit CRC, least significant bit first, with polynomial 0xA001, start value 0xFFFF
 * and no final XOR; an empty array gives 0xFFFF.
 */
package com.fenrorex.ipc.protocol;

public class CRC {
    public static int getCRC16(byte[] bytes) {
        int crc = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;
        int i, j;
        for (i = 0; i < bytes.length; i++) {
            // The mask stops a negative byte from sign-extending into the upper bits.
            crc ^= bytes[i] & 0xff;
            for (j = 0; j < 8; j++) {
                if ((crc & 0x00000001) == 1) {
                    crc >>= 1;
                    crc ^= POLYNOMIAL;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }
}
