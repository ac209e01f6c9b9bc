/*
 * Declares a set of camera operations as abstract methods with no bodies, so a concrete subclass
 * must implement every one before it can be instantiated, and callers can work against this type
 * alone. The methods are grouped into sections: session and channel control, snapshots, video
 * display, audio, IO control, listener registration for frame, decode and display data, recording,
 * RDT and download. Methods that act on one channel take an int aVChannel as their first argument.
 * Listener parameter types are all referenced through InterfaceCtrl. The class declares no fields,
 * so it holds no shared state.
 */
package com.tutk.IOTC.camera;

/**
 * Declares no constructor, so Java supplies a default no-argument one that each subclass calls
 * implicitly.
 */
public abstract class CameraMethod {
    /************************************************************************************************/
    /**----[Camera]----**/
    public abstract void TK_connect(String UID, String user, String pwd);                  //Connect Camera with UID
    /**
     * Both overloads take only Strings and differ only by the extra serverString in second place.
     * Swapping arguments within either form still compiles, so argument order must be checked by
     * hand at each call site.
     */
    public abstract void TK_connect(String UID, String serverString, String user, String pwd);
    public abstract void TK_setCameraListener(InterfaceCtrl.SimpleCameraListener listener);              //Set camera listener
    public abstract void TK_disconnect();                                                  //Disconnect Camera
    public abstract boolean TK_isSessionConnected();                                       //Is IOTC session connected
    public abstract void TK_stop(int aVChannel);                                           //Disconnect channel with aVChannel
    public abstract void TK_start(int aVChannel);                                          //Start channel with aVChannel
    /**
     * Java picks this form only when a second int is passed. TK_start(int) is a separate abstract
     * method, so a subclass must implement both and keep them consistent.
     */
    public abstract void TK_start(int aVChannel, int serviceType);                         //Start channel with aVChannel and ServiceType
    public abstract void TK_setOutputFrameData(int aVChannel, boolean isOpenYUV);                  //Set channel to trigger frame data callback or not
    /**
     * Takes an audio flag when receiving starts, while TK_stopRecvFrame takes only the channel, so
     * the stop call cannot vary the audio choice.
     */
    public abstract void TK_startRecvFrame(int aVChannel, boolean isOpenAudio);
    public abstract void TK_stopRecvFrame(int aVChannel);                                  //Stop decode frame data
    public abstract void TK_setOutputAudioData(int aVChannel, boolean isOpenAudio);                //Set channel to trigger audio data callback or not
    public abstract int TK_getAVChannelCount();                                            //Get support AVChannel number
    public abstract boolean TK_isChannelConnected(int aVChannel);                          //It means Is channel connected
    public abstract int TK_getFreeChannelCommand();
    /************************************************************************************************/
    /************************************************************************************************/
    /**----[Snapshot]----**/
    public abstract void TK_setSnapshot(int aVChannel, String fileName);
    /**
     * Marking cmpRate final in an abstract declaration does not bind implementers, because
     * parameter finality is not part of a Java method signature; an overriding method may leave it
     * off.
     */
    public abstract boolean TK_setSnapshotByCurrentBitmap(int aVChannel, String filePath, final long cmpRate);
    /**
     * Adds isSavePreview to the three-argument form. Both forms return boolean, unlike
     * TK_setSnapshot, which returns void and gives the caller no result to check.
     */
    public abstract boolean TK_setSnapshotByCurrentBitmap(int aVChannel, String filePath, final long cmpRate, final boolean isSavePreview);
    /************************************************************************************************/
    /************************************************************************************************/
    /**----[Camera - Video]----**/
    public abstract void TK_startShow(int aVChannel, boolean isRGB, boolean isYUV, boolean isOpenAudio);
    /**
     * Has the same parameter list as TK_startShow and TK_startShowWithRGB, so the method name
     * picks the variant; the isRGB and isYUV flags are still passed to each one.
     */
    public abstract void TK_startShowWithYUV(int aVChannel, boolean isRGB, boolean isYUV, boolean isOpenAudio);
    public abstract void TK_startShowWithRGB(int aVChannel, boolean isRGB, boolean isYUV, boolean isOpenAudio);
    public abstract void TK_stopShow();
    public abstract void TK_stopShow(int aVChannel);
    /**
     * Codec ids for video, audio input and audio output come back as raw ints per channel; this
     * class gives those values no meaning.
     */
    public abstract int TK_getVideoCodecId(int aVChannel);
    public abstract int TK_getAudioInputCodecId(int aVChannel);
    public abstract int TK_getAudioOutputCodecId(int aVChannel);
    /************************************************************************************************/
    /************************************************************************************************/
    /**----[Camera - Audio]----**/
    public abstract void TK_startRecvAudio(int aVChannel);
    public abstract void TK_stopRecvAudio(int aVChannel);
    public abstract void TK_startSendAudioChannel(int aVChannel);
    public abstract void TK_stopSendAudioChannel(int aVChannel);
    public abstract void TK_setAudioInputCodecId(int aVChannel, int setCodecId);
    public abstract void TK_registerAudioListener(InterfaceCtrl.SimpleOnAudioListener listener);
    /**
     * Takes no listener, unlike the unregister methods that receive the listener to remove, so it
     * cannot target one particular registration.
     */
    public abstract void TK_unregisterAudioListener();
    public abstract void TK_startSoundToPhone(int aVChannel, boolean isOpenAudio);
    public abstract void TK_stopSoundToPhone(int aVChannel);
    public abstract void TK_startSoundToDevice(int aVChannel, boolean isOpenTwoWay);
    /**
     * Adds an explicit audio input codec id to the two-argument form; TK_setAudioInputCodecId is a
     * separate per-channel setter for an id of the same name.
     */
    public abstract void TK_startSoundToDevice(int aVChannel, boolean isOpenTwoWay, int AudioInpCodecId);
    public abstract void TK_stopSoundToDevice(int aVChannel);
    /************************************************************************************************/
    /************************************************************************************************/
    /**----[IOTC]----**/
    public abstract boolean TK_registerIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener iRegisterIOTCListener);
    /**
     * Register and unregister both return a boolean that a caller can check. The video data,
     * decode, YUV, RGB, display and RDT listener pairs follow the same pattern.
     */
    public abstract boolean TK_unregisterIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener iRegisterIOTCListener);
    /**
     * Takes no length or offset, unlike TK_sendAecAudio and TK_playAECAudio, so the array itself
     * is the only size information passed.
     */
    public abstract void TK_sendIOCtrlToChannel(int aVChannel, int typeIOCTRL, byte byteBuffer[]);
    /************************************************************************************************/
    /************************************************************************************************/
    /**----[AV]----**/
    public abstract boolean TK_registerVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener listener);
    public abstract boolean TK_unregisterVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener listener);
    public abstract void TK_registerFrameInfoListener(InterfaceCtrl.SimpleIRegisterFrameInfoListener listener);
    /**
     * This pair and the audio listener pair return void, so a caller gets no result from register
     * or unregister, and removal here takes no listener.
     */
    public abstract void TK_unRegisterFrameInfoListener();
    /************************************************************************************************/
    /************************************************************************************************/
    /**----[Decode]----**/
    public abstract boolean TK_registerKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener listener);
    public abstract boolean TK_unregisterKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener listener);
    public abstract boolean TK_registerYuvListener(InterfaceCtrl.OnDecoderYuvListener listener);
    public abstract boolean TK_unRegisterYuvListener(InterfaceCtrl.OnDecoderYuvListener listener);
    public abstract boolean TK_registerRgbListener(InterfaceCtrl.OnDecoderRgbListener listener);
    public abstract boolean TK_unRegisterRgbListener(InterfaceCtrl.OnDecoderRgbListener listener);
    /**
     * Uses set rather than register and returns void; no matching remove method is declared, as
     * with TK_setCameraListener.
     */
    public abstract void TK_setOnDecodeListener(InterfaceCtrl.SimpleOnDecodeListener listener);
    public abstract void TK_startAcousticEchoCanceler();
    public abstract void TK_stopAcousticEchoCanceler();
    public abstract void TK_setAcousticEchoCancelerDelaySize(int aVChannel, int delaySize);
    /**
     * nLength is passed separately from the array, so it need not equal audioData.length.
     */
    public abstract void TK_sendAecAudio(int aVChannel, byte audioData[], int nLength, boolean isNeedAppendHead);
    public abstract long TK_getServiceTypeOfChannel(int aVChannel);
    public abstract void TK_sendJsonIOCtrlToChannel(int aVChannel, String strJson, String[] cmdGUID, int offset);
    /**
     * Takes no aVChannel, unlike TK_sendAecAudio, so it is not tied to one channel by its
     * signature.
     */
    public abstract void TK_playAECAudio(byte audioData[], int off, int len, boolean isAudioPlay);
    /************************************************************************************************/
    /************************************************************************************************/
    /**----[Display]----**/
    public abstract boolean TK_registerDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener listener);
    public abstract boolean TK_unRegisterDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener listener);
    /************************************************************************************************/
    /************************************************************************************************/
    /**----[Help]----**/
    public abstract boolean TK_startRecordingForChannel(String saveVideoPath,
                                                        boolean isNeedCustomBitrate, int customBitrate);
    /**
     * Has the same parameter types as the four-argument TK_startRecordingForChannel (String,
     * boolean, int, long), but the int is a bitrate here and recType there, while the long is
     * recType here and the bitrate there. A call moved between the two still compiles with the
     * values in the wrong roles.
     */
    public abstract boolean TK_startRecordingWithoutAudio(String saveVideoPath,
                                                          boolean isNeedCustomBitrate, int customBitrate, long recType);
    /**
     * recType is int here but long in TK_startRecordingWithoutAudio, so passing that long value
     * back requires an explicit narrowing cast.
     */
    public abstract boolean TK_stopRecording(int recType);
    /**
     * Overload with recType as int and bitrate as long.
     */
    public abstract boolean TK_startRecordingForChannel(String saveVideoPath, boolean
            isSaveAudio, int recType, long customBitrate);
    /************************************************************************************************/
    /************************************************************************************************/
    /**----[RDT]----**/
    public abstract void TK_initRDT();
    /**
     * Takes a filename and no channel, unlike TK_createRDT and TK_connectRDT, which take
     * aVChannel.
     */
    public abstract void TK_readRDT(String filename);
    public abstract void TK_createRDT(int aVChannel);
    public abstract void TK_writeRDT(byte buf[]);
    public abstract void TK_exitRDT();
    public abstract void TK_destroyRDT();
    public abstract void TK_createExitRDT();
    public abstract void TK_connectRDT(int aVChannel);
    public abstract boolean TK_registerRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener listener);
    /**
     * The RDT listener pair returns boolean, like the other register and unregister pairs that
     * take a listener.
     */
    public abstract boolean TK_unRegisterRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener listener);
    /************************************************************************************************/
    /************************************************************************************************/
    /**----[DownLoad]----**/
    public abstract void TK_downloadData(String UID, int aVChannel);
    /************************************************************************************************/
}
