/*
 * Common contract for enums that expose an integer code and a display description.
 */
package cn.mirevo.teach.assistant.enums;

public interface EnumService {
    int getValue();

    String getDesc();
}
