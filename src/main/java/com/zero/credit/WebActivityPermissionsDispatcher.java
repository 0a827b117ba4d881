/*
 * Gates three WebActivity actions behind runtime permissions. Each WithPermissionCheck method runs
 * its action at once when all its permissions are held, and otherwise requests them under its own
 * code 0, 1 or 2. onRequestPermissionsResult maps the code back: if every result is granted the
 * action runs; otherwise the never-ask-again handler runs when the system would no longer show a
 * rationale, and the denied handler when it would.
 */
package com.zero.credit;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class WebActivityPermissionsDispatcher {
  private static final String[] PERMISSION_ACCESSLOC = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private static final int REQUEST_ACCESSLOC = 0;

  private static final String[] PERMISSION_PICKPHOTO = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_PICKPHOTO = 1;

  /**
   * Taking a photo needs both storage permissions of picking one plus the camera, so once these
   * are granted the pick check also passes.
   */
  private static final String[] PERMISSION_TAKEPHOTO = new String[] {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_TAKEPHOTO = 2;

  private WebActivityPermissionsDispatcher() {
  }

  static void accessLocWithPermissionCheck(WebActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ACCESSLOC)) {
      target.accessLoc();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_ACCESSLOC, REQUEST_ACCESSLOC);
    }
  }

  static void takePhotoWithPermissionCheck(WebActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKEPHOTO)) {
      target.takePhoto();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO);
    }
  }

  static void pickPhotoWithPermissionCheck(WebActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PICKPHOTO)) {
      target.pickPhoto();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_PICKPHOTO, REQUEST_PICKPHOTO);
    }
  }

  static void onRequestPermissionsResult(WebActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ACCESSLOC:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.accessLoc();
        } else {
          // After a refusal, a false rationale answer means the user chose not to be asked again,
          // so that case goes to the never-ask-again handler.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ACCESSLOC)) {
            target.accessLocNerver();
          } else {
            target.accessLocDenied();
          }
        }
        break;
      case REQUEST_PICKPHOTO:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.pickPhoto();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PICKPHOTO)) {
            target.pickPhotoNerver();
          } else {
            target.pickPhotoDenied();
          }
        }
        break;
      case REQUEST_TAKEPHOTO:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.takePhoto();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAKEPHOTO)) {
            target.takePhotoNerver();
          } else {
            target.takePhotoDenied();
          }
        }
        break;
      // Request codes other than these three are ignored here.
      default:
        break;
    }
  }
}
