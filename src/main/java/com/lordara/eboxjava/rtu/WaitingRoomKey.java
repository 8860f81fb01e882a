package com.lordara.eboxjava.rtu;

/**
 * 此接口代表“等候室”的一个“键”，
 * 用于匹配等待RTU服务器应答的消息。
 * 它被用作Map的键，实现类需要重写equals和hashCode方法。
 */
public interface WaitingRoomKey {
 
}
