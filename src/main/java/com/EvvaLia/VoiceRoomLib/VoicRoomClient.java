/*
 * Wraps voice-room audio and room calls. Audio controls either go to LDUtils.dealRTCEvent as a
 * named event, usually with a value, or straight to static RTCEngine methods. Room calls go
 * through the EngineClient supplied by setEngineClient. Creating or entering a room first sends a
 * "setSpecialVoiceRoom" event. If the engine then succeeds, setActivityRoom makes that room the
 * active room, and the caller hears success only when that step returns errorCode 0. Member
 * queries pass back just the uid list from RTCRoomInfo.
 */
package com.EvvaLia.VoiceRoomLib;

import com.EvvaLia.InternalEngine.EngineClient;
import com.EvvaLia.LDInterface.ICallback;
import com.EvvaLia.LDInterface.IEmptyCallback;
import com.EvvaLia.LDUtils;
import com.EvvaLia.LiveDataStruct.LDAnswer;
import com.EvvaLia.RTCLib.RTCStruct;
import com.EvvaLia.RTCLib.RTCStruct.RTCRoomInfo;
import com.livedata.rtc.RTCEngine;

import java.util.List;

public class VoicRoomClient {

    /**
     * Null until setEngineClient is called, so every room method throws NullPointerException if it
     * is called before then.
     */
    EngineClient engineClient;

    public void setEngineClient(EngineClient engineClient) {
        this.engineClient = engineClient;
    }

    public EngineClient getEngineClient() {
        return engineClient;
    }

    public void setRTCEventHandle(RTCEventHandle handle) {
        // The handler goes to a static RTCEngine method and is not kept on this instance.
        RTCEngine.setRTCEventHandle(handle);
    }
    /**
     * 打开麦克风
     *
     */
    public void openMic() {
        LDUtils.dealRTCEvent("openMic", 1);
    }
    /**
     * 关闭麦克风
     *
     */
    public void closeMic() {
        LDUtils.dealRTCEvent("openMic", false);
    }
    /**
     * 打开扬声器
     *
     */
    public void openAudioOutput() {
        // The value means muted: opening output sends voiceMute 0, and closeAudioOutput sends 1.
        LDUtils.dealRTCEvent("voiceMute", 0);
    }
    /**
     * 关闭扬声器
     *
     */
    public void closeAudioOutput() {
        LDUtils.dealRTCEvent("voiceMute", 1);
    }
    /**
     * 设置音乐音量
     * @param vol 音量大小
     *
     */
    public void setBGMVolume(int vol) {
        LDUtils.dealRTCEvent("setBGMVolume", vol);
    }
    /**
     * 设置音效音量
     * @param vol 音量大小
     *
     */
    public void setAudioEffectVolume(int vol) {
        LDUtils.dealRTCEvent("setAudioEffectVolume", vol);
    }
    /**
     * 开始推流
     *
     */
    public void pushStream() {
        LDUtils.dealRTCEvent("pushStream", 1);
    }
    /**
     * 停止推流
     *
     */
    public void closeStream() {
        LDUtils.dealRTCEvent("pushStream", 0);
    }

    /**
     * 开始音乐或混音
     *
     * @param filePath 播放的音乐或者混音文件
     * @param publish 是否将混音发布至远端
     * @param loopCount 循环播放次数
     * @return 引擎返回的结果
     */
    public int startAudioMixing(String filePath, int publish, int loopCount) {
        // Unlike most controls here, this calls the engine directly and returns its int result to
        // the caller.
        return RTCEngine.startBGM(filePath, publish, loopCount);
    }
    /**
     * 开始音效
     *
     * @param effectId 音效 ID
     * @param path 音效文件地址
     * @param loopCount 循环播放次数
     */
    public void startAudioEffect(long effectId, String path, int loopCount) {
        RTCEngine.playAudioEffect(effectId, path, loopCount);
    }
    /**
     * 暂停音乐
     */
    public void pauseBGM() {
        // The value is a pause flag: 1 pauses and resumeBGM sends 0 to resume.
        LDUtils.dealRTCEvent("pauseBGM", 1);
    }
    /**
     * 恢复音乐
     */
    public void resumeBGM() {
        LDUtils.dealRTCEvent("pauseBGM", 0);
    }

    /**
     * 停止当前播放的混音
     */
    public void stopBGM() {
        // Sent with no value, unlike the other events.
        LDUtils.dealRTCEvent("stopBGM");
    }

    /**
     * 设置播放混音的当前位置
     *
     * @param pos 起始位置
     */
    public void setBGMPos(int pos) {
        LDUtils.dealRTCEvent("setBGMPos", pos);
    }

    /**
     * 获取当前音乐播放位置
     *
     * @return 当前的音乐播放位置
     */
    public int getBGMCurrPos() {
        // Read straight from the engine, not sent as an event.
        return RTCEngine.getBGMCurrPos();
    }

    /**
     * 暂停音效
     *
     * @param effectId 播放的音效标识 ID
     */
    public void pauseAudioEffect(int effectId) {
        LDUtils.dealRTCEvent("pauseAudioEffect", effectId);
    }

    /**
     * 恢复音效播放
     *
     * @param effectId 音效 ID
     */
    public void resumeAudioEffect(int effectId) {
        LDUtils.dealRTCEvent("resumeAudioEffect", effectId);
    }

    /**
     * 停止音效播放
     *
     * @param effectId 音效 ID
     */
    public void stopAudioEffect(int effectId) {
        LDUtils.dealRTCEvent("stopAudioEffect", effectId);
    }

    /**
     * 创建语音房间，成功后设为活跃房间
     */
    public void createRTCRoom(long roomId, final IEmptyCallback callback) {
        // This event is sent before the create request, so it has already gone out even if
        // creation later fails.
        LDUtils.dealRTCEvent("setSpecialVoiceRoom");
        // The room is created as an AUDIO room, with 0 and an empty string as the two remaining
        // arguments.
        engineClient.createRTCRoom(roomId, RTCStruct.RTCRoomType.AUDIO, 0, "", new IEmptyCallback() {
            @Override
            public void onSuccess() {
                // The engine has accepted the room, but success is reported only once it is also
                // made active.
                LDAnswer answer = engineClient.setActivityRoom(roomId);
                if(answer.errorCode == 0){
                    callback.onSuccess();
                }else {
                    // If activation fails, the caller gets that LDAnswer as an error, even though
                    // the room itself was created.
                    callback.onError(answer);
                }
            }

            @Override
            public void onError(LDAnswer answer) {
                callback.onError(answer);

            }
        });
    }
    /**
     * 进入语音房间，成功后设为活跃房间并返回成员列表
     */
    public void enterRTCVoiceRoom(long roomId, final ICallback<List<Long>> callback) {
        // Sent before entering, the same as in createRTCRoom.
        LDUtils.dealRTCEvent("setSpecialVoiceRoom");
        // In this call the callback comes first, with roomId and an empty string after it, unlike
        // the order in createRTCRoom.
        engineClient.enterRTCRoom(new ICallback<RTCRoomInfo>() {
            @Override
            public void onSuccess(RTCRoomInfo rtcRoomInfo) {
                LDAnswer answer = engineClient.setActivityRoom(roomId);
                if(answer.errorCode == 0){
                    // Only the uid list reaches the caller; the other RTCRoomInfo data is dropped.
                    callback.onSuccess(rtcRoomInfo.uids);
                }else {
                    callback.onError(answer);
                }
            }

            @Override
            public void onError(LDAnswer answer) {
                callback.onError(answer);
            }
        }, roomId, "");
    }

    /**
     * 离开房间
     */
    public void leaveRTCRoom(long roomId, final IEmptyCallback callback) {
        // Forwards the caller's callback unchanged; no event is sent and the active room is not
        // changed here.
        engineClient.leaveRTCRoom(roomId, callback);
    }

    /**
     * 获取房间成员列表
     */
    public void getRTCRoomMembers(long roomId, final ICallback<List<Long>> callback) {
        engineClient.getRTCRoomMembers(roomId, new ICallback<RTCRoomInfo>() {
            @Override
            public void onSuccess(RTCRoomInfo rtcRoomInfo) {
                // Unwraps the member uids from the room info, the same way enterRTCVoiceRoom does.
                callback.onSuccess(rtcRoomInfo.uids);
            }

            @Override
            public void onError(LDAnswer answer) {
                callback.onError(answer);
            }
        });
    }

    /**
     * 获取房间成员数量
     */
    public void getRTCRoomMemberCount(long roomId, final ICallback<Integer> callback) {
        // The count is passed through without being wrapped.
        engineClient.getRTCRoomMemberCount(roomId, callback);
    }

}
