/*
 * Defines the integer command codes for paired request and response I/O-control messages, and
 * builds the fixed-size byte payloads sent with the requests. Each nested Req class has a static
 * parseContent that allocates a zero-filled array of the struct's size. It writes integers at
 * fixed offsets using the 4 bytes from Packet.intToByteArray_Little, writes single bytes directly
 * and returns the array, so unwritten bytes stay zero as padding. SensorStore and SEventStore hold
 * fixed-width byte fields, with getTotalSize giving each record's byte length, and getString turns
 * such zero-terminated byte fields back into text; the Resp classes declare no members.
 */
package com.tutk.P2PCam264.iocmd;

import com.tutk.IOTC.Packet;

public class SzAVIOCTRLDEFs {
    
    /**
     * Codes run consecutively from 0x0600 to 0x0612, each REQ followed by its RESP, except 0x060C,
     * which has only a RESP constant.
     */
    public static final int IOTYPE_JUNB_GETSENSORLIST_REQ = 0x0600; 
    public static final int IOTYPE_JUNB_GETSENSORLIST_RESP = 0x0601; 
    public static final int IOTYPE_JUNB_GETEVENTLISTBYSID_REQ = 0x0602; 
    public static final int IOTYPE_JUNB_GETEVENTLISTBYSID_RESP = 0x0603; 
    public static final int IOTYPE_JUNB_GETALLEVENTLIST_REQ = 0x0604; 
    public static final int IOTYPE_JUNB_GETALLEVENTLIST_RESP = 0x0605; 
    public static final int IOTYPE_JUNB_STARTHOST_REQ = 0x0606; 
    public static final int IOTYPE_JUNB_STARTHOST_RESP = 0x0607; 
    public static final int IOTYPE_JUNB_STOPHOST_REQ = 0x0608; 
    public static final int IOTYPE_JUNB_STOPHOST_RESP = 0x0609; 
    public static final int IOTYPE_JUNB_GETHOSTPWD_REQ = 0x060A; 
    public static final int IOTYPE_JUNB_GETHOSTPWD_RESP = 0x060B; 
    public static final int IOTYPE_JUNB_GETSENSORWARN_RESP = 0x060C; 
    public static final int IOTYPE_JUNB_GETLOADINGTIME_REQ = 0x060D; 
    public static final int IOTYPE_JUNB_GETLOADINGTIME_RESP = 0x060E; 
    public static final int IOTYPE_JUNB_GETSTARTSTOPSTATUS_REQ = 0x060F; 
    public static final int IOTYPE_JUNB_GETSTARTSTOPSTATUS_RESP = 0x0610; 
    public static final int IOTYPE_JUNB_SETPASSWORD_REQ = 0x0611; 
    public static final int IOTYPE_JUNB_SETPASSWORD_RESP = 0x0612;
    
    /**
     * These codes have the high bit set, so as Java ints they are negative, but adding 1 still
     * yields the next code: 0xFF001009 + 1 = 0xFF00100A. Across the five pairs the codes from
     * 0xFF001002 to 0xFF00100C do not overlap.
     */
    public static final int IOTYPE_USER_SETAMBLDCSET_REQ = 0xFF001009;
    public static final int IOTYPE_USER_SETAMBLDCSET_RESP = IOTYPE_USER_SETAMBLDCSET_REQ + 1; 

    public static final int IOTYPE_USER_GETAMBLDCSTATUS_REQ = 0xFF00100B;
    public static final int IOTYPE_USER_GETAMBLDCSTATUS_RESP = IOTYPE_USER_GETAMBLDCSTATUS_REQ + 1;

    public static final int IOTYPE_USER_SETAMBCROPSET_REQ = 0xFF001004;
    public static final int IOTYPE_USER_SETAMBCROPSET_RESP = IOTYPE_USER_SETAMBCROPSET_REQ + 1; 

    public static final int IOTYPE_USER_GETAMBCROPSTATUS_REQ = 0xFF001006;
    public static final int IOTYPE_USER_GETAMBCROPSTATUS_RESP = IOTYPE_USER_GETAMBCROPSTATUS_REQ + 1;

    public static final int IOTYPE_USER_SETAMBZOOMSET_REQ = 0xFF001002;
    public static final int IOTYPE_USER_SETAMBZOOMSET_RESP = IOTYPE_USER_SETAMBZOOMSET_REQ + 1;

    
    /**
     * Reads bytes up to the first zero or the end of the array, whichever comes first, casting
     * each byte to one char with no charset decoding. For example {0x41, 0x42, 0, 0x43} gives
     * "AB", and an array with no zero byte is read whole.
     */
    public static String getString(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < buf.length && buf[i] != 0) 
        {
            sb.append((char) buf[i]);
            i++;
        }
        
        return sb.toString();
    }
    
    public static class SMsgAVIoctrlSetAmbLDCSetReq {
        /**
         * Layout: bytes 0-3 hold opt, byte 4 holds value, and bytes 5-7 stay zero to fill the
         * 8-byte size.
         */
        public static byte[] parseContent(int opt, byte value) {

            final byte[] bufSMsgAVIoctrlSetAmbLDCSetReq = new byte[8];
            System.arraycopy(Packet.intToByteArray_Little(opt), 0, bufSMsgAVIoctrlSetAmbLDCSetReq, 0, 4);
            bufSMsgAVIoctrlSetAmbLDCSetReq[4] = value;

            return bufSMsgAVIoctrlSetAmbLDCSetReq;

        }
        
        //Struct Size : 8(0x08)
    }

    public static class SMsgAVIoctrlGetAmbLDCStatusReq {
        /**
         * Only bytes 0-3 carry the channel; the other four stay zero, giving an 8-byte payload.
         */
        public static byte[] parseContent(int channel) {

            final byte[] bufSMsgAVIoctrlGetAmbLDCStatusReq = new byte[8];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, bufSMsgAVIoctrlGetAmbLDCStatusReq, 0, 4);

            return bufSMsgAVIoctrlGetAmbLDCStatusReq;

        }
    }
    
    public static class SMsgAVIoctrlSetAmbCropSetReq {
        /**
         * Four ints go into 4-byte slots at offsets 0, 4, 8 and 12, ratio goes at 16, bCropFlag at
         * byte 20, and bytes 21-23 stay zero. The float is stored as its IEEE 754 bit pattern from
         * Float.floatToIntBits, so 1.0f becomes the int 0x3F800000 before being split into bytes.
         */
        public static byte[] parseContent(int stride, int vDiff, int cropW, int cropH, float ratio, byte bCropFlag) {

            final byte[] bufSMsgAVIoctrlSetAmbCropSetReq = new byte[24];
            System.arraycopy(Packet.intToByteArray_Little(stride), 0, bufSMsgAVIoctrlSetAmbCropSetReq, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(vDiff), 0, bufSMsgAVIoctrlSetAmbCropSetReq, 4, 4);
            System.arraycopy(Packet.intToByteArray_Little(cropW), 0, bufSMsgAVIoctrlSetAmbCropSetReq, 8, 4);
            System.arraycopy(Packet.intToByteArray_Little(cropH), 0, bufSMsgAVIoctrlSetAmbCropSetReq, 12, 4);
            System.arraycopy(Packet.intToByteArray_Little(Float.floatToIntBits(ratio)), 0, bufSMsgAVIoctrlSetAmbCropSetReq, 16, 4);
            bufSMsgAVIoctrlSetAmbCropSetReq[20] = bCropFlag;

            return bufSMsgAVIoctrlSetAmbCropSetReq;

        }
        
        //Struct Size : 24(0x18)
    }
    
    public static class SMsgAVIoctrlGetAmbCropStatusReq {
        /**
         * Unlike the other channel requests, channel here is a single byte at offset 0, so only
         * values -128 to 127 fit; bytes 1-3 stay zero.
         */
        public static byte[] parseContent(byte channel) {

            final byte[] bufSMsgAVIoctrlGetAmbCropStatusReq = new byte[4];
            bufSMsgAVIoctrlGetAmbCropStatusReq[0] = channel;

            return bufSMsgAVIoctrlGetAmbCropStatusReq;

        }
        
        //Struct Size : 4(0x04)
    }
    
    public static class SMsgAVIoctrlSetAmbZoomSetReq {
        /**
         * Bytes 0-3 hold value, byte 4 holds enable, and bytes 5-7 stay zero.
         */
        public static byte[] parseContent(int value, byte enable) {

            final byte[] bufSMsgAVIoctrlSetAmbZoomSetReq = new byte[8];
            System.arraycopy(Packet.intToByteArray_Little(value), 0, bufSMsgAVIoctrlSetAmbZoomSetReq, 0, 4);
            bufSMsgAVIoctrlSetAmbZoomSetReq[4] = enable;
            return bufSMsgAVIoctrlSetAmbZoomSetReq;

        }
        
        //Struct Size : 8(0x08)
    }
    
    public static class SMsgJunBaoAVIoctrlGetSensorListReq {
        /**
         * The whole payload is the 4-byte channel; the GetAllEventList, StartHost, StopHost,
         * GetHostPwd, GetLoadingTime and GetStartStopStatus builders below produce the same
         * layout.
         */
        public static byte[] parseContent(int channel) {

            final byte[] channelBuf = new byte[4];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, channelBuf, 0, 4);

            return channelBuf;

        }
    }
   
    public static class SMsgJunBaoAVIoctrlGetSensorListResp {
    }
    
    /**
     * One sensor record of fixed-width fields; the arrays are allocated at full width up front, so
     * a record made with the no-argument constructor has all-zero fields.
     */
    public static class SensorStore {
        public byte[] sensorName = new byte[32];        
        public byte sensorType;                
        public byte[] sensorMode = new byte[20]; 
        public byte sensorState;                
        public byte sensorPower;                
        public byte sensorSignel;  
        
        public SensorStore() {
            
        }
        
        /**
         * Copies name into the start of the 32-byte field and mode into the 20-byte field. Shorter
         * inputs leave a zero tail, so getString stops there; inputs longer than the field make
         * System.arraycopy throw IndexOutOfBoundsException.
         */
        public SensorStore(byte[] name, byte type, byte[] mode, byte state, byte power, byte signel) {
            System.arraycopy(name, 0, sensorName, 0, name.length);
            sensorType = type;
            System.arraycopy(mode, 0, sensorMode, 0, mode.length);
            sensorState = state;
            sensorPower = power;
            sensorSignel = signel;           
        }
        
        /**
         * Sums field widths: 32 (name) + 1 (type) + 20 (mode) + 3 (state, power and signel, one
         * byte each) = 56.
         */
        public static int getTotalSize() {
            int total = 0;
            total += 32;           
            total += 1;     
            total += 20;     
            total += 3;    
            return total;
        }
    }
    
    public static class SEventStore {
        public byte[] sSensorName = new byte[32];
        public byte[] sSensorMode = new byte[6];
        public byte sEventType;
        public byte[] sEventTime = new byte[20];

        /**
         * Same copy rule as SensorStore, with limits of 32, 6 and 20 bytes for strSName,
         * strSensorMode and strTime; longer inputs throw IndexOutOfBoundsException and shorter
         * ones leave zero tails.
         */
        public SEventStore(byte[] strSName, byte[] strSensorMode, byte eventType, byte[] strTime) {
            System.arraycopy(strSName, 0, sSensorName, 0, strSName.length);
            System.arraycopy(strSensorMode, 0, sSensorMode, 0, strSensorMode.length);
            sEventType = eventType;
            System.arraycopy(strTime, 0, sEventTime, 0, strTime.length); 

        }

        public static int getTotalSize() {
           // 32 + 6 + 1 + 20 = 59 bytes, matching the four fields in declaration order.
           return 32 + 6 + 1 + 20;
        }
    }
    
    public static class SMsgJunBaoAVIoctrlGetEventListBySidReq {
        /**
         * The channel fills bytes 0-3 and sid is copied from offset 4, leaving room for up to 20
         * bytes. A longer sid throws IndexOutOfBoundsException; a shorter one is zero-padded.
         */
        public static byte[] parseContent(int channel, byte[] sid) {

            final byte[] bufSMsgAVIoctrlGetEventListBySidReq = new byte[24];

            System.arraycopy(Packet.intToByteArray_Little(channel), 0, bufSMsgAVIoctrlGetEventListBySidReq, 0, 4);
            System.arraycopy(sid, 0, bufSMsgAVIoctrlGetEventListBySidReq, 4, sid.length);

            return bufSMsgAVIoctrlGetEventListBySidReq;

        }
    }
    
 
    public static class SMsgJunBaoAVIoctrlGetEventListBySidResp {
    }
    
    public static class SMsgJunBaoAVIoctrlGetAllEventListReq {
        public static byte[] parseContent(int channel) {

            final byte[] bufSMsgAVIoctrlGetAllEventListReq = new byte[4];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, bufSMsgAVIoctrlGetAllEventListReq, 0, 4);

            return bufSMsgAVIoctrlGetAllEventListReq;

        }
    }
    
    public static class SMsgJunBaoAVIoctrlGetAllEventListResp {
    }
    
    public static class SMsgJunBaoAVIoctrlStartHostReq {
        public static byte[] parseContent(int channel) {

            final byte[] bufSMsgAVIoctrlStartHostReq = new byte[4];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, bufSMsgAVIoctrlStartHostReq, 0, 4);

            return bufSMsgAVIoctrlStartHostReq;

        }
    }
    
    public static class SMsgJunBaoAVIoctrlStartHostResp {
    }
    
    public static class SMsgJunBaoAVIoctrlStopHostReq {
        public static byte[] parseContent(int channel) {

            final byte[] bufSMsgAVIoctrlStopHostReq = new byte[4];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, bufSMsgAVIoctrlStopHostReq, 0, 4);

            return bufSMsgAVIoctrlStopHostReq;

        }
    }
    
    public static class SMsgJunBaoAVIoctrlStopHostResp {
    }
    
    public static class SMsgJunBaoAVIoctrlGetHostPwdReq {
        public static byte[] parseContent(int channel) {

            final byte[] bufSMsgAVIoctrlGetHostPwdReq = new byte[4];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, bufSMsgAVIoctrlGetHostPwdReq, 0, 4);

            return bufSMsgAVIoctrlGetHostPwdReq;

        }
    }
    
    public static class SMsgJunBaoAVIoctrlGetHostPwdResp {
    }
    
    public static class SMsgJunBaoAVIoctrlGetSensorWarnResp {
    }
    
    public static class SMsgJunBaoAVIoctrlGetLoadingTimeReq {
        public static byte[] parseContent(int channel) {

            final byte[] bufSMsgAVIoctrlGetLoadingTimeReq = new byte[4];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, bufSMsgAVIoctrlGetLoadingTimeReq, 0, 4);

            return bufSMsgAVIoctrlGetLoadingTimeReq;

        }
    }
    
    public static class SMsgJunBaoAVIoctrlGetLoadingTimeResp {
    }
    
    public static class SMsgJunBaoAVIoctrlGetStartStopStatusReq {
        public static byte[] parseContent(int channel) {

            final byte[] bufSMsgAVIoctrlGetStartStopStatusReq = new byte[4];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, bufSMsgAVIoctrlGetStartStopStatusReq, 0, 4);

            return bufSMsgAVIoctrlGetStartStopStatusReq;

        }
    }
    
    public static class SMsgJunBaoAVIoctrlGetStartStopStatusResp {
    }
    
    public static class SMsgJunBaoAVIoctrlSetPwdReq {
        public byte[]      oldp = new byte[12];                    //旧密码
        /**
         * Builds a 28-byte payload with channel at 0-3, oldpwd from byte 4 and pwd from byte 16.
         * Each password must fit its 12-byte slot, and shorter ones are zero-padded.
         */
        public static byte[] parseContent(int channel, byte[] oldpwd, byte[] pwd){
            final byte[] bufSMsgAVIoctrlSetPwdReq = new byte[4 + 12 + 12];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, bufSMsgAVIoctrlSetPwdReq, 0, 4);
            System.arraycopy(oldpwd, 0, bufSMsgAVIoctrlSetPwdReq, 4, oldpwd.length);
            System.arraycopy(pwd, 0, bufSMsgAVIoctrlSetPwdReq, 4 + 12, pwd.length);
            return bufSMsgAVIoctrlSetPwdReq;
        }
        
    }
    
    public static class SMsgJunBaoAVIoctrlSetPwdResp {
    }
        
}
