/*
 * Lists purchase failure kinds, each carrying a Korean user message in msg. toString joins a fixed
 * prefix, the constant name and the message, for example ErrorMessageTypepending{...}.
 */
package com.tortalor.tortalor.iap;

import androidx.annotation.Keep;

@Keep
public enum ErrorType {

        unAuthorized("계정을 확인해 주세요. 결제 권한이 없습니다."),
        productNotFound("상품 조회를 실패하였습니다."),
        userCancel("결제가 취소 되었습니다."),
        pending("결제 완료 대기 중입니다."),
        unknown("잠시 후 다시 시도해 주세요."),
        receiptNotFount("영수증을 확인할 수 없습니다."),
        receiptInvalid("영수증이 올바르지 않습니다.");


    public String msg;
    ErrorType(String message) {
        this.msg = message;
    }

    @Override
    public String toString() {
        return "ErrorMessageType" + name() + "{" + msg + "}";
    }

}
