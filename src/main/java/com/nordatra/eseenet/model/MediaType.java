/*
 * Mutable holder pairing a frame byte buffer with three public integer fields.
 */
package com.nordatra.eseenet.model;

public class MediaType {
    public byte[] frame_buffer;
    public int frame_type;
    public int texture;
    public int conptr;
    public void setBuffer(byte[] buffer)
    {
        // Keeps the caller's array itself, not a copy.
        this.frame_buffer = buffer;
    }
}
