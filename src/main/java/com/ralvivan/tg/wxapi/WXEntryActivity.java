/*
 * Empty subclass; all callback handling comes from the inherited AbsWXCallbackActivity.
 */
package com.ralvivan.tg.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
