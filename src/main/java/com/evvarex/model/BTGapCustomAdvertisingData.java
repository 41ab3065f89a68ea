/*
 * Holds the fields of a custom advertisement payload as public values. The constructor stores the
 * given bluetooth_id array itself, so later changes by the caller show through.
 */
package com.evvarex.model;

public class BTGapCustomAdvertisingData {
    public int vendor_id;
    public byte magic;
    public byte[] bluetooth_id;
    public byte flags;
    public byte checksum;

    public BTGapCustomAdvertisingData(int vendor_id, byte magic, byte[] bluetooth_id, byte flags, byte checksum) {
        this.vendor_id = vendor_id;
        this.magic = magic;
        this.bluetooth_id = bluetooth_id;
        this.flags = flags;
        this.checksum = checksum;
    }
}
