/*
 * Adds no code of its own to InstanceIdService.
 */
package com.galsavo.authshield.services;

import push.InstanceIdService;

public class MyFirebaseInstanceIdService extends InstanceIdService {

}
