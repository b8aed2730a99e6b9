/*
 * Empty subclass of JPush's JCommonService that adds no behaviour.
 */
package com.valmetia.gaochi.service

import cn.jpush.android.service.JCommonService

class JiPushService : JCommonService() {


}
