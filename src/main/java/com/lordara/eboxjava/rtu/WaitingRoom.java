/*
 * Keeps one Member per outstanding key so that a reply reaches the thread that sent the matching
 * request. Callers go entry, then getResponse one or more times, then leave; response() may arrive
 * from another thread at any point in between. The map is guarded by the room's monitor, while
 * each Member uses its own monitor for the hand-off, so waiting for a reply does not hold the room
 * lock.
 */
package com.lordara.eboxjava.rtu;

import com.lordara.eboxjava.proto.Response;

import java.util.HashMap;
import java.util.Map;

public class WaitingRoom {
     private SerialWaitingRoomKeyFactory waitingRoomKeyFactory;
    /**
     * 等待室的最新内容
     */
     private final Map<WaitingRoomKey, Member> waitHere = new HashMap<>();

    /**
     * 设置键工厂。
     *
     * @param waitingRoomKeyFactory the key generator factory
     */
      public void setKeyFactory(final SerialWaitingRoomKeyFactory waitingRoomKeyFactory) {
         this.waitingRoomKeyFactory = waitingRoomKeyFactory;
     }

    /**
     * 当所有者等待来自串行总线的消息时，调用此方法。
     * @param key here's what you are waiting for
     */
      public void entry(final WaitingRoomKey key) {
        final  Member member = new Member();
        synchronized (this) {
            // A loop rather than an if: after notifyAll in leave, another thread waiting on the
            // same key may re-enter first, and wakeups can be spurious.
            while (waitHere.get(key) != null) {
                try {
                    // An interrupt is printed and the loop keeps waiting.
                    this.wait();
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
            waitHere.put(key, member);
        }
    }

    /**
     * 一个消息到达。检查关键点，并通知任何等待的客户
     *
     * @param response 到达了
     */
      public void response(final Response response) {
        // A null key drops the reply without notifying anyone.
        final  WaitingRoomKey key = waitingRoomKeyFactory.createWaitingRoomKey(response);
        if (key != null) {
            Member member;
            synchronized (this) {
                member = waitHere.get(key);
            }
            // A reply that arrives after leave(), such as one late past the final timeout, or one
            // for a key nobody entered, throws here.
            if (member == null) {
                throw new RuntimeException(
                        "No recipient was found waiting for response for key " + key);
            }
            member.setResponse(response);
        }
    }

    /**
     * 等待收到消息。指定的超时时间。如果没有收到，则返回空值。
     *
     * @param key     到这里去
     * @param timeout 多长时间
     * @return 服务器的回答
     */
      public Response getResponse(final WaitingRoomKey key, final  long timeout) {
        Member member;
        synchronized (this) {
            member = waitHere.get(key);
        }
        if (member == null) {
            // Calling getResponse without a prior entry for the key throws.
            throw new RuntimeException("No member for key " + key);
        }

        return member.getResponse(timeout);
    }

    /**
     * 从等候室移走无论找到还是超时:)
     *
     * @param key 地方/消息的关键
     */
      public void leave(final WaitingRoomKey key) {
        synchronized (this) {
            waitHere.remove(key);
            // 唤醒在 entry 中等待同一个键的线程
            this.notifyAll();
        }
    }

      class Member {
         private Response response;
         /**
          * Only the thread that entered this key waits on the member, so notify is enough to wake
          * it.
          */
         synchronized void setResponse(final  Response response) {
            this.response = response;
            this.notify();
        }

          synchronized Response getResponse(final  long timeout) {
            // A reply set before this call is returned at once, so a notify sent before waiting is
            // not lost. The field is never cleared, so a late reply to an earlier retry satisfies
            // a later wait.
            if (response == null) {
                // Returns after the timeout, a notify or a spurious wakeup, with no loop, so a
                // spurious wakeup can return null early.
                this.waitNoThrow(timeout);
            }
            return response;
        }

          private void waitNoThrow(final long timeout) {
            try {
                // An interrupt ends the wait early and is ignored; the caller gets whatever
                // response is set.
                this.wait(timeout);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }
}
