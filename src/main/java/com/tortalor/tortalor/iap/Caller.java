package com.tortalor.tortalor.iap;

import androidx.annotation.Keep;

/**
 * 구매 조회·처리를 요청한 호출 경로
 */
@Keep
public enum Caller {
    server,
    store,
    resume
}
