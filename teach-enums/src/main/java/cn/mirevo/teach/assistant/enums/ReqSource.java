package cn.mirevo.teach.assistant.enums;

/**
 * 请求来源: the value of the req-source header or parameter
 */
public enum ReqSource {
    /**
     * Names must equal the sent value exactly, because enum name lookup is case-sensitive.
     */
    app,
    web
}
