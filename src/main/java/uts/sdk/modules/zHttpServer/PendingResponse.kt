/*
 * Holds a CountDownLatch together with a ResponseSlot, both set once in init from the constructor
 * arguments.
 */
package uts.sdk.modules.zHttpServer

import java.util.concurrent.CountDownLatch

// 等待响应的请求信息 - 用于请求-响应配对
open class PendingResponse (
    latch: CountDownLatch,
    slot: ResponseSlot
) {
    open lateinit var latch: CountDownLatch
    open lateinit var slot: ResponseSlot

    init {
        this.latch = latch
        this.slot = slot
    }
}
