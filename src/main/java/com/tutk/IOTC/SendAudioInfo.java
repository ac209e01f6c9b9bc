/*
 * Groups an audio data byte array with an int length field.
 */
package com.tutk.IOTC;

public class SendAudioInfo {
    int dataLength;
    byte[] audioData;
}
