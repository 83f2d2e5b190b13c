package com.daldavel.module.userengagement;

import java.util.HashMap;
import java.util.Map;

/**
 * Result
 */
public enum UserEngagementCouponResult {

    /**
     * 서버 에러
     */
    UserEngagementCouponResultError(99),
    /**
     * 성공
     */
    UserEngagementCouponResultSuccess(100),
    /**
     * 잘못된 파라미터
     */
    UserEngagementCouponResultInvalidParameter(200),
    /**
     * 파라미터에 오류가 있거나 hashcode 불일치
     */
    UserEngagementCouponResultWrongHashCode(201),
    /**
     *계정 / 단말기의 등록제한 초과
     */
    UserEngagementCouponResultAccountLimit(202),
    /**
     * 쿠폰 당 사용 제한의 초과
     */
    UserEngagementCouponResultConsumeLimitExcceded(203),
    /**
     * 잘못된 AppId
     */
    UserEngagementCouponResultInvalidAppid(204),
    /**
     * 쿠폰코드 길이가 맞지 않음
     */
    UserEngagementCouponResultInvalidCouponLength(300),
    /**
     * 쿠폰코드 정보가 일치하지 않을 경우
     */
    UserEngagementCouponResultNoMatching(301),
    /**
     * 쿠폰을 미 등록 상태
     */
    UserEngagementCouponResultUnregistered(302),
    /**
     * 쿠폰을 사용 중인 상태
     */
    UserEngagementCouponResultUsing(303),
    /**
     * 쿠폰이 사용된 상태
     */
    UserEngagementCouponResultUsed(304),
    /**
     * 전체 사용 제한의 초과
     */
    UserEngagementCouponResultQuantitiesExcess(305),
    /**
     * 만료된 쿠폰 코드
     */
    UserEngagementCouponResultExpiration(306),
    /**
     * 쿠폰을 신규 사용자인지 체크할 수 없음
     */
    UserEngagementCouponResultNewUserCheckUnavailable(307),
    /**
     * 쿠폰 사용 대상이 구사용자가 아님
     */
    UserEngagementCouponResultNotOldUser(308),
    /**
     * 쿠폰 사용 대상이 신규사용자가 아님
     */
    UserEngagementCouponResultNotNewUser(309),
    /**
     * 게임에서 지원하지 않는 쿠폰
     */
    UserEngagementCouponResultNotSupportedByGame(310),
    /**
     * 전체 아이템 발급 오류
     */
    UserEngagementCouponResultAllPaymentFailed(400),
    /**
     * 부분 아이템 발급 오류
     */
    UserEngagementCouponResultSomePaymentFailed(401),
    /**
     * DB/시스템 오류
     */
    UserEngagementCouponResultDBError(500),
    /**
     * 네트워크 오류
     */
    UserEngagementCouponResultNetworkError(501);

    /**
     * Reverse lookup from the server's numeric code to the constant, filled once when the enum
     * class loads.
     */
    static private Map map = new HashMap();

    static {
        UserEngagementCouponResult[] states = UserEngagementCouponResult.values();
        for (UserEngagementCouponResult state : states) {
            // Codes must stay unique, otherwise a later constant would replace an earlier one in
            // the lookup.
            map.put(state.intVal, state);
        }
    }

    private int intVal;

    UserEngagementCouponResult(int val) {
        this.intVal = val;
    }

    /**
     * Never returns null: unknown codes such as 42 become UserEngagementCouponResultError (99).
     */
    static public UserEngagementCouponResult valueOf(int val) {
        UserEngagementCouponResult state = (UserEngagementCouponResult) map.get(val);
        return (state == null) ? UserEngagementCouponResultError : state;
    }

    public int toInteger() {
        return this.intVal;
    }
}
