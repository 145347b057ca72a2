/*
 * Declares the app's push intent service, inheriting all behavior from VPGCMBaseIntentService.
 */
package com.valnovex.valnovex;

import com.selsaria.viewerplus.core.pushNotification.VPGCMBaseIntentService;

public class GCMIntentService extends VPGCMBaseIntentService {
}
