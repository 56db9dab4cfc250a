/*
 * Collects the per-license grant outcomes for one user together with the overall push result,
 * which starts as NOT_STARTED.
 */
package com.lanvebex.i3dx.appsservices.user;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;

import java.util.HashMap;
import java.util.Map;

public class UserStatus {

  private Map<License, LicensesServices.LicensesGrantStatus> status = new HashMap<>();
  private UserPushRequestSender.RESULT result = UserPushRequestSender.RESULT.NOT_STARTED;

  public Map<License, LicensesServices.LicensesGrantStatus> getStatus() {
    return status;
  }

  public UserPushRequestSender.RESULT getResult() {
    return result;
  }

  public void setResult(final UserPushRequestSender.RESULT result) {
    this.result = result;
  }

  /**
   * OK means every grant status code is 0 or 1, so an empty status map also counts as OK.
   */
  public boolean isOK() {
    return status.values().stream()
                         .filter(e -> (e.code != 1 && e.code != 0))
                         .count() == 0 ;
  }
}
