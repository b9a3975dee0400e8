/*
 * Empty subclass; all payment callback handling comes from the inherited AbsWXPayCallbackActivity.
 */
package com.ralvivan.tg.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
